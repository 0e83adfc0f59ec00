/*
 * Renders one Gregorian month's prayer times into monthHeader1 and monthDetails1, one row per day
 * with six period columns, and puts previous and next month links in the control panel's
 * navigation bar. setVisible builds on demand; when the table is already current it only restores
 * the saved navigation. A date key plus the label language decide whether build can skip, and
 * invalidate clears the key so the next build runs. The navigation callbacks rebuild the table in
 * place for the adjacent month.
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
 * Dialog: shows day-by-day prayer times of a month
 */
public class Dialog extends Page {

    private String labelsLanguage = "";
    /**
     * Date key of the last build, 31*12*year + 31*month + date with a zero-based month. For
     * example, 15 January 2024 gives 752928 + 0 + 15 = 752943, and -1 never matches any date.
     */
    private int dayOfMillennia = -1;
    /**
     * Labels and callbacks of the last navigation bar, kept so setVisible can restore the bar when
     * build skips.
     */
    private String previousMonthNav = "";
    private String currentMonthNav = "";
    private String nexMonthNav = "";
    private MyActivity.JavaScriptCallback previousMonthCallback = null;
    private MyActivity.JavaScriptCallback nexMonthCallback = null;

    public Dialog(MyActivity mTheActivity, MyApplication mTheApp, Options mTheOptions) {
        super(mTheActivity, mTheApp, mTheOptions);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            // build returns false both when the table is current and before the WebView has
            // loaded. The null checks leave the bar alone until one build has succeeded.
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

    public boolean build() {
        Calendar Now = new GregorianCalendar();
        // Keys on today's date, so it skips only when the last build was for today in the same
        // language.
        return build(Now.get(Calendar.YEAR), Now.get(Calendar.MONTH), Now.get(Calendar.DATE), false);
    }

    public boolean build(int greYear, int greMonth, int greDate, boolean rebuild) {
        if (!activity.webViewFinishedLoading) { return false; } // build this once WebView is loaded
        // rebuild bypasses the cache; the navigation callbacks always pass true.
        if (dayOfMillennia == (31 * 12 * greYear + 31 * greMonth + greDate) && labelsLanguage.equals(app.languageAbbr) && !rebuild) {
            return false; // already built
        }

        StringBuilder sb = new StringBuilder();

        // header row
        StringBuilder SBheader = new StringBuilder();
        SBheader.append("<span>&nbsp;</span>");
        // Period index 2 is skipped here and in the rows, giving six time columns after a blank
        // day-number cell.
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
        // Filled from day 1 of greMonth; only columns 0 to 6 are read below.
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
                // Today's row is coloured green, and only when the shown month is the current one.
                if ((greYear == todayYear) && (greMonth == todayMonth) && day == todayDay) {
                    sb.append("<div><span style=\"color:#00ff00\">").append(day).append("</span>");
                } else {
                    sb.append("<div><span>").append(day).append("</span>");
                }
                for (int p = 0; p <= 6; p++) {
                    if (p != 2) {
                        // Times are minutes since midnight, formatted according to
                        // activity.format24.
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
        // Wraps across years: month 0 steps back to month 11 of the previous year, and month 11
        // steps forward to month 0 of the next.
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
        // Printed one-based; for example greMonth 2 in 2024 shows 03 / 2024.
        currentMonthNav = "&nbsp;&nbsp;" + Clock.twoDigitsFormat(greMonth + 1) + " / " + greYear + "&nbsp;&nbsp;";
        nexMonthNav = ">>";
        // Copied into effectively final locals for capture. Each callback ignores its arguments
        // and rebuilds day 1 of its fixed target month.
        int finalPreviousYear = previousYear, finalPreviousMonth = previousMonth;
        previousMonthCallback = (toYear, toMonth, toDay) -> build(finalPreviousYear, finalPreviousMonth, 1, true);
        int finalNextYear = nextYear, finalNextMonth = nextMonth;
        nexMonthCallback = (toYear, toMonth, toDay) -> build(finalNextYear, finalNextMonth, 1, true);
        activity.controlPanel.displayNavigation(previousMonthNav, previousMonthCallback, currentMonthNav, null, nexMonthNav, nexMonthCallback, "", null);

        // After a navigation rebuild this holds day 1 of the shown month. A later setVisible,
        // which keys on today, therefore rebuilds the current month unless today is that date.
        dayOfMillennia = (31 * 12 * greYear + 31 * greMonth + greDate);
        labelsLanguage = app.languageAbbr;
        return true;
    }

    public void showMessage(String message1, String message2, boolean closeActivity) {
    }

    public void showTextEdit(String editCaption, String editValueNS, boolean showNegativeButton){
    }

    public void showDayOfMonthPicker(final String caption, int displayedDayOfMonth, boolean[] highlightedDays, String[] listItems, boolean someoneGotClicked){
    }

    public void showGridSelectOne(final String caption, int numberOfItems, String[] listItems, boolean someoneHasBeenSelected){
    }

    public void showGridMultiSelect(final String caption, int numberOfItems, boolean[] autoSelected, String[] listItems, boolean someoneHasBeenSelected){
    }
}
