/*
 * Converts clock strings to minutes since midnight and formats hour/minute pairs as text.
 * clockToMinutes parses "h:mm" with an optional " am"/" pm" suffix. Each int-minute overload
 * splits its count with minutesToHoursMinutes and passes the parts to the matching hour/minute
 * formatter. The 12-hour formatters share one mapping from 0–23 to 1–12, and minutesPlusMore and
 * minutesMinusLess keep shifted times within one day.
 */
package com.seldatec;

public class Clock {

    /**
     * The suffix form needs a space before am/pm: "7:05 pm" gives hours 19 and returns 1145,
     * "12:30 am" drops hours to 0 and returns 30, and "13:45" with no suffix returns 825.
     */
    public static int clockToMinutes(String clock) {
        int r;
        String parts[] = clock.split(":");
        int hours = Integer.parseInt(parts[0]);
        int amIndex = parts[1].indexOf("am");
        int pmIndex = parts[1].indexOf("pm");
        if ((amIndex > -1) || (pmIndex > -1)) {
            String minutesAndSuffix[] = parts[1].split(" ");
            int minutes = Integer.parseInt(minutesAndSuffix[0]);
            String suffix = minutesAndSuffix[1];
            if ((suffix.equals("pm")) && (hours < 12)) hours += 12;
            if ((suffix.equals("am")) && (hours == 12))  hours -= 12;
            r = hours*60 + minutes;
        } else {
            r = hours*60 + Integer.parseInt(parts[1]);
        }
        return r;
    }
    /*
    * Return an array containing hours and minutes
    * after splitting a count of minutes
    */
    public static int []minutesToHoursMinutes (int min) {
        // Integer division already floors, and % 24 wraps whole days, so 1500 gives hours 1 and
        // minutes 0.
        int hours = (int) (Math.floor(min / 60) % 24);
        int minutes = (int) Math.ceil(min % 60);
        return new int[] {hours, minutes};
    }

    public final static String twoDigitsFormat(int value) {
        try {
            // Only values below 10 get one leading zero, so 7 becomes "07".
            return value < 10 ? ("0"+Integer.toString(value)) : Integer.toString(value);
        } catch (Exception e) {
            return "-1";
        }
    }

    public static String formatClockText (int hours, int minutes, boolean format24, String am, String pm) {
        if (format24) {
            return hours + ":" + twoDigitsFormat(minutes);
        }

        String suffix = (hours >= 12 ? pm : am);
        // Adding 12 before subtracting 1 keeps the operand non-negative: hour 0 gives 11 % 12 + 1
        // = 12, hour 13 gives 1, and hour 12 stays 12.
        return ((hours + 12 - 1) % 12 + 1) + ":" + twoDigitsFormat(minutes) + " " + suffix;
    }

    public static String formatClockHTML (int hours, int minutes, boolean format24, String am, String pm) {
        if (format24) {
            return hours + ":" + twoDigitsFormat(minutes);
        }

        String suffix = (hours >= 12 ? pm : am);
        // Same hour mapping as formatClockText, with the suffix wrapped in a smaller-font HTML
        // tag.
        return ((hours + 12 - 1) % 12 + 1) + ":" +
                twoDigitsFormat(minutes) + " " +
                "<font style=font-size:smaller;>" + suffix + "</font>";
    }

    public static String formatClockNS (int hours, int minutes, boolean format24) {
        if (format24) {
            return hours + ":" + twoDigitsFormat(minutes);
        }

        // hours + 12 is an acrobatic feat but is necessary

        return ((hours + 12 - 1)% 12 + 1) + ":" + twoDigitsFormat(minutes);
    }

    // If hour and minutes are single digits, then add an extra leading zero.
    public static String formatClockLZNS (int hours, int minutes, boolean format24) {
        if (format24) {
            return twoDigitsFormat(hours) + ":" + twoDigitsFormat(minutes);
        }

        return twoDigitsFormat(((hours + 12 - 1)% 12 + 1)) + ":" + twoDigitsFormat(minutes);
    }

    public static String formatClockText (int min, boolean format24, String am, String pm) {
        int []hourAndMinutes = Clock.minutesToHoursMinutes(min);
        return formatClockText(hourAndMinutes[0], hourAndMinutes[1], format24, am, pm);
    }

    public static String formatClockHTML (int min, boolean format24, String am, String pm) {
        int []hourAndMinutes = Clock.minutesToHoursMinutes(min);
        return formatClockHTML(hourAndMinutes[0], hourAndMinutes[1], format24, am, pm);
    }

    public static String formatClockNS(int min, boolean format24) {
        int []hourAndMinutes = Clock.minutesToHoursMinutes(min);
        return formatClockNS(hourAndMinutes[0], hourAndMinutes[1], format24);
    }

    public static String formatClockSecNS(int sec, boolean format24) {
        // Example: 3725 seconds gives hours 1, minutes 2 and seconds 5, shown as 1:02:05.
        int hours = (int) (Math.floor(sec / 3600) % 24);
        int minutes = (int) (Math.floor((sec - hours*3600) / 60) % 60);
        int seconds = (int) Math.ceil(sec % 60);
        if (format24)
            return hours + ":" + twoDigitsFormat(minutes)+ ":" + twoDigitsFormat(seconds);
        else {
            // Adding 12 here and then taking (hours - 1) % 12 + 1 gives the same 0→12, 13→1
            // mapping as the other formatters.
            hours += 12;
            return ((hours - 1) % 12 + 1) + ":" + twoDigitsFormat(minutes)+ ":" + twoDigitsFormat(seconds);
        }
    }

    public static int minutesPlusMore (int ref, int x) {
        // Java's % keeps the sign of the dividend, so a negative sum is lifted by one day: ref 30
        // and x -60 give -30, which is returned as 1410.
        int n = (ref + x) % (60*24);
        if (n >= 0) return n;
        else return n + (60*24);
    }

    public static int minutesMinusLess (int ref, int x) {
        // Same wrap for subtraction: ref 30 and x 60 return 1410, and ref 1430 and x -20 give 1450
        // % 1440 = 10.
        int n = (ref - x) % (60*24);
        if (n >= 0) return n;
        else return n + (60*24);
    }
}
