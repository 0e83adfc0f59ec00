/*
 * Shows the current Gregorian month's prayer times as a table in monthHeader1 and monthDetails1,
 * and adds previous and next month links to the control panel's navigation bar. Making the page
 * visible triggers a build, which is skipped when the date key and label language match the last
 * build. When the build is skipped, the saved navigation is put back instead. The navigation
 * callbacks rebuild in place for the adjacent month, and invalidate forces the next build.
 */
package com.seldatec.pages;

import com.seldatec.Clock;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month view: shows day-by-day prayer times of the current month
 */
public class MonthPage extends Page {
    private String labelsLanguage = "";
    /**
     * Key of the last built date, 31*12*year + 31*month + date with a zero-based month. For
     * example, 3 March 2025 gives 753300 + 62 + 3 = 753365, and -1 means no valid build.
     */
    private int dayOfMillennia = -1;
    /**
     * Kept from the last build so setVisible can redisplay the navigation bar without rebuilding.
     */
    private String previousMonthNav = "";
    private String currentMonthNav = "";
    private String nexMonthNav = "";
    private MyActivity.JavaScriptCallback previousMonthCallback = null;
    private MyActivity.JavaScriptCallback nexMonthCallback = null;

    public MonthPage(MyActivity mTheActivity, MyApplication mTheApp, Options mTheOptions) {
        super(mTheActivity, mTheApp, mTheOptions);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            // False also covers the WebView not having loaded yet; the null checks skip restoring
            // until a build has stored callbacks.
            if (!this.build()) {
                if (previousMonthCallback != null && nexMonthCallback != null) {
                    // restore nav for this page
                    activity.controlPanel.displayNavigation(previousMonthNav, previousMonthCallback, currentMonthNav, null, nexMonthNav, nexMonthCallback, "", null);
                }
            }
        }
        setVisible("monthPage", isVisible);
    }

    public void invalidate() {
        dayOfMillennia = -1;
    }

    // populates the page for the current month when it is shown
    private boolean build() {
        Calendar Now = new GregorianCalendar();
        // Today's date is the key, so only a different day, language or invalidate causes work.
        return build(Now.get(Calendar.YEAR), Now.get(Calendar.MONTH), Now.get(Calendar.DATE), false);
    }

    private boolean build(int greYear, int greMonth, int greDate, boolean rebuild) {
        if (!activity.webViewFinishedLoading) { return false; } // build this once WebView is loaded

        // skip rebuilding unless the date or language has changed, or a rebuild is forced
        if (dayOfMillennia == (31 * 12 * greYear + 31 * greMonth + greDate) && labelsLanguage.equals(app.languageAbbr) && !rebuild) {
            return false; // already built
        }

        StringBuilder sb = new StringBuilder();

        // header row
        StringBuilder SBheader = new StringBuilder();
        // A blank cell heads the day-number column; period 2 gets no column here or in the rows.
        SBheader.append("<span>&nbsp;</span>");
        for (int p = 0; p <= 6; p++) {
            if (p != 2) {
                SBheader.append("<span>");
                SBheader.append(app.periodNames[p]);
                SBheader.append("</span>");
            }
        }

        set("monthHeader1.innerHTML", SBheader.toString());

        // iterate through all the days of the month
        int monthLen = Hijri.gregorianMonthLength(greYear, greMonth);
        // Ten columns per day from Prayers.getTimes starting at day 1; this method reads only 0 to
        // 6.
        int[][] monthTimesInMinutes = new int[monthLen][10];
        Prayers.getTimes(options, greYear, greMonth, 1, monthTimesInMinutes, null);
        boolean greLeap = Hijri.leap_gregorian(greYear);

        Calendar Now = new GregorianCalendar();
        int todayDay = Now.get(Calendar.DATE);
        int todayMonth = Now.get(Calendar.MONTH);
        int todayYear = Now.get(Calendar.YEAR);
        for (int day = 1; day <= 31; day++) {
            if ((greMonth == 1 && day > 28 && !greLeap) ||
                    (greMonth == 1 && day > 29 && greLeap) ||
                    (greMonth == 1 && day > 30) ||
                    (greMonth == 3 && day > 30) ||
                    (greMonth == 5 && day > 30) ||
                    (greMonth == 8 && day > 30) ||
                    (greMonth == 10 && day > 30)
            ) {
                // invalid date
            } else {
                // Highlighting applies only when the shown year and month are today's.
                if ((greYear == todayYear) && (greMonth == todayMonth) && day == todayDay) {
                    sb.append("<div><span style=\"color:#00ff00\">").append(day).append("</span>");
                } else {
                    sb.append("<div><span>").append(day).append("</span>");
                }
                for (int p = 0; p <= 6; p++) {
                    if (p != 2) {
                        String line = Clock.formatClockNS(monthTimesInMinutes[day - 1][p], activity.format24);
                        if ((greYear == todayYear) && (greMonth == todayMonth) && day == todayDay) {
                            sb.append("<span style=\"color:#00ff00\">").append(line).append("</span>");
                        } else {
                            sb.append("<span>").append(line).append("</span>");
                        }
                    }
                }
                sb.append("</div>");
            }
        }
        set("monthDetails1.innerHTML", sb.toString());

        int previousMonth = greMonth, previousYear = greYear, nextMonth = greMonth, nextYear = greYear;
        // January steps back to December of the year before, and December forward to January of
        // the next.
        if (greMonth > 0) {
            previousMonth -= 1;
        } else {
            previousYear -= 1;
            previousMonth = 11;
        }
        if (greMonth < 11) {
            nextMonth += 1;
        } else {
            nextYear += 1;
            nextMonth = 0;
        }

        previousMonthNav = "<<";
        // Shown one-based and padded, for example 11 / 2024 for greMonth 10.
        currentMonthNav = "&nbsp;&nbsp;" + Clock.twoDigitsFormat(greMonth + 1) + " / " + greYear + "&nbsp;&nbsp;";
        nexMonthNav = ">>";
        int finalPreviousYear = previousYear, finalPreviousMonth = previousMonth;
        // The lambda ignores its arguments and always forces a rebuild of day 1 of the previous
        // month.
        previousMonthCallback = (toYear, toMonth, toDay) -> build(finalPreviousYear, finalPreviousMonth, 1, true);
        int finalNextYear = nextYear, finalNextMonth = nextMonth;
        nexMonthCallback = (toYear, toMonth, toDay) -> build(finalNextYear, finalNextMonth, 1, true);
        // Replaces all four slots; the month caption is unbound and the fourth slot is emptied.
        activity.controlPanel.displayNavigation(previousMonthNav, previousMonthCallback, currentMonthNav, null, nexMonthNav, nexMonthCallback, "", null);

        // After a callback rebuild this key is day 1 of the shown month, so returning to the page
        // on another day rebuilds the current month.
        dayOfMillennia = (31 * 12 * greYear + 31 * greMonth + greDate);
        labelsLanguage = app.languageAbbr;
        return true;
    }
}
