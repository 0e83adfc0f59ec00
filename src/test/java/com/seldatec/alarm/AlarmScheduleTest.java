package com.seldatec.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldatec.lunar.Hijri;

import org.junit.Test;

import java.util.Calendar;

public class AlarmScheduleTest {

    @Test
    public void packsIntoOneLongAndReadsOldWeekdayMasksAsWeekly() {
        // Monday and Thursday in the weekday bits; bit 7 is what Alarm's old-layout shift may leave.
        AlarmSchedule old = new AlarmSchedule(0x80 | 0x12);
        // Bit 7 is set, but the schedule still reads as weekly.
        assertTrue(old.isWeeklySchedule());
        assertTrue(old.isWeekdayOn(Calendar.MONDAY) && old.isWeekdayOn(Calendar.THURSDAY));
        assertFalse(old.isWeekdayOn(Calendar.SUNDAY));
        // Bit 7 is dropped when read, so saving an old record writes back only the weekday bits.
        assertEquals(0x12, old.allBits());

        AlarmSchedule ramadan = new AlarmSchedule(0);
        ramadan.configureAsYearlySchedule(true);
        // Months are 0-based, so 8 is Ramadan.
        ramadan.setMonth(8, true);
        ramadan.setDaysOfMonth(1, 30, true);
        AlarmSchedule read = new AlarmSchedule(ramadan.allBits());
        assertTrue(read.isYearlyHijriSchedule());
        assertEquals(1 << 8, read.activeMonthsAsBits());
        // Days 1 to 30 set bits 0 to 29, which is (1 << 30) - 1.
        assertEquals((1 << 30) - 1, read.activeDaysOfMonthAsBits());

        // The multi-choice dialog's masks: bit i is month i, and day i+1; day 31 is bit 30.
        read.setMonthsFromBits(0b101);
        read.setDaysOfMonthFromBits(1 << 30);
        assertEquals(0b101, new AlarmSchedule(read.allBits()).activeMonthsAsBits());
        assertEquals(1 << 30, new AlarmSchedule(read.allBits()).activeDaysOfMonthAsBits());

        read.configureAsWeeklySchedule();
        assertTrue(new AlarmSchedule(read.allBits()).isWeeklySchedule());
        // Going back to weekly clears the yearly flag.
        assertFalse(read.isYearlyHijriSchedule());
    }

    @Test
    public void nextActiveDayIsOnOrAfterTheGivenDay() {
        AlarmSchedule weekly = new AlarmSchedule(0);
        weekly.setWeekday(Calendar.MONDAY, true);
        weekly.setWeekday(Calendar.THURSDAY, true);
        // Month 11 is December; the day given counts as a candidate itself.
        assertDate(2026, 11, 14, weekly.nextActiveDayInSchedule(2026, 11, 11, 0)); // Friday to Monday
        assertDate(2026, 11, 17, weekly.nextActiveDayInSchedule(2026, 11, 17, 0)); // a Thursday itself
        // No weekday: the alarm fires once, on the first day.
        assertDate(2026, 11, 11, new AlarmSchedule(0).nextActiveDayInSchedule(2026, 11, 11, 0));

        // Tasu'a and Ashura, searched from Dhu al-Hijjah: the next Hijri year, with the Hijri adjustment.
        AlarmSchedule muharram = new AlarmSchedule(0);
        muharram.configureAsYearlySchedule(true);
        muharram.setMonth(0, true);
        muharram.setDaysOfMonth(9, 10, true);
        // Each adjustment shifts the Hijri dates, so the expected Tasu'a is converted with the
        // same adjustment.
        for (int adjust = 0; adjust <= 1; ++adjust) {
            // Month 11 day 20 is 20 Dhu al-Hijjah, and month 0 day 9 of the next year is 9
            // Muharram.
            Hijri.Date dhulHijjah = Hijri.HijriToGregorian(1447, 11, 20, adjust);
            Hijri.Date tasua = Hijri.HijriToGregorian(1448, 0, 9, adjust);
            assertDate(tasua.year, tasua.month, tasua.day,
                    muharram.nextActiveDayInSchedule(dhulHijjah.year, dhulHijjah.month, dhulHijjah.day, adjust));
        }

        AlarmSchedule gregorian = new AlarmSchedule(0);
        gregorian.configureAsYearlySchedule(false);
        gregorian.setMonth(0, true);
        gregorian.setMonth(1, true);
        gregorian.setDayOfMonth(1, true);
        assertDate(2027, 0, 1, gregorian.nextActiveDayInSchedule(2026, 11, 11, 0));
        gregorian.setDaysOfMonthFromBits(1 << 28); // the 29th, only in a leap February after January
        // January 2027 has a 29th, so that day comes first.
        assertDate(2027, 0, 29, gregorian.nextActiveDayInSchedule(2026, 11, 11, 0));
        gregorian.setMonthsFromBits(0b10);
        // With February alone, 2027 has no 29 February; 2028 is the next leap year.
        assertDate(2028, 1, 29, gregorian.nextActiveDayInSchedule(2026, 11, 11, 0));
    }

    private static void assertDate(int year, int month0, int day, Hijri.Date date) {
        assertEquals(year + "-" + month0 + "-" + day, date.year + "-" + date.month + "-" + date.day);
    }
}
