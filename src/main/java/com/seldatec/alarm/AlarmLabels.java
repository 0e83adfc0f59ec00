/*
 * Holds the labels shown by alarm screens, with English defaults, and moves them through one
 * option value joined by semicolons. storeFrom builds that value from the application's current
 * language strings and saves it asynchronously. loadFrom, called on an instance, splits the value
 * back into the fields by position. Both methods must list the fields in the same order, because
 * nothing but position ties each piece to its field.
 */
package com.seldatec.alarm;

import com.seldatec.MyApplication;
import com.seldatec.Options;

public final class AlarmLabels
{
  /**
   * No label may contain this character, or split yields extra pieces and every later field shifts
   * by one.
   */
  private static final String SEP = ";";

  public String [] weekdayNames = { "Sun","Mon","Tue","Wed","Thu","Fri","Sat" };
  public String [] periodNames = {
    "Fajr","Sunrise","Dhuha","Duhr","Asr","Maghrib","Isha","Third of night",
    "Midnight","Night last third"
  };
  public String alarmStr = "Alarm", duaaStr = "Duaa", duaaTimeStr="000 is approaching";
  public String prayerAzanStr="000 azan", prayerIqamaStr="000 iqama";
  public String suhoorStr = "Suhoor", silentStr = "Silent", silentOffStr = "Silent Off";
  public String amStr="AM", pmStr="PM", dayStr="day", hrStr="hr", minStr="min", toStr="to";
  public String upcomingStr="Upcoming", thenStr="then", snoozeStr="Snooze", closeStr="Close";
  public String swipeStr="Swipe in proper direction";
  public String appStr="Prayers Gadget";
  
  public void loadFrom(Options options)
  {
    String str = options.AlarmLabels();
    // An empty option keeps the defaults.
    if (!str.isEmpty())
    {
      String[] strs = str.split(SEP);
      // 37 pieces is the layout storeFrom writes: 7 weekdays, 10 periods, then 20 single labels
      // ending with appStr. Any pieces past the 37th are ignored.
      if (strs.length >= 37)
      {
        int index=0;
        for (int i=0; i<7; i++) weekdayNames[i] = strs[index++];
        for (int i=0; i<10; i++) periodNames[i] = strs[index++];
        alarmStr = strs[index++]; duaaStr = strs[index++]; duaaTimeStr = strs[index++];
        prayerAzanStr = strs[index++]; prayerIqamaStr = strs[index++];
        suhoorStr = strs[index++]; silentStr = strs[index++]; silentOffStr = strs[index++];
        amStr = strs[index++]; pmStr = strs[index++]; dayStr = strs[index++]; hrStr = strs[index++];
        minStr = strs[index++]; toStr = strs[index++]; upcomingStr = strs[index++]; thenStr = strs[index++];
        snoozeStr = strs[index++]; closeStr = strs[index++]; swipeStr = strs[index++]; appStr = strs[index++];
      }
      else if (strs.length >= 35)
      {
        // 35 or 36 pieces are read as a layout without suhoorStr and dayStr, which keep their
        // current values. With fewer than 35 pieces, every field is left unchanged.
        int index=0;
        for (int i=0; i<7; i++) weekdayNames[i] = strs[index++];
        for (int i=0; i<10; i++) periodNames[i] = strs[index++];
        alarmStr = strs[index++]; duaaStr = strs[index++]; duaaTimeStr = strs[index++];
        prayerAzanStr = strs[index++]; prayerIqamaStr = strs[index++];
        silentStr = strs[index++]; silentOffStr = strs[index++];
        amStr = strs[index++]; pmStr = strs[index++]; hrStr = strs[index++];
        minStr = strs[index++]; toStr = strs[index++]; upcomingStr = strs[index++]; thenStr = strs[index++];
        snoozeStr = strs[index++]; closeStr = strs[index++]; swipeStr = strs[index++]; appStr = strs[index++];
      }
    }
  }
  
  public static void storeFrom(MyApplication app)
  {
    StringBuilder str = new StringBuilder(1000);
    for (int i=0; i<7; i++)
    {
      // Arabic stores the long weekday names; all other languages store the short ones.
      if (app.languageAbbr.equals("ar"))
        str.append(app.longWeekdayNames[i]);
      else
        str.append(app.shortWeekdayNames[i]);
      str.append(SEP);
    }
    for (int i=0; i<10; i++)
    {
      str.append(app.periodNames[i]);
      str.append(SEP);
    }
    str.append(app.get("alarmStr")).append(SEP);
    str.append(app.get("duaaStr")).append(SEP);
    str.append(app.get("duaaTimeStr")).append(SEP);
    str.append(app.get("prayerAzanStr")).append(SEP);
    str.append(app.get("prayerIqamaStr")).append(SEP);
    str.append(app.get("suhoorStr")).append(SEP);
    str.append(app.get("muteOptions0")).append(SEP);
    // The silent-off label is the mute label, a space and the off word, the same form as the
    // default "Silent Off".
    str.append(app.get("muteOptions0")).append(" ").append(app.get("offStr")).append(SEP);
    str.append(app.amStr).append(SEP);
    str.append(app.pmStr).append(SEP);
    str.append(app.get("dayStr")).append(SEP);
    str.append(app.hrStr).append(SEP);
    str.append(app.minStr).append(SEP);
    str.append(app.toStr).append(SEP);
    str.append(app.get("upcomingStr")).append(SEP);
    str.append(app.get("thenStr")).append(SEP);
    str.append(app.get("snoozeStr")).append(SEP);
    str.append(app.get("closeStr")).append(SEP);
    str.append(app.get("swipeStr")).append(SEP);
    // The last piece has no trailing separator, which gives exactly 37 pieces.
    str.append(app.appStr);

    Options options = Options.getInstance();
    options.setAlarmLabels(str.toString());
    // The save runs asynchronously; loadFrom later reads the value back through
    // Options.AlarmLabels().
    options.saveToXMLFileAsync();
  }
}
