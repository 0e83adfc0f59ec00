/*
 * Holds an inner Rule type made only of private fields: start and end month, day, mode, day of
 * week and time, plus a raw offset and a fixed savings value of 60. getAllTimeZone reads the
 * platform's time zone IDs but always returns an empty string.
 */
package com.seldatec;

import java.util.TimeZone;

public final class DST {
    private final static String TAG = "PG::DST";
    private final static boolean DEBUG = false;

    /**
     * Five slots that start as null, since nothing in this class creates a Rule.
     */
    private Rule []rules = new Rule[5];

	public static String getAllTimeZone() {
		String []timeZoneIds = TimeZone.getAvailableIDs();
		return "";
	}
    class Rule {
        /**
         * Mode codes 1 to 4 tell which of these options, as named, applies to a start or end day.
         */
        private static final int DAY_OF_MONTH_MODE = 0x1;
        private static final int DAY_OF_WEEK_IN_MONTH_MODE = 0x2;
        private static final int DAY_OF_WEEK_GE_DOM_MODE = 0x3;
        private static final int DAY_OF_WEEK_LE_DOM_MODE = 0x4;


        private int ruleID = 0;
        private int startTime;
        private int startMode;
        private int startMonth;
        private int startDay;
        private int endTime;
        private int endMode;
        private int startDayOfWeek;
        private int endDayOfWeek;
        private int endMonth;
        private int endDay;
        private int rawOffset;
        private boolean usesDaylightSavings = true;
        private final boolean isGregorian = true;
        private final int dstSavings = 60;
    }
}
