/*
 * Tests the Hijri conversions against fixed dates and against GregorianCalendar. It covers
 * conversions both ways under each of the three calculation methods, leap years and month lengths
 * in the 30-year cycle, Gregorian day arithmetic, the day adjustment, and a day-by-day round trip
 * over 36 Hijri years. The calculation method is static state set by setCalculationMethod, so the
 * @After hook puts method 1 back after every test. Months are 0-based in both calendars.
 */
package com.seldatec.lunar;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;

public class HijriTest {

    @After
    public void restoreDefaultMethod() {
        // The setting outlives a test, so it is reset to method 1 for the test that runs next.
        Hijri.setCalculationMethod(1);
    }

    private static String str(Hijri.Date date) {
        // Month is 0-based, so "2024-2-11" is 11 March 2024.
        return date.year + "-" + date.month + "-" + date.day;
    }

    @Test
    public void knownConversionsBothWays() {
        // Tabular calendar with the epoch 1 Muharram 1 = 16 July 622 (Julian), counted day by day
        // from that epoch with each method's leap years. Months are 0-based: 8 is Ramadan.
        Hijri.setCalculationMethod(1);
        assertEquals("1445-8-1", str(Hijri.GregorianToHijri(2024, 2, 11, 0)));
        assertEquals("2024-2-11", str(Hijri.HijriToGregorian(1445, 8, 1, 0)));
        assertEquals("1445-0-1", str(Hijri.GregorianToHijri(2023, 6, 19, 0)));
        assertEquals("2023-6-19", str(Hijri.HijriToGregorian(1445, 0, 1, 0)));
        assertEquals("1445-9-1", str(Hijri.GregorianToHijri(2024, 3, 10, 0)));
        // Under method 1, 1447 is cycle year 7, a leap year, so its last month has a 30th day on
        // 16 June 2026.
        assertEquals("1447-11-30", str(Hijri.GregorianToHijri(2026, 5, 16, 0)));
        // 21 March 2034 opens 1456; under method 1 the leap year is cycle year 16, which is 1456
        // itself.
        assertEquals("1456-0-1", str(Hijri.GregorianToHijri(2034, 2, 21, 0)));

        // Method 2 leaves 1447 common, so 1448 starts a day earlier.
        Hijri.setCalculationMethod(2);
        assertEquals("1448-0-1", str(Hijri.GregorianToHijri(2026, 5, 16, 0)));
        assertEquals("2026-5-16", str(Hijri.HijriToGregorian(1448, 0, 1, 0)));
        assertEquals("1445-8-1", str(Hijri.GregorianToHijri(2024, 2, 11, 0)));

        // Method 0 makes 1455 leap instead of 1456, so 1456 starts a day later.
        Hijri.setCalculationMethod(0);
        assertEquals("1455-11-30", str(Hijri.GregorianToHijri(2034, 2, 21, 0)));
        assertEquals("2034-2-22", str(Hijri.HijriToGregorian(1456, 0, 1, 0)));
        assertEquals("1447-11-30", str(Hijri.GregorianToHijri(2026, 5, 16, 0)));
    }

    @Test
    public void leapYearsAndMonthLengthsPerMethod() {
        // One row per method, listing the 11 leap cycle-years out of 30. Method 0 has 15 where
        // method 1 has 16; method 2 has 8, 19 and 27 where method 1 has 7, 18 and 26.
        int[][] leapYears = {
            {2, 5, 7, 10, 13, 15, 18, 21, 24, 26, 29},
            {2, 5, 7, 10, 13, 16, 18, 21, 24, 26, 29},
            {2, 5, 8, 10, 13, 16, 19, 21, 24, 27, 29}};
        for (int method = 0; method < 3; method++) {
            Hijri.setCalculationMethod(method);
            int next = 0;
            for (int cycleYear = 1; cycleYear <= 30; cycleYear++) {
                // next walks the row in step with cycleYear; the next < 11 guard stops it reading
                // past the row after year 29.
                boolean leap = next < 11 && leapYears[method][next] == cycleYear;
                if (leap) next++;
                int year = 1440 + cycleYear; // 1441 is the first year of a cycle
                assertEquals("method " + method + " year " + year, leap, Hijri.leap_islamic(year));
                // Only the last month changes with the leap year: 30 days in a leap year, 29
                // otherwise.
                assertEquals("method " + method + " year " + year, leap ? 30 : 29, Hijri.hijriMonthLength(year, 11));
                // The other eleven months alternate 30 and 29, starting with 30 for month 0.
                for (int month = 0; month < 11; month++)
                    assertEquals(month % 2 == 0 ? 30 : 29, Hijri.hijriMonthLength(year, month));
            }
        }

        int[] lengths2023 = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        for (int month = 0; month < 12; month++)
            assertEquals(lengths2023[month], Hijri.gregorianMonthLength(2023, month));
        // Century rule: 2016 and 2000 are leap years, but 2100 and 1900 are not.
        assertEquals(29, Hijri.gregorianMonthLength(2016, 1));
        assertEquals(29, Hijri.gregorianMonthLength(2000, 1));
        assertEquals(28, Hijri.gregorianMonthLength(2100, 1));
        assertEquals(true, Hijri.leap_gregorian(2024));
        assertEquals(false, Hijri.leap_gregorian(1900));
    }

