/*
 * Draws a home-screen widget with the location, weekday, Gregorian and Hijri dates, the clock, six
 * daily times, a countdown to the next one and a rotating status line. Broadcasts and onUpdate
 * call updateWidget for each widget id. updateWidget either parses the comma-separated day record
 * cached in Options, or rebuilds it through calculateDayFromPreferences, which writes it back. The
 * static fields hold that day's data between calls. calculatePrayerIndices sets currentPrayerIndex
 * and nextPrayerIndex, and updateWidget reads them right after. onUpdate and PER_DAY_UPDATE start
 * WidgetService; onDisabled and onDeleted stop it.
 */
package com.seldatec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Widget extends AppWidgetProvider
{

  /**
   * 1000 is a sentinel for "nothing calculated yet"; real day keys are gm*31+gd-1, at most
   * 11*31+31-1=371, so they never reach it.
   */
  private static int dataDay = 1000;

  private static String longWeekDayNames[] =
    {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

  private static String hijriMonthNames[] =
    {
      "Muharram",
      "Safar",
      "Rabi Awal",
      "Rabi Thani",
      "Jumada Awal",
      "Jumada Akhir",
      "Rajab",
      "Shaban",
      "Ramadan",
      "Shawwal",
      "Thul Qedah",
      "Thul Hijjah",
    };

  private static String gregorianMonthNames[] =
    {
      "January",
      "February",
      "March",
      "April",
      "May",
      "June",
      "July",
      "August",
      "September",
      "October",
      "November",
      "December"
    };

  private static String prayerNames[] = {"Fajr","Sunrise","Duhr","Asr","Maghrib","Isha"};
  /**
   * Both id arrays run parallel to prayerNames, with index 1 being sunrise, which later checks
   * exclude from azan, iqama and pause handling.
   */
  private static int PrayerNameIds[] = {
    R.id.fajrlabel, R.id.sunriselabel, R.id.duhrlabel, R.id.asrlabel, R.id.maghriblabel, R.id.ishalabel};
  private static int PrayerTimeIds[] = {
    R.id.fajrtime, R.id.sunrisetime, R.id.duhrtime, R.id.asrtime, R.id.maghribtime, R.id.ishatime};
  /**
   * Nine entries, picked by tasbeehIndex, which always falls in 0..8.
   */
  private static String tasbeehValues[] = {
    "\u0633\u0628\u062D\u0627\u0646 \u0627\u0644\u0644\u0647 \u0648\u0628\u062D\u0645\u062F\u0647",
    "\u0633\u0628\u062D\u0627\u0646 \u0627\u0644\u0644\u0647 \u0627\u0644\u0639\u0638\u064A\u0645",
    "\u0627\u0644\u062D\u0645\u062F \u0644\u0644\u0647",
    "\u0627\u0644\u0644\u0647 \u0623\u0643\u0628\u0631",
    "\u0644\u0627 \u0625\u0644\u0647 \u0625\u0644\u0627 \u0627\u0644\u0644\u0647",
    "\u0644\u0627 \u062D\u0648\u0644 \u0648\u0644\u0627 \u0642\u0648\u0629 \u0625\u0644\u0627 \u0628\u0627\u0644\u0644\u0647",
    "\u0627\u0633\u062A\u063A\u0641\u0631 \u0627\u0644\u0644\u0647",
    "\u062A\u0628\u0627\u0631\u0643 \u0627\u0644\u0644\u0647 \u0630\u0648 \u0627\u0644\u062C\u0644\u0627\u0644 \u0648\u0627\u0644\u0627\u0643\u0631\u0627\u0645",
    "\u0627\u0644\u0644\u0647\u0645 \u0635\u0644 \u0639\u0644\u0649 \u0645\u062D\u0645\u062F \u0631\u0633\u0648\u0644 \u0627\u0644\u0644\u0647"
  };

  //Local copy of App Data
  static int currentPrayerIndex, nextPrayerIndex;
  private static String intentData = null;
  private static String Language = "en";
  private static boolean format24 = false;
  private static String Location = "Unknown";
  private static int hijriAdjustment = 0, tasbeehTime = 15;
  /**
   * Minutes since midnight for the six times, in prayerNames order.
   */
  private static int TimesInMinutes[] = {0, 0, 0, 0, 0, 0};
  private static String TimesFormatted[] = {"00:00","00:00","00:00","00:00","00:00","00:00"};
  /**
   * Iqama offsets in minutes after each time, compared against minutes elapsed since that time.
   */
  private static int IqamaTime[] = {0,0,0,0,0,0};
  static boolean pauseTasbeeh = false;

  private Intent widgetService;

  public static String PER_MINUTE_UPDATE = "com.seldatec.PER_MINUTE_UPDATE";
  public static String PER_DAY_UPDATE = "com.seldatec.PER_DAY_UPDATE";


  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    try {
      String action = intent.getAction();
      Log.d("Widget", "onReceive for " + intent.getAction());
      // Redraws every placed instance; forceRecalculate is false, so cached data is reused unless
      // the day check inside updateWidget triggers a rebuild.
      if (PER_MINUTE_UPDATE.equals(action)) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, com.seldatec.Widget.class);
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int appWidgetId : appWidgetIds) {
          updateWidget(context, appWidgetManager, appWidgetId, false);
        }
      } else if (PER_DAY_UPDATE.equals(action)) {
        Log.i("Widget", "PER_DAY_UPDATE");
        // The cast needs the application class to be MyApplication; a failure lands in the catch
        // below and only logs.
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app == null) {
          Log.w("Widget", "app is null");
        } else {
          // reset app data day so that widget will recalculate day & reload times
          app.dataDay = 1000;
          ComponentName thisAppWidget = new ComponentName(
            context.getPackageName(), getClass().getName());
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
          int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisAppWidget);
          for (int appWidgetId : appWidgetIds) {
            updateWidget(app, appWidgetManager, appWidgetId, true);
          }

          // Starting an already running service only delivers onStartCommand again, which
          // broadcasts one more per-minute update.
          widgetService = new Intent(context, WidgetService.class);
          context.startService(widgetService);
        }
      } else if (!action.equals(Intent.ACTION_TIMEZONE_CHANGED) && action.equals(Intent.ACTION_TIME_CHANGED)) {
      }
    } catch (Exception e) {
      // Could not complete update.
      Log.w("Widget", "Could not complete update. Will schedule another.");
    }
  }

  @Override
  public void onDisabled(Context context){
    // respond to the event that the last instance of Prayers Widget is deleted
    super.onDisabled(context);

    Log.i("Widget","Last Widget deleted. Turning off Clock Tick.");

    // Turn Off Per Minute Service
    widgetService = new Intent(context, WidgetService.class);
    context.stopService(widgetService);

  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Force us to Turn Off Per Minute Updates if user swipped the last widget from screen to delete
    super.onDeleted(context, appWidgetIds);

    // Turn off Per Minute updates once no instance is left
    ComponentName thisAppWidget = new ComponentName(context, com.seldatec.Widget.class);
    // Stops the ticking service only once no instance of this provider remains.
    if (AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget).length == 0) {
      widgetService =  new Intent(context, WidgetService.class);
      context.stopService(widgetService);
    }
  }

  @Override
  public void onEnabled(Context context){
    super.onEnabled(context);
    Log.i("Widget","First instance created");
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                       int[] appWidgetIds)
  {

    Log.d("Widget", "onUpdate");
    for (int appWidgetId : appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId, false);
    }

    // Start the service that updates the widget every minute
    widgetService =  new Intent(context, WidgetService.class);
    // Keeps the per-minute tick running; repeated starts reuse one service.
    context.startService(widgetService);
  }

  /**
   * Returns 1 when the views were pushed and 0 when any step threw.
   */
  public static int updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean forceRecalculate) {

    boolean status = true;
    try {

      Calendar now = new GregorianCalendar();
      int gy = now.get(Calendar.YEAR);
      int gm = now.get(Calendar.MONTH);
      int gd = now.get(Calendar.DAY_OF_MONTH);
      // Same key formula as dataDay, e.g. 5 March gives 2*31+5-1=66, so it can be compared
      // directly with the stored day.
      int dd = gm*31+gd-1;
      int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

      // Load present data
      Options options = new Options(context);

      // If we forced a recalculate for new day, or if we haven't calculated anything yet
      // then recalculate data from preferences.
      // otherwise just format last computed time for widget display
      if (forceRecalculate) {
        calculateDayFromPreferences(options, gy, gm, gd);
      }
      else {
        // Record fields are format24, Location, hijriAdjustment, tasbeehTime and dataDay, then a
        // (minutes, formatted, iqama) triplet per time, 23 in all; a record with fewer than 12
        // fields is ignored.
        String WidgetData = options.WidgetData();
        if (!WidgetData.isEmpty()) {
          String data[] = WidgetData.split(",");
          if (data.length >= 12) {
            format24 = data[0].equals("1");
            Location = data[1];
            hijriAdjustment = Integer.parseInt(data[2], 10);
            tasbeehTime = Integer.parseInt(data[3], 10);
            dataDay = Integer.parseInt(data[4], 10);
            for (int i = 0; i < 6; ++i) {
              TimesInMinutes[i] = Integer.parseInt(data[i * 3 + 5], 10);
              TimesFormatted[i] = data[i * 3 + 6];
              IqamaTime[i] = Integer.parseInt(data[i * 3 + 7], 10);
            }
          }
        }
        // Still 1000 here means no usable record was found and nothing has been computed in this
        // process.
        if (dataDay == 1000) {
          // we haven't calculated anything yet
          calculateDayFromPreferences(options, gy, gm, gd);
        }
      }

      // If haven't updated in a while (probably power down), then recalculate day
      if (dd != dataDay
          && ((TimesInMinutes[5] < TimesInMinutes[0] && minutes > TimesInMinutes[5] + 101)
              || (TimesInMinutes[5] >= TimesInMinutes[0] && minutes + 24*60 > TimesInMinutes[5] + 101))
          ) {
        calculateDayFromPreferences(options, gy, gm, gd);
      }

      // Get the layout for the App Widget and attach an on-click listener
      // to the button
      RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget1);

      updateViews.setTextColor(R.id.nextprayer, Color.rgb(255, 255, 255));
      // DAY_OF_WEEK runs 1..7 starting with Sunday, hence the -1.
      updateViews.setTextViewText(
        R.id.location,
        Location + ", " + longWeekDayNames[now.get(Calendar.DAY_OF_WEEK) - 1]
      );

      // write date lines
      int[] result = Hijri.GregorianToHijri(gy, gm + 1, gd, hijriAdjustment);
      updateViews.setTextViewText(
        R.id.gregorian,
        gregorianMonthNames[gm] + " " + gd
      );
      updateViews.setTextViewText(
        R.id.hijri,
        hijriMonthNames[result[1]-1] + " " + result[2]
      );

      // write current time
      updateViews.setTextViewText(R.id.clock, formatTime(minutes, false));
      if (format24) {
        updateViews.setTextViewText(R.id.clock_ampm, "");
      } else if (minutes < 12*60) {
        updateViews.setTextViewText(R.id.clock_ampm, "am");
      } else {
        updateViews.setTextViewText(R.id.clock_ampm, "pm");
      }

      // Find which prayers are the current / next prayers
      calculatePrayerIndices(minutes);

      // Sunrise has no iqama, so its offset is forced to zero.
      int iqama = currentPrayerIndex == 1 ? 0 : IqamaTime[currentPrayerIndex];
      // Wraps across midnight: at 23:00 (1380) with Fajr at 300, 300-1380=-1080 becomes 360.
      int rmin = TimesInMinutes[nextPrayerIndex] - minutes;
      if (rmin < 0) {
        rmin += 1440;
      }
      // rmin stays within 0..1439, so 360 splits into rh=6 and rm=0.
      int rh = (int) (Math.floor(rmin / 60) % 24);
      int rm = (int) Math.ceil((rmin - rh * 60) % 60);

      // Minutes since the current time began, wrapped the same way as rmin.
      int emin = minutes - TimesInMinutes[currentPrayerIndex];
      if (emin < 0) {
        emin += 1440;
      }

      for (int i = 0; i < 6; ++i) {
        updateViews.setTextViewText(PrayerNameIds[i], prayerNames[i]);
        updateViews.setTextViewText(PrayerTimeIds[i], TimesFormatted[i]);
        updateViews.setTextColor(PrayerTimeIds[i], Color.rgb(255, 255, 255));
      }

      // Under an hour only minutes are shown, and the text turns green at 45 minutes or less.
      if (rh > 0) {
        updateViews.setTextViewText(
          R.id.nextprayer,
          rh + " h " + rm + " m to " + prayerNames[nextPrayerIndex]);
      } else {
        updateViews.setTextViewText(
          R.id.nextprayer,
          rm + " m to " + prayerNames[nextPrayerIndex]);
        if (rm <= 45) {
          updateViews.setTextColor(R.id.nextprayer, Color.rgb(0, 255, 0));
        }
      }

      // All six times were just reset to white, so only the next one ends up green.
      updateViews.setTextColor(PrayerTimeIds[nextPrayerIndex], Color.rgb(0, 255, 0));

      // Checked in priority order. The azan fires when the clock equals the next time, since
      // calculatePrayerIndices treats an equal minute as next. With Duhr at 720 and iqama offset
      // 15, at 725 emin is 5, giving "10 min to Duhr Iqama".
      if (rmin == 0 && nextPrayerIndex != 1) {
        updateViews.setTextViewText(
          R.id.statusbar,
          prayerNames[nextPrayerIndex] + " Azan!");
      } else if (iqama != 0 && emin < iqama && currentPrayerIndex != 1) {
        updateViews.setTextViewText(
          R.id.statusbar,
          iqama - emin + " min to " + prayerNames[currentPrayerIndex] + " Iqama");
      } else if (emin <= 59) {
        updateViews.setTextViewText(
          R.id.statusbar,
          emin + " min since " + prayerNames[currentPrayerIndex]);
      } else {
        updateViews.setTextViewText(R.id.statusbar, "Prayers Gadget");
      }

      // don't play dhikrs if it's sunrise or if a prayer is soon or if it's too close to iqama
      if (nextPrayerIndex != 1 && rmin <= 3) {
        pauseTasbeeh = true;
      } else if (currentPrayerIndex != 1 && (emin <= 10 || Math.abs(emin - iqama) <= 4)) {
        pauseTasbeeh = true;
      } else {
        pauseTasbeeh = false;
      }

      // A zero tasbeehTime disables this and avoids dividing by zero. The phrase replaces the
      // status line for two minutes each cycle. With tasbeehTime 15 at 10:30 (630), 630%15=0 and
      // 630%135=90, and 90/15 picks entry 6.
      if (!pauseTasbeeh && tasbeehTime != 0) {
        int tasbeehDue = minutes % tasbeehTime;
        int tasbeehIndex = (int) Math.floor((minutes % (tasbeehTime * 9)) / tasbeehTime);
        if (tasbeehDue == 0 || tasbeehDue == 1) {
          updateViews.setTextViewText(R.id.statusbar, tasbeehValues[tasbeehIndex]);
        }
      }

      // point button click to main activity - opens main window
      Intent intent = new Intent(context, com.seldatec.MyActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      // Tapping anywhere on the widget layout opens MyActivity.
      updateViews.setOnClickPendingIntent(R.id.widgetlayout, pendingIntent);

      // Tell the AppWidgetManager to perform an update on the current app widget
      appWidgetManager.updateAppWidget(appWidgetId, updateViews);

    } catch (Exception e) {
      status = false;
      Log.w("Widget","Widget: failed in updateAppWidget!");
    }

    return status ? 1 : 0;
  }

  /**
   * Reloads settings, computes the day's times and iqama offsets, and persists them as the record
   * that updateWidget parses. It returns false on any exception, and fields assigned before the
   * failure keep their new values.
   */
  public static boolean calculateDayFromPreferences(Options options, int gy, int gm, int gd) {
    boolean status = true;
    // Load new day data
    try {
      Language = options.Language();
      // format24 must be set before the formatTime calls below, because formatTime reads it.
      format24 = options.Use24Hrs();
      hijriAdjustment = options.HijriAdjustment();
      tasbeehTime = options.TasbeehTime();

      Location = options.SelectedLoc();
      // Location is cut at its first comma, so the comma-split record stays aligned: "Cairo,
      // Egypt" becomes "Cairo". Otherwise it is cut at a dash and trimmed, so "Cairo - Egypt" also
      // becomes "Cairo".
      if (Location.contains(",")) {
        String split[] = Location.split(",");
        if (split.length >= 1) {
          Location = split[0];
        }
      } else if (Location.contains("-")) {
        String split[] = Location.split("-");
        if (split.length >= 1) {
          Location = split[0].trim();
        }
      }

      PrayerTimes PT = new PrayerTimes();
      PT.initFromSettings(options);

      // Replaces the array rather than filling it, and later code indexes it 0..5.
      TimesInMinutes = PT.getPrayerTimes(options, gy, gm, gd, gd);
      for (int i = 0; i < 6; ++i) {
        TimesFormatted[i] = formatTime(TimesInMinutes[i], false);
      }

      IqamaTime = options.relativeIqamaTimes(gm, gd, TimesInMinutes);

      // Same key formula as dd in updateWidget, which compares the two.
      dataDay = gm * 31 + gd - 1;

      // The field order must match the parsing indices in updateWidget, i.e. data[i*3+5..7] for
      // triplet i.
      String data = "" + (format24 ? "1" : "0")
        + "," + Location
        + "," + hijriAdjustment
        + "," + tasbeehTime
        + "," + dataDay;
      for (int i = 0; i < 6; ++i) {
        data += "," + TimesInMinutes[i]
          + "," + TimesFormatted[i]
          + "," + IqamaTime[i];
      }

      options.setWidgetData(data);
    } catch (Exception e) {
      status = false;
    }
    return status;
  }

  /**
   * Sets currentPrayerIndex and nextPrayerIndex from the clock in minutes. The day starts at the
   * first time after midnight: Maghrib if it wraps (order runs 4..3), else Isha if it wraps
   * (5..4), else Fajr (0..5).
   */
  public static void calculatePrayerIndices(int minutes) {

    int EarlyPrayer, LatePrayer;

    // pick the first and last prayer of the day, taking into account
    // prayer times that wrap past midnight
    if (TimesInMinutes[4] < TimesInMinutes[0]) {
      EarlyPrayer = 4;
      LatePrayer = 3;
    } else if (TimesInMinutes[5] < TimesInMinutes[0]) {
      EarlyPrayer = 5;
      LatePrayer = 4;
    } else {
      EarlyPrayer = 0;
      LatePrayer = 5;
    }

    // before the late prayer: search forward from the early prayer for the next one;
    // after it: the late prayer is current and the early prayer is next
    if (minutes <= TimesInMinutes[LatePrayer]) {
      int i = EarlyPrayer;
      do {
        if (minutes <= TimesInMinutes[i]) {
          currentPrayerIndex = (i - 1) >= 0 ? (i - 1) : 5;
          nextPrayerIndex = i;
          return;
        }
        i = (i + 1) % 6;
      } while (i != EarlyPrayer);
      return;
    }

    // Past the last time of the day, the late time is current and the earliest one is next, e.g.
    // at 1300 Isha is current and Fajr is next.
    currentPrayerIndex = LatePrayer;
    nextPrayerIndex = EarlyPrayer;
  }

  /**
   * Turns minutes since midnight into h:mm; %24 folds values of a day or more, and the 12-hour
   * style follows the static format24.
   */
  public static String formatTime(int minutes, boolean addampm) {
    int hh = (int) (Math.floor(minutes / 60) % 24);
    int mm = (int) Math.ceil((minutes - hh * 60) % 60);

    String minString;
    String ampmString;

    // Only minutes are zero-padded; hours are not.
    if ( mm <= 9) {
      minString = "0" + mm;
    } else {
      minString = "" + mm;
    }

    if (format24) {
      ampmString = "";
    } else {

      if (hh < 12) {
        ampmString = " am";
      } else {
        ampmString = " pm";
      }

      // Maps 0 to 12 and 13 to 1, so 780 gives "1:00" and, with addampm, "1:00 pm".
      hh = (hh + 12 - 1) % 12 + 1;
    }

    if (addampm) {
      return hh + ":" + minString + ampmString;
    } else {
      return hh + ":" + minString;
    }
  }


}
