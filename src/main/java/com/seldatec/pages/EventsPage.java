/*
 * Lists eight events on fixed Hijri dates with their Gregorian dates, in elements ev0 to ev7 and
 * evd0 to evd7. Tapping a date row shows the time remaining until that day. Labels are rewritten
 * when the language changes. Dates are recomputed at most once per day and language, unless
 * invalidate clears the key.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Events Page: shows the dates of different Islamic events
 */
public class EventsPage extends Page {
    private String labelsLanguage = "";
    /**
     * Date key 31*12*year + 31*month + day of the last build, with a zero-based month; -1 forces a
     * rebuild.
     */
    private int dayOfMillennia = -1;

    public EventsPage(MyActivity mTheActivity, MyApplication mTheApp, Options mTheOptions) {
        super(mTheActivity, mTheApp, mTheOptions);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            build();
            // restore nav for this page
            activity.controlPanel.displayNavigationShortcut(app.appStr, Page.aboutPgId);
        }
        setVisible("eventsPage", isVisible);
    }

    public void invalidate() {
        dayOfMillennia = -1;
    }

    // populates the page when it is shown; skipped if the date and language are unchanged
    private void build() {
        if (!activity.webViewFinishedLoading) { return; } // build this once WebView is loaded

        // refresh labels if language changed
        if (!labelsLanguage.equals(app.languageAbbr)) {
            for (int ii = 0; ii < 8; ii++) {
                set("ev" + ii + ".innerHTML", app.get("eventNames" + ii));
            }
            set("eventsNoteEV.innerHTML", app.get("noteStr") + ": " + app.get("dateTentativeStr") + ".");
        }


        GregorianCalendar now = new GregorianCalendar();
        int thisGreYear = now.get(Calendar.YEAR);
        int thisGreMonth = now.get(Calendar.MONTH);
        int thisGreDay = now.get(Calendar.DAY_OF_MONTH);
        // Sits after the label refresh, so a language change still rewrites the labels and then
        // fails this check, rebuilding the dates too.
        if (dayOfMillennia == (31 * 12 * thisGreYear + 31 * thisGreMonth + thisGreDay) && labelsLanguage.equals(app.languageAbbr)) {
            return; // already built
        }

        // The method and adjustment are read on each rebuild, so changes take effect after
        // invalidate or on the next day.
        Hijri.setCalculationMethod(options.HijriCalendarMethod());
        int adjustHijri = options.AdjustHijri();
        Hijri.Date hijriCurrent = Hijri.GregorianToHijri(thisGreYear, thisGreMonth, thisGreDay, adjustHijri);
        int hiYear = hijriCurrent.year;
        int hiMonth = hijriCurrent.month;

        final int[][] eventsHijriDates = {{0, 1}, {0, 10}, {2, 12}, {6, 27}, {8, 1}, {9, 1}, {11, 9}, {11, 10}}; // {zero-based Hijri month, day} of each event
        for (int ii = 0; ii < 8; ii++) {
            Hijri.Date hd;
            // An event whose zero-based month is at least three before the current Hijri month is
            // placed in the next Hijri year. For example, in month 9 the events in months 0, 2 and
            // 6 roll over, while those in months 8, 9 and 11 stay in this year.
            if (eventsHijriDates[ii][0] <= (hiMonth - 3)) {
                hd = Hijri.HijriToGregorian(hiYear + 1, eventsHijriDates[ii][0], eventsHijriDates[ii][1], adjustHijri);
            } else {
                hd = Hijri.HijriToGregorian(hiYear, eventsHijriDates[ii][0], eventsHijriDates[ii][1], adjustHijri);
            }
            set("evd" + ii + ".innerHTML", hd.day + " " + app.gregorianMonthNames[hd.month] + " " + hd.year);

            // Captured per iteration so each click handler reports its own event's name.
            String eventStrFinal = app.get("eventNames" + ii);
            // bindClick hands the event's Gregorian year, month and day back to the lambda.
            bindClick("evd" + ii + ".parentElement", hd.year, hd.month, hd.day, (byYear, byMonth, byDayOfMonth) -> {
                GregorianCalendar eventDay = new GregorianCalendar();
                eventDay.set(Calendar.YEAR, byYear);
                eventDay.set(Calendar.MONTH, byMonth);
                // The day value is rounded to a whole day before it is set.
                eventDay.set(Calendar.DAY_OF_MONTH, (int) Math.round(byDayOfMonth));
                eventDay.set(Calendar.HOUR_OF_DAY, 0); // suppress the hours, minutes, seconds and milliseconds
                eventDay.set(Calendar.MINUTE, 0);
                eventDay.set(Calendar.SECOND, 0);
                eventDay.set(Calendar.MILLISECOND, 0);
                // Midnight of the event day is the target, so the remaining time counts to the
                // start of that day.
                displayRemainingTimeToast(eventDay.getTimeInMillis(), eventStrFinal);
            });

        }

        dayOfMillennia = (31 * 12 * thisGreYear + 31 * thisGreMonth + thisGreDay);
        labelsLanguage = app.languageAbbr;

    }

}