    @Test
    public void dayArithmeticAcrossMonthYearAndLeapDay() {
        assertEquals("2024-1-29", str(Hijri.gregorianNextDay(2024, 1, 28)));
        // 2024 has a 29 February, so the 29th rolls over to 1 March; 2023 stops at the 28th.
        assertEquals("2024-2-1", str(Hijri.gregorianNextDay(2024, 1, 29)));
        assertEquals("2023-2-1", str(Hijri.gregorianNextDay(2023, 1, 28)));
        assertEquals("2024-0-1", str(Hijri.gregorianNextDay(2023, 11, 31)));
        assertEquals("2023-11-31", str(Hijri.gregorianPreviousDay(2024, 0, 1)));
        assertEquals("2024-1-29", str(Hijri.gregorianPreviousDay(2024, 2, 1)));
        // 2100 is not a leap year, so the day before 1 March is 28 February.
        assertEquals("2100-1-28", str(Hijri.gregorianPreviousDay(2100, 2, 1)));
        // A negative count goes backward across the leap day: 1 March 2024 minus 2 days is 28
        // February.
        assertEquals("2024-1-28", str(Hijri.gregorianAddNDays(2024, 2, 1, -2)));
        assertEquals("2023-11-31", str(Hijri.gregorianAddNDays(2024, 0, 2, -2)));
        // 2024 has 366 days, so adding 366 to 1 January lands on 1 January 2025.
        assertEquals("2025-0-1", str(Hijri.gregorianAddNDays(2024, 0, 1, 366)));
    }

    @Test
    public void adjustDaysShiftBothWays() {
        // A positive adjustment gives a later Hijri date for the same Gregorian day. Month 7 has
        // 29 days, so one day back from 1 Ramadan is 7-29, and four days back is 7-26.
        assertEquals("1445-8-2", str(Hijri.GregorianToHijri(2024, 2, 11, 1)));
        assertEquals("1445-7-29", str(Hijri.GregorianToHijri(2024, 2, 11, -1)));
        assertEquals("1445-7-26", str(Hijri.GregorianToHijri(2024, 2, 11, -4)));
        // The reverse direction shifts the opposite way: +1 gives 10 March, and -4 gives 15 March.
        assertEquals("2024-2-10", str(Hijri.HijriToGregorian(1445, 8, 1, 1)));
        assertEquals("2024-2-15", str(Hijri.HijriToGregorian(1445, 8, 1, -4)));
        // For every adjustment from -4 to 4, 31 December 2023 converts to Hijri and back
        // unchanged.
        for (int adjust = -4; adjust <= 4; adjust++) {
            Hijri.Date hijri = Hijri.GregorianToHijri(2023, 11, 31, adjust);
            assertEquals("2023-11-31", str(Hijri.HijriToGregorian(hijri.year, hijri.month, hijri.day, adjust)));
        }
    }

    @Test
    public void roundTripsDayByDayForEachMethod() {
        // 36 Hijri years from 2000-01-01: each Gregorian day (checked against GregorianCalendar)
        // is one Hijri day after the previous one, within the month lengths, and converts back.
        for (int method = 0; method < 3; method++) {
            Hijri.setCalculationMethod(method);
            Calendar calendar = new GregorianCalendar(2000, 0, 1);
            // Starts on 1 January 2000, so the first step of the loop reaches 2 January, just as
            // calendar.add does.
            Hijri.Date gregorian = Hijri.gregorianPreviousDay(2000, 0, 2);
            Hijri.Date previous = Hijri.GregorianToHijri(gregorian.year, gregorian.month, gregorian.day, 0);
            // 355 days is the length of a leap Hijri year, so this covers at least 36 Hijri years.
            for (int i = 0; i < 36 * 355; i++) {
                gregorian = Hijri.gregorianNextDay(gregorian.year, gregorian.month, gregorian.day);
                calendar.add(Calendar.DATE, 1);
                assertEquals(calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-"
                        + calendar.get(Calendar.DATE), str(gregorian));
                Hijri.Date hijri = Hijri.GregorianToHijri(gregorian.year, gregorian.month, gregorian.day, 0);
                // The expected date is the previous date plus one day, or the 1st of the next
                // month once the month's length is reached; after month 11 it wraps to month 0 of
                // the next year.
                String expected = previous.day < Hijri.hijriMonthLength(previous.year, previous.month)
                        ? previous.year + "-" + previous.month + "-" + (previous.day + 1)
                        : previous.month == 11 ? (previous.year + 1) + "-0-1"
                        : previous.year + "-" + (previous.month + 1) + "-1";
                assertEquals("method " + method, expected, str(hijri));
                assertEquals(str(gregorian), str(Hijri.HijriToGregorian(hijri.year, hijri.month, hijri.day, 0)));
                previous = hijri;
            }
        }
    }
}
