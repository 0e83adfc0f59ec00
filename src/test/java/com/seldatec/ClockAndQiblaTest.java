package com.seldatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClockAndQiblaTest {

    @Test
    public void clockFormatsAcrossNoonAndMidnight() {
        // In 12-hour form minute 5 reads 12, not 0. In 24-hour form it reads 0:05, with no leading
        // zero.
        assertEquals("12:05 am", Clock.formatClockText(5, false, "am", "pm"));
        assertEquals("0:05", Clock.formatClockNS(5, true));
        assertEquals("11:59", Clock.formatClockNS(11 * 60 + 59, false));
        assertEquals("12:00 pm", Clock.formatClockText(12 * 60, false, "am", "pm"));
        assertEquals("1:30", Clock.formatClockNS(13 * 60 + 30, false));
        assertEquals("13:30", Clock.formatClockNS(13 * 60 + 30, true));
        // This form takes hours and minutes apart and keeps the leading zero: hour 21 in 12-hour
        // form gives 09.
        assertEquals("09:07", Clock.formatClockLZNS(21, 7, false));
        // This form takes seconds of the day: 86399 is 23*3600 + 59*60 + 59.
        assertEquals("12:00:09", Clock.formatClockSecNS(9, false));
        assertEquals("23:59:59", Clock.formatClockSecNS(86399, true));
    }

    @Test
    public void clockParsesAndWrapsMinutes() {
        assertEquals(0, Clock.clockToMinutes("12:00 am"));
        assertEquals(12 * 60 + 15, Clock.clockToMinutes("12:15 pm"));
        assertEquals(19 * 60 + 5, Clock.clockToMinutes("7:05 pm"));
        assertEquals(19 * 60 + 5, Clock.clockToMinutes("19:05"));
        // Results wrap into 0..1439: 30-60 = -30 gives 1410, 1430+30 = 1460 gives 20, and 10-20 =
        // -10 gives 1430.
        assertEquals(1410, Clock.minutesPlusMore(30, -60));
        assertEquals(20, Clock.minutesPlusMore(1430, 30));
        assertEquals(1430, Clock.minutesMinusLess(10, 20));
    }

    @Test
    public void qiblaBearingsOfKnownCities() {
        // Initial great-circle bearings to the Kaaba (21.4225 N, 39.8262 E), worked out with the
        // spherical bearing formula atan2(sin dL cos f2, cos f1 sin f2 - sin f1 cos f2 cos dL).
        assertEquals(58.5, Qibla.getQiblaDirection(40.7128, -74.0060), 0.5);   // New York
        assertEquals(119.0, Qibla.getQiblaDirection(51.5074, -0.1278), 0.5);   // London
        assertEquals(294.9, Qibla.getQiblaDirection(-6.2088, 106.8456), 0.5);  // Jakarta
        // A point's distance to itself must come out as exactly zero, within 1e-9.
        assertEquals(0.0, Qibla.GreatCircleDistance(21.4225, 39.8262, 21.4225, 39.8262), 1e-9);
    }
}
