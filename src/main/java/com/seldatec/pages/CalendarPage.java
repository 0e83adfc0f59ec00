/*
 * Renders a month grid into calendarPlate, in Hijri or Gregorian, with the other calendar's day
 * number under each day, and sets the control panel's previous/next month navigation. build()
 * starts from today's date in the format stored in options. build(year, month, day, isHijri,
 * forced) skips the work when the same date key, calendar type and language were already rendered,
 * unless forced. Each render saves the displayed format to options, and clicking the footer's
 * minor month switches to the other calendar. The last navigation labels and callbacks are kept so
 * that setVisible can restore them when nothing is rebuilt.
 */
package com.seldatec.pages;

import com.seldatec.Clock;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarPage extends Page {
  public CalendarPage(MyActivity act, MyApplication app, Options options) {
    super(act, app, options);
  }

  private String labelsLanguage = "";
  /**
   * Key of the last rendered date; -1 means nothing has been rendered, and invalidate sets it back
   * to -1.
   */
  private int dayOfMillennia = -1;
  private boolean isHijriCalendar = false;

  /**
   * Last labels and callbacks passed to displayNavigation, reused by setVisible.
   */
  private String previousMonthNav = "";
  private String currentMonthNav = "";
  private String nexMonthNav = "";
  private MyActivity.JavaScriptCallback previousMonthCallback = null;
  private MyActivity.JavaScriptCallback nexMonthCallback = null;

  public void setVisible(boolean visible)
  {
    // build returns false both when the grid is unchanged and when the web view has not loaded; in
    // either case the stored navigation is shown again.
    if (visible && // calendar page
        !build()) { // already built
      // The callbacks stay null until the first full render, so nothing is restored before then.
      if (previousMonthCallback != null && nexMonthCallback != null) { // restore nav callbacks
        activity.controlPanel.displayNavigation(previousMonthNav, previousMonthCallback
            , currentMonthNav, null, nexMonthNav, nexMonthCallback, "", null);
      }
    }
    setVisible("calendarPage", visible);
  }

  public void invalidate() {
    // A key built from a non-negative year and month and a day of at least 1 is never -1, so the
    // next build renders.
    dayOfMillennia = -1;
  }

  private boolean build()
  {
    Calendar calendar = new GregorianCalendar();
    if (options.CalendarFormat().equals("Hijri")) {
      // The calculation method is set statically before converting today's date.
      Hijri.setCalculationMethod(options.HijriCalendarMethod());
      Hijri.Date hd = Hijri.GregorianToHijri(calendar.get(Calendar.YEAR)
          , calendar.get(Calendar.MONTH)
          , calendar.get(Calendar.DATE)
          , options.AdjustHijri());

      // forced is false, so showing the page again with the same date, calendar type and language
      // reuses the grid.
      return build(hd.year, hd.month, hd.day, true, false);
    }

    return build(calendar.get(Calendar.YEAR)
        , calendar.get(Calendar.MONTH)
        , calendar.get(Calendar.DATE)
        , false
        , false);
  }

  public boolean build(final int year, final int month, final int day
      , final boolean isHijri, boolean forced)
  {
    if (!activity.webViewFinishedLoading)
      return false;

    // Each month takes 31 slots and each year 372. For example, year 1, month 2, day 3 gives 372 +
    // 62 + 3 = 437. Hijri and Gregorian keys can match, which is why isHijriCalendar is compared
    // too.
    int currentDayOfMillennia = (year * 12 * 31) + (month * 31) + day; // identifies the displayed date
    if (dayOfMillennia == currentDayOfMillennia && this.isHijriCalendar == isHijri
        && labelsLanguage.equals(app.languageAbbr) && !forced)
      return false; // already built

    final int startOfWeek = options.WeekStartDay(); /* first day of the week (1-based) */
    final int daysPerWeek = 7;
    StringBuilder content = new StringBuilder();
    /*
      column headers
    */
    int dayOfThisWeekIdx;
    content.append("<div class=calendarHeader>");
    for (int i = 0; i < daysPerWeek; ++i) {
      // Example: with startOfWeek 2, column 0 takes name index 1, and column 6 wraps to (6 + 1) %
      // 7 = 0.
      dayOfThisWeekIdx = (i + startOfWeek - 1) % daysPerWeek;
      content.append("<span>")
          .append(app.shortestWeekdayNames[dayOfThisWeekIdx])
          .append("</span>");
    }
    content.append("</div>");

    Hijri.setCalculationMethod(options.HijriCalendarMethod());
    final int adjustHijri = options.AdjustHijri();
    Calendar cal = new GregorianCalendar();
    // startDate is the Gregorian date of Hijri day 1. Its month is 0-based, as GregorianCalendar
    // uses it.
    if (isHijri) { // display month in Hijri, and divide at Gregorian months
      Hijri.Date startDate = Hijri.HijriToGregorian(year, month, 1, adjustHijri);
      // The Gregorian month after startDate, with December (11) wrapping to 0 of the next year. It
      // is used for the second month length and the footer.
      int nextMonth = startDate.month + 1;
      int nextYear = startDate.year;
      if (nextMonth > 11) {
        nextMonth = 0;
        nextYear += 1;
      }
      // DAY_OF_WEEK counts from 1 for Sunday, so this gives the column of day 1. Example: a Sunday
      // with startOfWeek 2 gives 1 - 1 - 1 = -1, which becomes 6.
      int startIdx = (new GregorianCalendar(startDate.year, startDate.month, startDate.day, 0, 0, 0)).get(Calendar.DAY_OF_WEEK) - 1 - (startOfWeek - 1);
      if (startIdx < 0)
        startIdx += daysPerWeek;
      // A month starting in column 0 is pushed to 7, so the grid always opens with at least one
      // blank cell and, in that case, a whole blank row.
      if (startIdx == 0)
        startIdx = daysPerWeek;
      int hijriMonthLength = Hijri.hijriMonthLength(year, month);
      int gregorianCurrentMonthLength = Hijri.gregorianMonthLength(startDate.year, startDate.month);
      int gregorianNextMonthLength = Hijri.gregorianMonthLength(nextYear, nextMonth);
      // Today is converted to Hijri so that its cell is highlighted only in the matching Hijri
      // year and month.
      Hijri.Date today = Hijri.GregorianToHijri(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), adjustHijri);
      int thisDay; // today's day
      if (today.month == month && today.year == year)
        thisDay = today.day;
      else
        thisDay = -1;
      int i, j, k;
      /*
        fill prior-month empty gap in 1st row
      */
      for (i = 0; i < startIdx; ++i)
        buildEmptyCalendarCell(content, i);

      /*
        fill this month, chunk if needed
      */
      k = startDate.day; // gregorian day on which the Hijri month starts
      // True when the 0-based Gregorian month is odd; it picks the minord_e or minord_o style for
      // the minor day.
      boolean evenMonth = (startDate.month % 2) != 0;
      // i is the Hijri day and k the Gregorian day. When k reaches the current month's length it
      // restarts at 1, parity flips and the next month's length takes over. Example: startDate.day
      // 28 in a 30-day month gives k = 28, 29, 30, then 1 for day 4.
      for (i = 1; i <= hijriMonthLength; ++i) { // compute full month days
        j = i + startIdx - 1; // 0-indexed column position for this day of week
        buildCalendarCell(content, j, i, k, evenMonth, i == thisDay);

        if (k >= gregorianCurrentMonthLength) { // shift gregorian month length and minor (smaller day)
          k = 0;
          evenMonth = !evenMonth;
          gregorianCurrentMonthLength = gregorianNextMonthLength;
        }
        ++k;
      }

      /*
        fill remaining empty cells
      */
      i = startIdx + hijriMonthLength; // current offset
      // Blank cells pad the grid up to index 41, that is 42 cells or six rows of seven.
      for (int l = 41; i <= l; ++i)
        buildEmptyCalendarCell(content, i);

      // The default label is the two-digit 1-based month followed by " - "; a non-zero
      // HijriMonthNames option replaces it with the month's name.
      String majorMonthLabel = Clock.twoDigitsFormat(month + 1) + " - ";
      if (options.HijriMonthNames() != 0) {
        majorMonthLabel = app.hijriMonthNames[month];
      }
      // Parity is reset because the loop may have flipped it. The first minor label gets #c0b563
      // when evenMonth is true, and the second label gets the other colour.
      evenMonth = startDate.month % 2 != 0;
      String majorMinorMonthLabel = Clock.twoDigitsFormat(startDate.month + 1);
      String minorMinorMonthLabel = Clock.twoDigitsFormat(nextMonth + 1) + " - ";
      if (options.GregorianMonthNames() != 0) {
        majorMinorMonthLabel = app.gregorianMonthNames[startDate.month];
        minorMinorMonthLabel = app.gregorianMonthNames[nextMonth];
      }

      content.append("<div class=calendarFooter>"
          + "<div id=majorMonth>"
          + majorMonthLabel
          + " "
          + year
          + "</div>"
          + "<div id=minorMonth>"
          + "<font color=" + (evenMonth ? "#c0b563" : "#e18b56") + ">"
          + majorMinorMonthLabel
          + "</font>"
          + " / "
          + "<font color=" + (evenMonth ? "#e18b56" : "#c0b563") + ">"
          + minorMinorMonthLabel
          + " "
          + nextYear
          + "</font>"
          + "</div>"
          + "</div>");
      set("calendarPlate.innerHTML", content.toString());
      // Rebuilds, forced, as Gregorian at the month where this Hijri month starts.
      bindClick("minorMonth", 0, 0, 0.0,
          (posX, posY, value) -> build(startDate.year, startDate.month, 1, false, true)); // switch from Hijri to Gregorian
      // Saving the format after each render makes build() open in the calendar last displayed.
      options.setCalendarFormat("Hijri");
      options.saveToXMLFileAsync();
    } else { // display month in Gregorian, and divide at Hijri months
      // startDate is the Hijri date of Gregorian day 1; k starts there and restarts at Hijri month
      // lengths.
      Hijri.Date startDate = Hijri.GregorianToHijri(year, month, 1, adjustHijri);
      int nextMonth = startDate.month + 1;
      int nextYear = startDate.year;
      if (nextMonth > 11) {
        nextMonth = 0;
        nextYear += 1;
      }
      // Same column rule as in the Hijri branch, applied to Gregorian day 1.
      int startIdx = (new GregorianCalendar(year, month, 1, 0, 0, 0)).get(Calendar.DAY_OF_WEEK) - 1 - (startOfWeek - 1);
      if (startIdx < 0)
        startIdx += daysPerWeek;
      if (startIdx == 0)
        startIdx = daysPerWeek;
      int gregorianMonthLength = Hijri.gregorianMonthLength(year, month);
      int hijriCurrentMonthLength = Hijri.hijriMonthLength(startDate.year, startDate.month);
      int hijriNextMonthLength = Hijri.hijriMonthLength(nextYear, nextMonth);
      int thisDay; // today's day
      // Calendar.MONTH is 0-based, like month, so the two compare directly.
      if (cal.get(Calendar.MONTH) == month && cal.get(Calendar.YEAR) == year)
        thisDay = cal.get(Calendar.DATE);
      else
        thisDay = -1;
      int i, j, k;
      /*
        fill prior-month empty gap in 1st row
      */
      for (i = 0; i < startIdx; ++i)
        buildEmptyCalendarCell(content, i);

      /*
        fill this month, chunk if needed
      */
      k = startDate.day; // hijri day on which the Gregorian month starts
      boolean evenMonth = (startDate.month % 2) != 0;
      for (i = 1; i <= gregorianMonthLength; ++i) { // compute full month days
        j = i + startIdx - 1; // 0-indexed column position for this day of week
        buildCalendarCell(content, j, i, k, evenMonth, i == thisDay);

        // As in the Hijri branch, only one rollover into the next Hijri month is handled.
        if (k >= hijriCurrentMonthLength) { // shift hijri month length and minor (smaller day)
          k = 0;
          evenMonth = !evenMonth;
          hijriCurrentMonthLength = hijriNextMonthLength;
        }
        ++k;
      }

      /*
        fill remaining empty cells
      */
      i = startIdx + gregorianMonthLength; // current offset
      for (int l = 41; i <= l; ++i)
        buildEmptyCalendarCell(content, i);

      String majorMonthLabel = Clock.twoDigitsFormat(month + 1) + " - ";
      if (options.GregorianMonthNames() != 0) {
        majorMonthLabel = app.gregorianMonthNames[month];
      }
      evenMonth = startDate.month % 2 != 0;
      String majorMinorMonthLabel = Clock.twoDigitsFormat(startDate.month + 1);
      String minorMinorMonthLabel = Clock.twoDigitsFormat(nextMonth + 1) + " - ";
      if (options.HijriMonthNames() != 0) {
        majorMinorMonthLabel = app.hijriMonthNames[startDate.month];
        minorMinorMonthLabel = app.hijriMonthNames[nextMonth];
      }

      content.append("<div class=calendarFooter>"
          + "<div id=majorMonth>"
          + majorMonthLabel
          + " "
          + year
          + "</div>"
          + "<div id=minorMonth>"
          + "<font color=" + (evenMonth ? "#c0b563" : "#e18b56") + ">"
          + majorMinorMonthLabel
          + "</font>"
          + " / "
          + "<font color=" + (evenMonth ? "#e18b56" : "#c0b563") + ">"
          + minorMinorMonthLabel
          + " "
          + nextYear
          + "</font>"
          + "</div>"
          + "</div>");
      set("calendarPlate.innerHTML", content.toString());
      // Rebuilds, forced, as Hijri at the Hijri month in which this Gregorian month starts.
      bindClick("minorMonth", 0, 0, 0.0,
          (posX, posY, value) -> build(startDate.year, startDate.month, 1, true, true)); // switch from Gregorian to Hijri
      options.setCalendarFormat("Gregorian");
      options.saveToXMLFileAsync();
    }

    int previousYear, previousMonth, nextYear, nextMonth;
    // Steps within the calendar being displayed, with 0 (JANUARY) and 11 (DECEMBER) as the bounds
    // in both calendars; January steps back to December of the previous year.
    if (month > Calendar.JANUARY) {
      previousYear = year;
      previousMonth = month - 1;
    } else {
      previousYear = year - 1;
      previousMonth = Calendar.DECEMBER;
    }
    if (month < Calendar.DECEMBER) {
      nextYear = year;
      nextMonth = month + 1;
    } else {
      nextYear = year + 1;
      nextMonth = Calendar.JANUARY;
    }
    previousMonthNav = "<<";
    currentMonthNav = "&nbsp;&nbsp;" + Clock.twoDigitsFormat(month + 1) + " / " + year + "&nbsp;&nbsp;";
    nexMonthNav = ">>";
    // The callbacks capture isHijri and pass forced as true, so navigating always renders again.
    previousMonthCallback = (posX, posY, value) -> build(previousYear, previousMonth, 1, isHijri, true);
    nexMonthCallback = (posX, posY, value) -> build(nextYear, nextMonth, 1, isHijri, true);
    activity.controlPanel.displayNavigation(previousMonthNav, previousMonthCallback
        , currentMonthNav, null, nexMonthNav, nexMonthCallback, "", null);

    // The cache key is updated only after a complete render.
    dayOfMillennia = currentDayOfMillennia;
    this.isHijriCalendar = isHijri;
    labelsLanguage = app.languageAbbr;

    return true;
  }

  /**
   * j is the 0-based grid index: column 0 opens a row and column 6 closes it. i is the main day
   * and k the minor day, and today's cell uses the ccday class.
   */
  private void buildCalendarCell(StringBuilder content, int j, int i, int k, boolean evenMonth, boolean isToday) {
    if (j % 7 == 0)
      content.append("<div class=calendarRow>");
    if (isToday)
      content.append("<div class=ccday>");
    else
      content.append("<div class=cday>");
    if (evenMonth) {
      content.append("<span class=majord>")
          .append(i)
          .append("</span>")
          .append("<span class=minord_e>")
          .append(k)
          .append("</span>");
    } else {
      content.append("<span class=majord>")
          .append(i)
          .append("</span>")
          .append("<span class=minord_o>")
          .append(k)
          .append("</span>");
    }

    content.append("</div>");
    if (j % 7 == 6)
      content.append("</div>");
  }

  /**
   * Uses the same row-opening and row-closing rule as buildCalendarCell, so blank and filled cells
   * can share a row.
   */
  private void buildEmptyCalendarCell(StringBuilder content, int i) {
    if (i % 7 == 0)
      content.append("<div class=calendarRow>");
    content.append("<div class=cday>"
        + "<span class=majord>&nbsp;</span>"
        + "<span class=minord_e>&nbsp;</span>"
        + "</div>");
    if (i % 7 == 6)
      content.append("</div>");
  }
}
