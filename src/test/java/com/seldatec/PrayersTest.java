package com.seldatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldatec.alarm.Alarm;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reference times below were worked out apart from this code: the sun from a high-precision
 * ephemeris, each time found where the sun's centre crosses the altitude (-0.833 degrees less
 * 0.0347 * sqrt(elevation) for sunrise and Maghrib; Asr where the shadow is the factor times the
 * length plus the noon shadow), the high-latitude times from those sunrises and sunsets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // Prayers needs only Options and the alarms
public class PrayersTest {

    private Options options;
    /**
     * Seconds from the last times() call, read by assertClock.
     */
    private int[][] seconds;

    @Before
    public void clearOptions() {
        AppHost.forgetEarlierApp();
        options = Options.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * zone is in minutes (180 for UTC+3). Daylight saving is cleared so each place starts without
     * the extra hour.
     */
    private void place(double latitude, double longitude, int zone, String method, String juristic) {
        options.setDistrictLatitude(latitude);
        options.setDistrictLongitude(longitude);
        options.setTimeZone(zone);
        options.setDaylightSaving(false);
        options.setFajrAndIshaMethod(method);
        options.setJuristic(juristic);
    }

    private void london() {
        place(51.5074, -0.1278, 0, "MWL", "Standard");
    }

    /**
     * Row r holds day + r, so 31 December with 17 rows reaches 16 January. month0 counts from 0,
     * so 2 is March.
     */
    private int[][] times(int year, int month0, int day, int rows) {
        options.saveToXMLFileNOW();
        int[][] minutes = new int[rows][10];
        seconds = new int[rows][10];
        Prayers.getTimes(options, year, month0, day, minutes, seconds);
        for (int r = 0; r < rows; r++)
            for (int i = 0; i < 10; i++)
                assertEquals(Math.round(seconds[r][i] / 60.0) % 1440, minutes[r][i]);
        return minutes;
    }

    // "hh:mm:ss" within half a minute of seconds[row][index]
    private void assertClock(String expected, int row, int index) {
        String[] hms = expected.split(":");
        // E.g. "05:08:27" is 18507 s.
        int want = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
        int diff = Math.abs(seconds[row][index] - want);
        // Measured both ways round the clock, so 86390 s and 10 s are 20 s apart, not 86380.
        assertTrue("period " + index + ": " + expected + " vs " + seconds[row][index], Math.min(diff, 86400 - diff) <= 30);
    }

    // Periods 0 to 6 of a row
    private void assertDay(String expected, int row) {
        String[] clocks = expected.split(" ");
        // Only periods 0 to 6; the night's 7 to 9 are checked on their own.
        for (int i = 0; i < 7; i++)
            assertClock(clocks[i], row, i);
    }

    @Test
    public void timesFollowTheSunInThreePlaces() {
        // Makkah on 20 March 2024, UTC+3, method Makkah (18.5 degrees, Isha 90 min after Maghrib)
        place(21.4225, 39.8262, 180, "Makkah", "Standard");
        times(2024, 2, 20, 1);
        assertDay("05:08:27 06:24:32 06:47:26 12:28:02 15:52:55 18:31:51 20:01:51", 0);

        // London, MWL, rows from 31 December 2023 across the year end to 16 January 2024
        london();
        // 17 rows, because the night of row 15 ends at row 16's Fajr.
        times(2023, 11, 31, 17);
        assertDay("06:02:33 08:06:16 08:52:41 12:03:21 13:44:12 16:00:36 17:57:41", 0);
        assertDay("05:59:27 07:59:54 08:43:45 12:09:45 14:00:44 16:19:59 18:13:55", 15);
        assertClock("05:58:53", 16, 0);
        // The night from Maghrib 16:19:59 to the next Fajr 05:58:53, in thirds and halves
        assertClock("20:52:57", 15, 7);
        assertClock("23:09:26", 15, 8);
        assertClock("01:25:55", 15, 9);

        // Jakarta on 1 September 2024, UTC+7, Egypt (19.5 / 17.5 degrees), Hanafi Asr
        place(-6.2088, 106.8456, 420, "Egypt", "Hanafi");
        times(2024, 8, 1, 1);
        assertDay("04:37:09 05:52:51 06:14:32 11:52:33 16:11:20 17:52:20 18:59:55", 0);
    }

    @Test
    public void fajrAndIshaFollowEachMethod() {
        // London at the equinox, 20 March 2024: sunrise 06:02:19, Maghrib 18:14:20
        london();
        // Columns: method, Fajr and Isha settings, expected Fajr and Isha. For MA, 100 is minutes:
        // 06:02:19 less 100 min is 04:22:19. For AM, 18:14:20 plus 75 min is 19:29:20. Makkah's
        // Isha is 90 min after Maghrib.
        String[][] methods = {
                {"Egypt", "", "", "03:58:07", "20:04:52"},
                {"ISNA", "", "", "04:29:31", "19:47:31"},
                {"MWL", "", "", "04:08:46", "20:01:22"},
                {"Karachi", "", "", "04:08:46", "20:08:24"},
                {"UOIF", "", "", "04:49:43", "19:27:12"},
                {"Makkah", "", "", "04:05:14", "19:44:20"},
                {"AA", "16", "14", "04:22:40", "19:40:42"},
                {"AM", "16", "75", "04:22:40", "19:29:20"},
                {"MA", "100", "14", "04:22:19", "19:40:42"},
                {"MM", "90", "80", "04:32:19", "19:34:20"},
                // a method named by the city file, with its two angles
                {"Dawn13", "13", "16", "04:43:02", "19:54:24"}};
        for (String[] m : methods) {
            options.setFajrAndIshaMethod(m[0]);
            options.setFajrAngleOrMin(m[1]);
            options.setIshaAngleOrMin(m[2]);
            times(2024, 2, 20, 1);
            assertClock(m[3], 0, 0);
            assertClock(m[4], 0, 6);
            // Sunrise and Maghrib do not change with the method.
            assertClock("06:02:19", 0, 1);
            assertClock("18:14:20", 0, 5);
        }
    }

    @Test
    public void asrFollowsTheShadowFactor() {
        place(-6.2088, 106.8456, 420, "Egypt", "Standard");
        int standard = times(2024, 8, 1, 1)[0][4];
        assertClock("15:10:48", 0, 4);
        // A number as juristic is the shadow factor itself, and a longer shadow gives a later Asr.
        options.setJuristic("1.05");
        int factor = times(2024, 8, 1, 1)[0][4];
        assertClock("15:15:20", 0, 4);
        options.setJuristic("Hanafi");
        int hanafi = times(2024, 8, 1, 1)[0][4];
        assertTrue(standard < factor && factor < hanafi);
    }

    @Test
    public void highLatitudeMethodsOnShortNights() {
        // London on 21 June 2024: the sun stays above -15.1 degrees, so 18 and 17 are never
        // reached; sunrise 03:43:12, Maghrib 20:21:38, night 7.3594 hours
        london();
        // NightMiddle is Maghrib plus half of 7.3594 h. OneSeventh moves a seventh, 1 h 03 min 05
        // s, from sunrise and Maghrib. AngleBased moves 18/60 and 17/60 of the night, 2 h 12 min
        // 28 s and 2 h 05 min 07 s.
        String[][] methods = {
                {"None", "00:02:26", "00:02:26"}, // the sun's lowest point
                {"NightMiddle", "00:02:25", "00:02:25"},
                {"OneSeventh", "02:40:07", "21:24:43"},
                {"AngleBased", "01:30:44", "22:26:45"},
                {"ModifiedAngle", "01:30:44", "22:26:45"}};
        for (String[] m : methods) {
            options.setHighLatitudeMethod(m[0]);
            times(2024, 5, 21, 1);
            assertClock(m[1], 0, 0);
            assertClock(m[2], 0, 6);
        }

        // 10 May 2024: 18 degrees is reached at 01:27:36, 17 at 22:13:53, but further from
        // sunrise and sunset than 18/60 and 17/60 of the 8.6147-hour night
        options.setHighLatitudeMethod("AngleBased");
        times(2024, 4, 10, 1);
        assertClock("01:40:47", 0, 0);
        assertClock("22:05:25", 0, 6);
        options.setHighLatitudeMethod("ModifiedAngle");
        times(2024, 4, 10, 1);
        assertClock("01:27:36", 0, 0);
        assertClock("22:13:53", 0, 6);

        // Minutes take no high-latitude limit
        options.setHighLatitudeMethod("NightMiddle");
        options.setFajrAndIshaMethod("MM");
        options.setFajrAngleOrMin("150");
        options.setIshaAngleOrMin("150");
        times(2024, 5, 21, 1);
        // 150 min from sunrise 03:43:12 and from Maghrib 20:21:38, although NightMiddle would put
        // both near 00:02.
        assertClock("01:13:12", 0, 0);
        assertClock("22:51:38", 0, 6);
    }

    @Test
    public void daylightSavingAndElevationMoveTheTimes() {
        london();
        int[][] standard = times(2024, 0, 15, 1);
        options.setDaylightSaving(true);
        int[][] summer = times(2024, 0, 15, 1);
        for (int i = 0; i < 10; i++)
            assertEquals((standard[0][i] + 60) % 1440, summer[0][i]);

        // 2000 m lowers the horizon by 1.55 degrees: earlier sunrise, later Maghrib, and Isha
        // (90 min after Maghrib) with it; Fajr and Dhuhr stay
        place(21.4225, 39.8262, 180, "Makkah", "Standard");
        // 0.0347 * sqrt(2000) is 1.55. Sunrise moves 6 min 40 s earlier, and Maghrib and Isha move
        // as much later.
        options.setElevation(2000);
        times(2024, 2, 20, 1);
        assertDay("05:08:27 06:17:52 06:47:26 12:28:02 15:52:55 18:38:31 20:08:31", 0);
    }

    @Test
    public void tunesMoveTimesAndJumuahMovesFridayDhuhr() {
        // 21 March 2024 is a Thursday, the 22nd a Friday
        place(21.4225, 39.8262, 180, "Makkah", "Standard");
        int[][] plain = times(2024, 2, 21, 2);
        // The tune index is the period and the value is minutes added.
        options.setTune(0, 2);
        options.setTune(1, -3);
        options.setTune(3, 1);
        options.setTune(5, 2000 + 19 * 60); // Maghrib fixed at 19:00
        // Jumuah minutes add to Dhuhr on the Friday row only.
        options.setAdjustJumuah(30);
        int[][] t = times(2024, 2, 21, 2);
        for (int r = 0; r < 2; r++) {
            assertEquals(plain[r][0] + 2, t[r][0]);
            assertEquals(plain[r][1] - 3, t[r][1]);
            // Periods 2, 4 and 6 keep their plain times, Isha included, though Maghrib is fixed.
            assertEquals(plain[r][2], t[r][2]);
            assertEquals(plain[r][4], t[r][4]);
            assertEquals(19 * 60, t[r][5]);
            assertEquals(plain[r][6], t[r][6]);
        }
        assertEquals(plain[0][3] + 1, t[0][3]);
        // Friday gets its Dhuhr tune and the Jumuah 30.
        assertEquals(plain[1][3] + 1 + 30, t[1][3]);
        // The night starts at the tuned Maghrib
        assertEquals((19 * 60 + (t[1][0] + 1440 - 19 * 60) / 2) % 1440, t[0][8], 1);

        // Above 2000 the value is a clock time, 3140 giving 13:00, and it replaces Friday's Dhuhr.
        // Thursday keeps only its tune.
        options.setAdjustJumuah(2000 + 13 * 60); // Jumuah at 13:00
        t = times(2024, 2, 21, 2);
        assertEquals(plain[0][3] + 1, t[0][3]);
        assertEquals(13 * 60, t[1][3]);
    }

    // A month of table rows, day d holding the values plus d-1
    private static String month(int... values) {
        StringBuilder table = new StringBuilder();
        for (int d = 0; d < 31; d++) {
            for (int v = 0; v < values.length; v++)
                table.append(values[v] + d).append(v < values.length - 1 ? "," : "&");
        }
        return table.toString();
    }

    @Test
    public void tablesGiveTheTimesTheyHold() {
        place(36.2021, 37.1343, 180, "MWL", "Hanafi");
        // Computed before any table, for the periods the tables leave to the sky.
        int[][] sky = times(2024, 0, 31, 2);

        // A district's bundled times: six values a day, rows of the leap year 2016
        options.setCityCalculationMethod("Aleppo");
        options.setCSVMonth(0, month(300, 420, 720, 900, 1020, 1110));
        options.setCSVMonth(1, month(330, 450, 730, 910, 1030, 1120));
        options.setTune(1, -2);
        int[][] t = times(2024, 0, 31, 2);
        // Day 31 adds 30: 300 becomes 330, and 420 less the tune of 2 becomes 448. Dhuha comes
        // from the sky. The night runs 720 min from Maghrib 1050 to row 1's Fajr 330, with thirds
        // at 1290 and 90 and the middle at 1410.
        assertArrayEquals(new int[] {330, 448, sky[0][2], 750, 930, 1050, 1140, 1290, 1410, 90}, t[0]);
        assertArrayEquals(new int[] {330, 448, sky[1][2], 730, 910, 1030, 1120}, Arrays.copyOf(t[1], 7));

        // The user's file: eleven values a day, the iqama after each prayer
        options.setCityCalculationMethod("NoCCSV");
        options.setLocationMode("locationFromCSVFile");
        options.setTune(1, 0);
        // Pairs of prayer and iqama, with sunrise alone. On day 31: 320 and 340 for Fajr, 440
        // sunrise, then 755 and 770, 935 and 945, 1045 and 1052, 1135 and 1150.
        options.setCSVMonth(0, month(290, 310, 410, 725, 740, 905, 915, 1015, 1022, 1105, 1120));
        t = times(2024, 0, 31, 1);
        assertArrayEquals(new int[] {320, 440, sky[0][2], 755, 935, 1045, 1135}, Arrays.copyOf(t[0], 7));
        // Iqamas are minutes after each prayer: 340 - 320 is 20 and 770 - 755 is 15. Sunrise and
        // Dhuha get 0.
        assertArrayEquals(new int[] {20, 0, 0, 15, 10, 7, 15, 0, 0, 0}, Prayers.relativeIqamaTimes(options, 0, 31, t[0]));

        // Method VV: observed Fajr and Isha, the rest from the sky
        options.setLocationMode("locationCityCountry");
        options.setFajrAndIshaMethod("VV");
        // Two values a day, Fajr and Isha; on day 31, 280 and 1100 become 310 and 1130.
        options.setCSVMonth(0, month(280, 1100));
        options.setCSVMonth(1, month(281, 1101));
        t = times(2024, 0, 31, 2);
        assertEquals(310, t[0][0]);
        assertEquals(1130, t[0][6]);
        // Row 1 is 1 February, read from the second month's first day.
        assertEquals(281, t[1][0]);
        for (int i = 1; i <= 5; i++)
            assertEquals(sky[0][i], t[0][i]);
    }

    /**
     * With event -1, minutesEorR is a clock time; otherwise it is minutes after the azan.
     */
    private static void iqamaAlarm(int prayer, boolean enabled, int event, int minutesEorR) {
        Alarm alarm = new Alarm();
        alarm.ID = Alarm.IQAMA_TYPE + prayer;
        alarm.enabled = enabled;
        alarm.event = event;
        alarm.minutesEorR = minutesEorR;
        alarm.save();
    }

    @Test
    public void iqamaComesFromTheIqamaAlarms() {
        int[] azan = {300, 400, 500, 720, 900, 1080, 1170, 0, 0, 0};
        iqamaAlarm(3, true, 3, 15);          // 15 min after the azan
        iqamaAlarm(4, true, -1, 900 + 25);   // at an exact time
        iqamaAlarm(6, true, -1, 10);         // at 00:10, after midnight
        iqamaAlarm(5, false, 5, 10);         // switched off
        options.saveToXMLFileNOW();
        // Dhuhr gives 15 and Asr 925 - 900 = 25. Isha at 00:10 the next day gives 10 + 1440 - 1170
        // = 280. The switched-off Maghrib and prayers without alarms give 0.
        assertArrayEquals(new int[] {0, 0, 0, 15, 25, 0, 280, 0, 0, 0}, Prayers.relativeIqamaTimes(options, 2, 21, azan));
    }

    @Test
    public void currentAndNextPrayerAroundMidnight() {
        int[][] t = new int[3][10];
        t[0] = new int[] {299, 359, 399, 719, 899, 1079, 1169, 0, 0, 0};
        t[1] = new int[] {300, 360, 400, 720, 900, 1080, 1170, 0, 0, 0};
        t[2][0] = 301;
        // The result is current period, its row, next period, its row. After row 1's Isha, the
        // next Fajr is row 2's.
        assertArrayEquals(new int[] {6, 1, 0, 2}, Prayers.findCurrentAndNextPrayer(1200, t)); // after Isha
        // Before Fajr, the current prayer is yesterday's Isha in row 0.
        assertArrayEquals(new int[] {6, 0, 0, 1}, Prayers.findCurrentAndNextPrayer(120, t));  // before Fajr
        // A prayer counts as started at its own minute.
        assertArrayEquals(new int[] {3, 1, 4, 1}, Prayers.findCurrentAndNextPrayer(720, t));  // at Dhuhr
        // Period 2 at 400 is skipped, so after sunrise the next prayer is Dhuhr.
        assertArrayEquals(new int[] {1, 1, 3, 1}, Prayers.findCurrentAndNextPrayer(380, t));  // after sunrise

        // Only the cells a widget keeps: Isha past midnight, yesterday's at 00:30, today's at 00:35
        t = new int[3][10];
        t[0][4] = 1000;
        t[0][5] = 1320;
        t[0][6] = 30;
        t[1] = new int[] {120, 240, 0, 780, 1000, 1322, 35, 0, 0, 0};
        t[2][0] = 118;
        // At 00:10, yesterday's Maghrib is current and its Isha at 30 is next, both in row 0: an
        // Isha below Maghrib is past midnight.
        assertArrayEquals(new int[] {5, 0, 6, 0}, Prayers.findCurrentAndNextPrayer(10, t));
        assertArrayEquals(new int[] {6, 0, 0, 1}, Prayers.findCurrentAndNextPrayer(60, t));
        // At 1430, today's Isha at 35 is still ahead, in row 1.
        assertArrayEquals(new int[] {5, 1, 6, 1}, Prayers.findCurrentAndNextPrayer(1430, t));
    }

    @Test
    public void currentPeriodCoversAllTenPeriods() {
        int[] day = {300, 370, 400, 720, 900, 1080, 1170, 1260, 1390, 80};
        int[][] t = {day, day, day};
        // The result is period and row. Before today's Fajr the night periods are yesterday's, row
        // 0, even at 100, past the 80 of the last third.
        assertArrayEquals(new int[] {8, 0}, Prayers.findCurrentPeriod(60, t));   // after midnight
        assertArrayEquals(new int[] {9, 0}, Prayers.findCurrentPeriod(100, t));  // last third
        // 385 is after sunrise at 370 and before 400. At exactly 400, period 2 has begun.
        assertArrayEquals(new int[] {1, 1}, Prayers.findCurrentPeriod(385, t));  // sunrise
        assertArrayEquals(new int[] {2, 1}, Prayers.findCurrentPeriod(400, t));  // Dhuha
        assertArrayEquals(new int[] {7, 1}, Prayers.findCurrentPeriod(1300, t)); // first third
    }
}
