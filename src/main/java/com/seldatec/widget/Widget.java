/*
 * Drives a set of home-screen prayer-time widgets. Every broadcast or update callback ends in
 * updateWidget, which builds the RemoteViews for one widget from static fields holding three days
 * of prayer minutes, iqama offsets and localized labels. Those statics are filled by parsing two
 * ';'-separated strings cached in Options, or by calculateDayFromPreferences when the cache is
 * empty, inconsistent or from another date; that method also rewrites both strings. One
 * AlarmManager alarm, keyed by MINUTE_TICK_ID, delivers PER_MINUTE_UPDATE at the next aligned
 * boundary, and each handled tick schedules the next. Options must be initialized before
 * updateWidget runs, and forceUpdateAll relays app events to the widget classes that have widgets
 * placed.
 */
package com.seldatec.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.seldatec.Clock;
import com.seldatec.MaintenanceService;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.R;
import com.seldatec.lunar.Hijri;

import java.util.GregorianCalendar;

/**
 * The static state below is shared by every instance and every widget id, so one calculation
 * serves all placed widgets of all layouts.
 */
public class Widget extends AppWidgetProvider
{
    private static final String TAG = "PG::Widget";
    private static final boolean DEBUG = false;

    /**
     * English defaults, used until the labels cache or a locale load replaces them; prayerAzanStr
     * holds the placeholder "000", which updateWidget replaces with the current prayer's name.
     */
    private static String appStr = "Prayers Gadget",
                          hrStr = "hr",
                          minStr = "min",
                          toStr = "to",
                          sinceStr = "since",
                          commaStr = ",",
                          prayerAzanStr = "000 azan",
                          iqamaStr = "Iqama",
                          amStr = "am",
                          pmStr = "pm",
                          weekdayName = "Monday",
                          hijriMonthName = "Muharram",
                          gregorianMonthName = "January";

    /**
     * Indexed by prayer column: 0 Fajr, 1 Sunrise, 2 an unused midnight slot, 3 Duhr, 4 Asr, 5
     * Maghrib, 6 Isha. fillPrayer pairs the same index with the view-id arrays and the columns of
     * timesInMinutes. The array reference is final but its elements are overwritten with localized
     * names.
     */
    private static final String prayerNames[] = { "Fajr", "Sunrise", "", "Duhr", "Asr", "Maghrib", "Isha" };

    /**
     * Label view ids aligned with prayerNames; index 2 holds 0, and updateWidget's loops never
     * pass index 2 to fillPrayer.
     */
    private static final int PrayerNameIds[] =
            {
                    R.id.fajrlabel,
                    R.id.sunriselabel,
                    0,
                    R.id.duhrlabel,
                    R.id.asrlabel,
                    R.id.maghriblabel,
                    R.id.ishalabel
            };

    /**
     * Time-text view ids, aligned with prayerNames and PrayerNameIds.
     */
    private static final int PrayerTimeIds[] =
            {
                    R.id.fajrtime,
                    R.id.sunrisetime,
                    0,
                    R.id.duhrtime,
                    R.id.asrtime,
                    R.id.maghribtime,
                    R.id.ishatime
            };

    /**
     * dataDay is the day key (day of month plus 31 times the zero-based month) of the loaded
     * times. Its initial 1000 is above the largest possible key, 11 * 31 + 31 = 372, so the first
     * update in a process never treats the defaults as current. tasbeehTime is the period in
     * minutes of the tasbeeh phrases in the status bar; 0 turns them off.
     */
    private static int dataDay = 1000, tasbeehTime = 15;
    /**
     * Row 0 is the day before, row 1 today and row 2 tomorrow, in minutes after midnight with
     * prayerNames' column indexing. A reload from the data cache overwrites only the cells that
     * calculateDayFromPreferences writes into it; every other cell keeps its in-memory value.
     */
    private static int timesInMinutes[][] = new int[3][10];
    /**
     * Minutes from each prayer to its iqama, laid out like timesInMinutes; an offset of 0 shows no
     * iqama countdown.
     */
    private static int IqamaRelativeTimes[][] = new int[3][10];
    /**
     * Kept as the strings read from Options and written to the cache, and parsed at each update:
     * transparency as an image alpha, fontScale as a text-size multiplier.
     */
    private static String fontScale = "1.0",
                          transparency = "153",
                          Language = "en";
    private static boolean format24 = false;
    private static String Location = "Unknown";
    private static int hijriMethod = 1,
                       adjustHijri = 0;
    /**
     * Pixel multiplier for every text size. scaleFont resets and recomputes it, and updateWidget
     * then multiplies in fontScale, so the two must run in that order on each update or the scale
     * would compound.
     */
    public static float baseFontSize = 1.0f;

    /**
     * Text colours: dimgrey for yesterday's names, grey for today's, white for tomorrow's and for
     * plain times. The current period's time is orange when 45 minutes or less remain to the next
     * prayer and yellow otherwise, and the upcoming time is green.
     */
    public static int white = Color.rgb(255,255,255);
    public static int grey = Color.rgb(221,226,230);
    public static int dimgrey = Color.rgb(189,195,202);
    public static int orange = Color.rgb(246,152,64);
    public static int yellow = Color.rgb(252,233,88);
    public static int green = Color.rgb(0,255,0);

    /**
     * Custom broadcast actions: the alarm delivers PER_MINUTE_UPDATE, and forceUpdateAll sends the
     * other two.
     */
    public static String PER_MINUTE_UPDATE = "com.seldatec.PER_MINUTE_UPDATE";
    public static String MAINTENANCE_UPDATE = "com.seldatec.MAINTENANCE_UPDATE";
    public static String APP_FORCED_UPDATE = "com.seldatec.APP_FORCED_UPDATE";
    /**
     * Request code shared by scheduleNextTick and clearTimeTick so both address the same
     * PendingIntent. Setting an alarm again with that PendingIntent replaces the pending one
     * instead of adding a second.
     */
    private final int MINUTE_TICK_ID = 223;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Options is initialized first because updateWidget reads the Options.getInstance()
        // singleton, and the superclass dispatch on the next line can call onUpdate.
        Options.initialize(context);
        super.onReceive(context, intent);

        try
        {
            String action = intent.getAction();

            // These actions take the cached path and recompute only when the cache is unusable or
            // dated. After updating, the branch reschedules one minute ahead, but only while
            // widgets of this class exist.
            if (PER_MINUTE_UPDATE.equals(action) ||
                    Intent.ACTION_USER_PRESENT.equals(action) ||
                    Intent.ACTION_BOOT_COMPLETED.equals(action))
            {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);

                // getClass() names the runtime provider class, so only the widgets registered to
                // that class are listed.
                int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));

                for (int widgetId : widgetIds)
                {
                    updateWidget(context, awm, widgetId, null, false);
                }

                // With no widgets left, nothing in this branch sets a new alarm, so the tick chain
                // ends here.
                if (widgetIds.length > 0)
                    scheduleNextTick(context, 1);
            }

            else if (APP_FORCED_UPDATE.equals(action))
            {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);

                int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));

                for (int widgetId : widgetIds)
                {
                    // Passing true makes updateWidget call calculateDayFromPreferences, so changed
                    // settings replace the cached strings at once.
                    updateWidget(context, awm, widgetId, null, true);
                }

                if (widgetIds.length > 0)
                {
                    scheduleNextTick(context, 1);
                }
            }

            else if (MAINTENANCE_UPDATE.equals(action))
            {
                AppWidgetManager awm = AppWidgetManager.getInstance(context);

                int[] widgetIds = awm.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));

                for (int widgetId : widgetIds)
                {
                    updateWidget(context, awm, widgetId, null, false);
                }

                if (widgetIds.length > 0)
                    scheduleNextTick(context, MaintenanceService.updateIntervalWhenScreenOff + 2);
            }

        }
        catch (Exception ex)
        {
            Log.w("Widget", "Could not complete update. Will schedule another.");
        }
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        // Starts the tick chain when the first widget of this provider is placed.
        scheduleNextTick(context, 1);
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        // Cancels the pending tick; the platform calls onDisabled when the last widget of this
        // provider is removed.
        clearTimeTick(context);

        // clear the cached widget strings
        try
        {
            Options options = Options.initialize(context);

            // Emptying both caches makes the next updateWidget call recompute times and labels,
            // because an empty string sets forceRecalculateTimes.
            options.setWidgetLabels("");
            options.setWidgetData("");
            options.saveToXMLFileAsync();
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Could not clear labels and data!");
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Same cached-path update as a minute tick, followed by a reschedule, so a
        // system-requested update also restarts the alarm chain.
        for (int appWidgetId : appWidgetIds)
        {
            updateWidget(context, appWidgetManager, appWidgetId, null, false);
        }

        if (appWidgetIds.length > 0)
            scheduleNextTick(context, 1);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        // The new size bundle goes straight to scaleFont, which then skips fetching the stored
        // widget options.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions, false);
    }

    // the alarm fires at the next multiple of the interval, so ticks stay aligned
    private void scheduleNextTick(Context context, int minutes)
    {
        // Values below 1 are raised to 1, so the modulus below never divides by zero.
        if (minutes < 1) minutes = 1;

        // int arithmetic: more than 35791 minutes would overflow 60000 * minutes.
        final int millis = minutes * 60000;

        context = context.getApplicationContext();

        Intent i = new Intent(PER_MINUTE_UPDATE);
        // The explicit class and the "ALARM_MANAGER" category are part of the intent identity that
        // clearTimeTick reproduces to find this PendingIntent.
        i.setClass(context, this.getClass());
        i.addCategory("ALARM_MANAGER");
        i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and matching
        // intent, so every reschedule refers to the same alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                MINUTE_TICK_ID, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The target is rounded up to the next multiple of millis since the epoch. With now =
        // 125000 and millis = 60000, now % millis = 5000, so the alarm is set for 180000, the
        // start of the next minute. When now already sits on a boundary, a full interval is added.
        long now = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // RTC rather than RTC_WAKEUP: a sleeping device is not woken, and the alarm is
                // delivered when it next wakes.
                am.setExact(AlarmManager.RTC, now + millis - (now % millis), pi);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                am.setExact(AlarmManager.RTC, now + millis - (now % millis), pi);
            }
            else
            {
                // Before KitKat, AlarmManager.set was already delivered exactly.
                am.set(AlarmManager.RTC, now + millis - (now % millis), pi);
            }
        }
        catch(Exception ex)
        {
        }
    }

    private void clearTimeTick(Context context)
    {
        context = context.getApplicationContext();

        // Intent matching for PendingIntent compares action, component and categories, so this
        // intent carries the same "ALARM_MANAGER" category as scheduleNextTick's.
        Intent i = new Intent(PER_MINUTE_UPDATE);
        i.setClass(context, this.getClass());
        i.addCategory("ALARM_MANAGER");
        i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so nothing is cancelled
        // when no tick is pending.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                MINUTE_TICK_ID, i, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pi != null)
        {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling both the alarm and the PendingIntent leaves no token for a later
            // FLAG_NO_CREATE lookup to find.
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Builds and pushes the whole RemoteViews for one widget id. It first makes sure the static
     * tables hold today's data, from the cache or by recalculating, then finds the current and
     * upcoming prayer, fills the views this layout has, and sets a tap to open MyActivity. It
     * returns 1 once updateAppWidget succeeds, or 0 when any step throws, in which case the widget
     * keeps its previous views. newOptions may be null.
     */
    public static int updateWidget(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId,
                                   Bundle newOptions, boolean forceRecalculateTimes)
    {
        int status = 0;

        try
        {
            // One calendar snapshot supplies every date and time field, so they agree even across
            // a minute boundary.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            int gregorianYear = gregorianCalendar.get(GregorianCalendar.YEAR);
            int gregorianMonth = gregorianCalendar.get(GregorianCalendar.MONTH);
            int gregorianDay = gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 for Sunday through
            // 6 for Saturday, the index into the weekday name arrays.
            int dayOfWeek = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK) - 1;
            // Day key, unique within a year because DAY_OF_MONTH never exceeds 31: 5 March gives 5
            // + 2 * 31 = 67. It must be derived the same way as dataDay in
            // calculateDayFromPreferences.
            int prayerDay = gregorianDay + gregorianMonth * 31;
            // Minutes since local midnight; 14:30 gives 870.
            int nowInMinutes = gregorianCalendar.get(GregorianCalendar.HOUR_OF_DAY) * 60 + gregorianCalendar.get(GregorianCalendar.MINUTE);

            if (forceRecalculateTimes)
            {
                calculateDayFromPreferences(context,
                        gregorianYear,
                        gregorianMonth,
                        gregorianDay,
                        dayOfWeek);
            }
            else
            {
                // retrieve cached data from preferences
                Options options = Options.getInstance();
                String storedData = options.WidgetData();
                String storedLabels;

                if (storedData.isEmpty())
                {
                    forceRecalculateTimes = true;
                }
                else
                {
                    // Location is stored inside this ';'-separated record, with any ';' of its
                    // own turned into ',' by calculateDayFromPreferences.
                    String tokens[] = storedData.split(";");

                    // The cache holds exactly 30 fields in the order written by
                    // calculateDayFromPreferences. A shorter string leaves the static values from
                    // the previous run in place; the sanity check below and the dataDay comparison
                    // then decide whether to recalculate.
                    if (tokens.length >= 30)
                    {
                        fontScale = tokens[0];
                        transparency = tokens[1];
                        Language = tokens[2];
                        // Any text other than "1" reads as 12-hour format.
                        format24 = tokens[3].equals("1");
                        Location = tokens[4];
                        // A non-numeric field throws NumberFormatException, which is caught at the
                        // end of the method: no update is pushed and 0 is returned, and this
                        // repeats until something rewrites or clears the cache.
                        hijriMethod = Integer.parseInt(tokens[5], 10);
                        adjustHijri = Integer.parseInt(tokens[6], 10);
                        tasbeehTime = Integer.parseInt(tokens[7], 10);
                        // dataDay comes from the cache, so the prayerDay comparison further down
                        // can detect a cache written on another date.
                        dataDay = Integer.parseInt(tokens[8], 10);

                        // Cached cells: yesterday's Asr, Maghrib and Isha, today's six
                        // non-midnight columns, and tomorrow's Fajr and sunrise.
                        timesInMinutes[0][4] = Integer.parseInt(tokens[9], 10);
                        timesInMinutes[0][5] = Integer.parseInt(tokens[10], 10);
                        timesInMinutes[0][6] = Integer.parseInt(tokens[11], 10);

                        timesInMinutes[1][0] = Integer.parseInt(tokens[12], 10);
                        timesInMinutes[1][1] = Integer.parseInt(tokens[13], 10);
                        timesInMinutes[1][3] = Integer.parseInt(tokens[14], 10);
                        timesInMinutes[1][4] = Integer.parseInt(tokens[15], 10);
                        timesInMinutes[1][5] = Integer.parseInt(tokens[16], 10);
                        timesInMinutes[1][6] = Integer.parseInt(tokens[17], 10);

                        timesInMinutes[2][0] = Integer.parseInt(tokens[18], 10);

                        IqamaRelativeTimes[0][4] = Integer.parseInt(tokens[19], 10);
                        IqamaRelativeTimes[0][5] = Integer.parseInt(tokens[20], 10);
                        IqamaRelativeTimes[0][6] = Integer.parseInt(tokens[21], 10);

                        IqamaRelativeTimes[1][0] = Integer.parseInt(tokens[22], 10);
                        IqamaRelativeTimes[1][1] = Integer.parseInt(tokens[23], 10);
                        IqamaRelativeTimes[1][3] = Integer.parseInt(tokens[24], 10);
                        IqamaRelativeTimes[1][4] = Integer.parseInt(tokens[25], 10);
                        IqamaRelativeTimes[1][5] = Integer.parseInt(tokens[26], 10);
                        IqamaRelativeTimes[1][6] = Integer.parseInt(tokens[27], 10);

                        IqamaRelativeTimes[2][0] = Integer.parseInt(tokens[28], 10);

                        // Tomorrow's sunrise is stored last, after the iqama fields, so it sits at
                        // position 29 and not next to tomorrow's Fajr at 18.
                        timesInMinutes[2][1] = Integer.parseInt(tokens[29], 10);
                    }

                    // another check for data consistency for current day
                    if (timesInMinutes[1][1] < 10 || // sunrise can't be before 0:10
                            timesInMinutes[1][3] < 30 || // noon can't be before 0:30
                            timesInMinutes[1][4] < 60)   // asr can't be before 1:00
                    {
                        forceRecalculateTimes = true;
                    }
                }

                // Labels cache: weekday and month names, the unit and connector words, and the six
                // prayer names.
                storedLabels = options.WidgetLabels();

                if (storedLabels.isEmpty())
                {
                    forceRecalculateTimes = true;
                }
                else
                {
                    // String.split drops trailing empty strings, so a labels string ending in
                    // empty names yields fewer than 18 tokens.
                    String tokens[] = storedLabels.split(";");

                    // With fewer than 18 tokens the current static labels stay as they are, and no
                    // recalculation is forced.
                    if (tokens.length >= 18)
                    {
                        weekdayName = tokens[0];
                        hijriMonthName = tokens[1];
                        gregorianMonthName = tokens[2];
                        hrStr = tokens[3];
                        minStr = tokens[4];
                        toStr = tokens[5];
                        sinceStr = tokens[6];
                        commaStr = tokens[7];
                        prayerAzanStr = tokens[8];
                        iqamaStr = tokens[9];
                        amStr = tokens[10];
                        pmStr = tokens[11];

                        // Index 2 is not in the labels cache and keeps whatever was last assigned
                        // to it.
                        prayerNames[0] = tokens[12];
                        prayerNames[1] = tokens[13];
                        prayerNames[3] = tokens[14];
                        prayerNames[4] = tokens[15];
                        prayerNames[5] = tokens[16];
                        prayerNames[6] = tokens[17];
                    }
                }

                // recalc if mismatch in stored data or if never calculated
                if (forceRecalculateTimes)
                {
                    // A recalculation also rewrites both caches, so the next tick can take the
                    // cached path again.
                    calculateDayFromPreferences(context,
                            gregorianYear,
                            gregorianMonth,
                            gregorianDay,
                            dayOfWeek);
                }
            }

            // verify that its the current day's data if we reached this point
            if (prayerDay != dataDay)
            {
                // Covers a date change while the cache is otherwise valid: at the first update
                // after midnight, dataDay still holds yesterday's key and the tables are rebuilt.
                // If calculateDayFromPreferences failed before setting dataDay, it runs a second
                // time here.
                calculateDayFromPreferences(context,
                        gregorianYear,
                        gregorianMonth,
                        gregorianDay,
                        dayOfWeek);
            }

            // initialLayout tells which layout this widget uses, and the layout checks below pick
            // the views to set. A null info for an unknown id throws here and is caught at the
            // end.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

            int widgetLayout = appWidgetInfo.initialLayout;

            // Any layout not matched falls back to the small layout's root view.
            int rootWidgetId = widgetLayout == R.layout.widget_classic ? R.id.widgetclassic :
                    (widgetLayout == R.layout.widget_wide ? R.id.widgetwide :
                            (widgetLayout == R.layout.widget_tall ? R.id.widgettall :
                                    (widgetLayout == R.layout.widget_short ? R.id.widgetshort :
                                            R.id.widgetsmall)));

            RemoteViews updateViews = new RemoteViews(context.getPackageName(), widgetLayout);

            // Resets and recomputes baseFontSize for this widget's size; this must come before the
            // fontScale multiplication below.
            scaleFont(context, newOptions, appWidgetId, widgetLayout);

            // The cached transparency string becomes the background image alpha, on the 0 to 255
            // scale.
            updateViews.setInt(R.id.background, "setImageAlpha", Integer.parseInt(transparency, 10));

            baseFontSize *= Float.parseFloat(fontScale);

            int currentPrayerIndex, currentTable, upcomingPrayerIndex, upcomingTable;

            // The result holds, in order, the current prayer column, its table row, the upcoming
            // column and its table row.
            int[] tmp = Prayers.findCurrentAndNextPrayer( nowInMinutes, timesInMinutes);

            currentPrayerIndex = tmp[0];
            currentTable = tmp[1];
            upcomingPrayerIndex = tmp[2];
            upcomingTable   = tmp[3];

            // Example: minutesToNext = 135 gives hoursToNext = 2 and minutesLeft = 135 - 120 = 15.
            // The division is integer, so Math.floor and Math.ceil leave the values unchanged, and
            // % 24 keeps the hours below a day.
            int minutesToNext = Clock.minutesMinusLess(timesInMinutes[upcomingTable][upcomingPrayerIndex], nowInMinutes),
                    hoursToNext = (int) (Math.floor(minutesToNext / 60) % 24),
                    minutesLeft = (int) Math.ceil((minutesToNext - hoursToNext * 60) % 60),
                    minutesSinceCurrent = Clock.minutesMinusLess(nowInMinutes, timesInMinutes[currentTable][currentPrayerIndex]),
                    iqamaOffset;

            // Sunrise (column 1) gets no iqama offset.
            iqamaOffset = (currentPrayerIndex != 1) ? IqamaRelativeTimes[currentTable][currentPrayerIndex] : 0;

            // populate the prayer times
            if (widgetLayout != R.layout.widget_small)
            {
                if (upcomingPrayerIndex == 0 && upcomingTable == 2)  // upcoming Fajr is tomorrow's: Fajr and sunrise from tomorrow, the rest from today
                {
                    // Tomorrow's row is drawn in white by fillPrayer; column 2 is left out by the
                    // loop bounds.
                    for (int i = 0; i <= 1; ++i)
                        fillPrayer(updateViews, i, 2,
                                currentPrayerIndex, upcomingPrayerIndex, minutesSinceCurrent, minutesToNext);

                    for (int i = 3; i <= 6; ++i)
                        fillPrayer(updateViews, i, 1,
                                currentPrayerIndex, upcomingPrayerIndex, minutesSinceCurrent, minutesToNext);
                }
                else if (currentTable == 0)  // current period started yesterday: earlier periods from today, current and later from yesterday
                {
                    // Example: with currentPrayerIndex 6, columns 0 to 5 come from today's row and
                    // column 6 from yesterday's, drawn in dimgrey.
                    for (int i = 0; i < currentPrayerIndex; ++i)
                        if (i != 2) // not midnight
                            fillPrayer(updateViews, i, 1,
                                    currentPrayerIndex, upcomingPrayerIndex, minutesSinceCurrent, minutesToNext);

                    for (int i = currentPrayerIndex; i <= 6; ++i)
                        if (i != 2) // not midnight
                            fillPrayer(updateViews, i, 0,
                                    currentPrayerIndex, upcomingPrayerIndex, minutesSinceCurrent, minutesToNext);
                }
                else  // fill from today
                    for (int i = 0; i <= 6; ++i)
                        if (i != 2) // not midnight
                            fillPrayer(updateViews, i, 1,
                                    currentPrayerIndex, upcomingPrayerIndex, minutesSinceCurrent, minutesToNext);
            }

            // upcoming prayer information
            if (! (widgetLayout == R.layout.widget_wide ||
                    widgetLayout == R.layout.widget_short))
            {

                // Under one hour the hour views are blanked, so only the minutes show.
                if (hoursToNext > 0)
                {
                    updateViews.setTextViewText(R.id.hour, hoursToNext + " ");
                    updateViews.setTextViewText(R.id.hourstring, hrStr);
                    updateViews.setTextViewText(R.id.minute, " " + minutesLeft + " ");
                    updateViews.setTextViewText(R.id.minutestring, minStr);
                }
                else
                {
                    updateViews.setTextViewText(R.id.hour, "");
                    updateViews.setTextViewText(R.id.hourstring, "");
                    updateViews.setTextViewText(R.id.minute, minutesLeft + " ");
                    updateViews.setTextViewText(R.id.minutestring, minStr);
                }

                updateViews.setTextViewText(R.id.nextprayer, toStr + " " + prayerNames[upcomingPrayerIndex] + " @ " + Clock.formatClockNS(timesInMinutes[upcomingTable][upcomingPrayerIndex], format24));

                // The countdown is green when minutesToNext is 0, orange from 1 to 45 minutes, and
                // yellow above that.
                if (minutesToNext == 0)
                {
                    updateViews.setTextColor(R.id.hour, green);
                    updateViews.setTextColor(R.id.hourstring, green);
                    updateViews.setTextColor(R.id.minute, green);
                    updateViews.setTextColor(R.id.minutestring, green);
                }
                else if (minutesToNext <= 45)
                {
                    updateViews.setTextColor(R.id.hour, orange);
                    updateViews.setTextColor(R.id.hourstring, orange);
                    updateViews.setTextColor(R.id.minute, orange);
                    updateViews.setTextColor(R.id.minutestring, orange);
                }
                else
                {
                    updateViews.setTextColor(R.id.hour, yellow);
                    updateViews.setTextColor(R.id.hourstring, yellow);
                    updateViews.setTextColor(R.id.minute, yellow);
                    updateViews.setTextColor(R.id.minutestring, yellow);
                }

                // Sizes are pixels scaled by baseFontSize; with baseFontSize 2.0 the classic hour
                // text is 56 px. Only classic, tall and small reach this block.
                if (widgetLayout == R.layout.widget_classic)
                {
                    updateViews.setTextViewTextSize(R.id.hour, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 28.0f);
                    updateViews.setTextViewTextSize(R.id.hourstring, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 14.0f);
                    updateViews.setTextViewTextSize(R.id.minute, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 28.0f);
                    updateViews.setTextViewTextSize(R.id.minutestring, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 14.0f);
                    updateViews.setTextViewTextSize(R.id.nextprayer, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 14.0f);
                }
                else if (widgetLayout == R.layout.widget_tall ||
                        widgetLayout == R.layout.widget_small)
                {
                    updateViews.setTextViewTextSize(R.id.hour, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 22.0f);
                    updateViews.setTextViewTextSize(R.id.hourstring, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 11.0f);
                    updateViews.setTextViewTextSize(R.id.minute, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 22.0f);
                    updateViews.setTextViewTextSize(R.id.minutestring, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 11.0f);
                    updateViews.setTextViewTextSize(R.id.nextprayer, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 12.0f);
                }

                // Within this block that leaves classic and tall; the small layout shows only the
                // countdown and next prayer.
                if (widgetLayout != R.layout.widget_small)
                {
                    // add location, hijri & gregorian dates
                    updateViews.setTextViewText(R.id.location, Location);

                    Hijri.setCalculationMethod(hijriMethod);

                    // hijriMethod and adjustHijri come from the cache or the last recalculation,
                    // so both agree with the cached labels.
                    Hijri.Date date = Hijri.GregorianToHijri(gregorianYear, gregorianMonth, gregorianDay, adjustHijri);

                    // The weekday and Hijri month names come from the labels cache. They follow
                    // the date only because a new day triggers calculateDayFromPreferences, which
                    // refreshes the labels along with the times.
                    updateViews.setTextViewText(R.id.hijri, weekdayName + commaStr + " " + date.day + " " + hijriMonthName + " " + date.year);

                    if (widgetLayout == R.layout.widget_tall)
                    {
                        // Only the tall layout adds the current time after the Gregorian date.
                        updateViews.setTextViewText(R.id.gregorian, gregorianDay + " " + gregorianMonthName + " " + gregorianYear + "  " + Clock.formatClockText(nowInMinutes, format24, amStr, pmStr));
                    }
                    else
                    {
                        updateViews.setTextViewText(R.id.gregorian, gregorianDay + " " + gregorianMonthName + " " + gregorianYear);
                    }

                    // font sizes

                    if (widgetLayout == R.layout.widget_classic)
                    {
                        updateViews.setTextViewTextSize(R.id.location, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 11.0f);
                        updateViews.setTextViewTextSize(R.id.gregorian, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 11.0f);
                        updateViews.setTextViewTextSize(R.id.hijri, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 11.0f);
                    }
                    else
                    {
                        updateViews.setTextViewTextSize(R.id.location, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 10.0f);
                        updateViews.setTextViewTextSize(R.id.gregorian, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 10.0f);
                        updateViews.setTextViewTextSize(R.id.hijri, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 10.0f);
                    }
                }
            }

            if (widgetLayout == R.layout.widget_classic)
            {
                // Only the classic layout has its own clock. The am/pm marker goes to the left of
                // it for Arabic and to the right otherwise, and both markers are blanked in
                // 24-hour mode.
                updateViews.setTextViewText(R.id.clock, Clock.formatClockNS(nowInMinutes, format24));

                if (format24)
                {
                    updateViews.setTextViewText(R.id.clock_ampm_l, "");
                    updateViews.setTextViewText(R.id.clock_ampm_r, "");
                }
                else
                {
                    // Before 720 minutes (noon) counts as am.
                    String clockAmPm = nowInMinutes < 12 * 60 ? amStr : pmStr;

                    if (Language.equals("ar"))
                    {
                        updateViews.setTextViewText(R.id.clock_ampm_l, clockAmPm);
                        updateViews.setTextViewText(R.id.clock_ampm_r, "");
                    }
                    else
                    {
                        updateViews.setTextViewText(R.id.clock_ampm_l, "");
                        updateViews.setTextViewText(R.id.clock_ampm_r, clockAmPm);
                    }
                }

                updateViews.setTextViewTextSize(R.id.clock, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 30.0f);
                updateViews.setTextViewTextSize(R.id.clock_ampm_l, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 12.0f);
                updateViews.setTextViewTextSize(R.id.clock_ampm_r, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 10.0f);
            }

            // layout direction for remaining time & prayer times
            if (Language.equals("ar"))
            {
                if (!(widgetLayout == R.layout.widget_short || widgetLayout == R.layout.widget_wide))
                {
                    // 1 and 0 are the View layout-direction constants for right-to-left and
                    // left-to-right.
                    updateViews.setInt(R.id.remainingtime, "setLayoutDirection", 1);
                }

                if (widgetLayout != R.layout.widget_small)
                {
                    updateViews.setInt(R.id.prayertimes, "setLayoutDirection", 1);
                }
            }
            else    // reset to LTR
            {
                if (!(widgetLayout == R.layout.widget_short || widgetLayout == R.layout.widget_wide))
                {
                    updateViews.setInt(R.id.remainingtime, "setLayoutDirection", 0);
                }

                if (widgetLayout != R.layout.widget_small)
                {
                    updateViews.setInt(R.id.prayertimes, "setLayoutDirection", 0);
                }
            }

            // special messages
            if (minutesSinceCurrent == 0 && currentPrayerIndex != 1)
            {
                // prayerAzanStr's "000" placeholder is replaced by the current prayer's name.
                updateViews.setTextViewText(R.id.statusbar, prayerAzanStr.replace("000", prayerNames[currentPrayerIndex]));
            }

            else if (currentPrayerIndex != 1 && minutesSinceCurrent < iqamaOffset && iqamaOffset != 0)
            {
                // Example: iqamaOffset 20 and minutesSinceCurrent 5 give "15 min to Iqama" with
                // the default labels.
                updateViews.setTextViewText(R.id.statusbar, (iqamaOffset - minutesSinceCurrent) + " " + minStr + " " + toStr + " " + iqamaStr);
            }

            else if (minutesSinceCurrent > 50 ||
                    tasbeehTime == 0 || (nowInMinutes % tasbeehTime) > 1) // minutes since current period
            {
                // Past 59 minutes since the period began, the bar falls back to the application
                // name.
                if (minutesSinceCurrent <= 59)
                    updateViews.setTextViewText(R.id.statusbar, minutesSinceCurrent + " " + minStr + " " + sinceStr + " " + prayerNames[currentPrayerIndex]);
                else // default
                    updateViews.setTextViewText(R.id.statusbar, appStr);
            }
            else
            {
                // Nine phrases rotate, one for each multiple of tasbeehTime. With tasbeehTime 15
                // at 14:30 (870), 870 % 135 = 60 and 60 / 15 selects phrase 4.
                // MyApplication.tasbeehValues needs at least 9 entries.
                int idx = (int) (Math.floor((nowInMinutes % (tasbeehTime * 9)) / tasbeehTime));

                updateViews.setTextViewText(R.id.statusbar, MyApplication.tasbeehValues[idx]);
            }

            // statusbar text size

            if (widgetLayout == R.layout.widget_small)
                updateViews.setTextViewTextSize(R.id.statusbar, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 12.0f);
            else
                updateViews.setTextViewTextSize(R.id.statusbar, TypedValue.COMPLEX_UNIT_PX, baseFontSize * 13.0f);

            // pending intent
            Intent configIntent = new Intent(context, MyActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT gives all widgets one shared PendingIntent,
            // which opens MyActivity when the root view is tapped.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0,
                    configIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(rootWidgetId, configPendingIntent);

            // apply the update to this widget
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);

            // Reached only when updateAppWidget returned without throwing.
            status = 1;
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed in updateAppWidget: " + ex.toString());
        }

        return status;
    }

    /**
     * Writes one prayer's name and formatted time from the given table row, then colours both. The
     * name colour depends on the row: dimgrey for yesterday, grey for today, white for tomorrow.
     * The time colour depends on whether the column is the current period, the upcoming prayer, or
     * neither. Only column indices are compared, so the current or upcoming colour applies
     * whatever row is passed.
     */
    private static void fillPrayer(RemoteViews updateViews,
                                   int i, int table,
                                   int currentPrayerIndex, int upcomingPrayerIndex,
                                   int minutesSinceCurrent, int minutesToNext)
    {
        String time = Clock.formatClockNS(timesInMinutes[table][i], format24);

        updateViews.setTextViewText(PrayerNameIds[i], prayerNames[i]);

        updateViews.setTextViewText(PrayerTimeIds[i], time);

        if (table == 0)
        {
            updateViews.setTextColor(PrayerNameIds[i], dimgrey);
        }
        else if (table == 2)
        {
            updateViews.setTextColor(PrayerNameIds[i], white);
        }
        else
        {
            updateViews.setTextColor(PrayerNameIds[i], grey);
        }

        if (i == currentPrayerIndex)
        {
            // White marks the first minute of the current period; after that the time is orange
            // within 45 minutes of the next prayer and yellow otherwise.
            if (minutesSinceCurrent == 0)
            {
                updateViews.setTextColor(PrayerTimeIds[i], white);
            }
            else if (minutesToNext <= 45)
            {
                updateViews.setTextColor(PrayerTimeIds[i], orange);
            }
            else
            {
                updateViews.setTextColor(PrayerTimeIds[i], yellow);
            }
        }
        else if (i == upcomingPrayerIndex)
        {
            updateViews.setTextColor(PrayerTimeIds[i], green);
        }
        else
        {
            updateViews.setTextColor(PrayerTimeIds[i], white);
        }

        // The fixed 13 and 14 px bases are scaled by the per-widget baseFontSize.
        updateViews.setTextViewTextSize(PrayerNameIds[i],  TypedValue.COMPLEX_UNIT_PX, baseFontSize * 13.0f);
        updateViews.setTextViewTextSize(PrayerTimeIds[i],  TypedValue.COMPLEX_UNIT_PX, baseFontSize * 14.0f);

    }

    /**
     * Rebuilds every static table and label from Options and the application's locale data, then
     * writes both cache strings in the exact field order updateWidget parses. Each of its three
     * stages catches its own exceptions, so a failure leaves the earlier statics updated and the
     * later ones as they were. Returns false only when the application context is null, and true
     * otherwise, even if a stage failed.
     */
    public static boolean calculateDayFromPreferences(Context context,
                                                      int gregorianYear, int gregorianMonth, int gregorianDay,
                                                      int dayOfWeek)
    {
        Options options = Options.getInstance();

        try
        {
            fontScale = options.WidgetFontScale();
            transparency = options.WidgetTransparency();
            Language = options.Language();
            format24 = options.Use24Hrs();
            hijriMethod = options.HijriCalendarMethod();
            adjustHijri = options.AdjustHijri();
            tasbeehTime = options.TasbeehTime();

            // ';' is the cache separator, so it is replaced in the location name to keep the data
            // record at 30 fields.
            Location = options.SelectedLoc().replace(';', ',');

            // Names longer than 22 characters are cut to 19 plus "...", 22 characters in all.
            if (Location.length() > 22)
                Location = Location.substring(0, 19) + "...";
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Could not read main preferences!");
        }

        try
        {
            // Times are requested from yesterday's date, so rows 0, 1 and 2 of timesInMinutes line
            // up with yesterday, today and tomorrow.
            Hijri.Date date = Hijri.gregorianPreviousDay(gregorianYear, gregorianMonth, gregorianDay);

            // prayer times starting from the previous day
            Prayers.getTimes(options, date.year, date.month, date.day, timesInMinutes, null);

            Hijri.Date nextDate = Hijri.gregorianNextDay(gregorianYear, gregorianMonth, gregorianDay);

            // Each iqama row is computed from the matching day's date and time row. The returned
            // arrays replace the rows by assignment instead of being copied into them.
            IqamaRelativeTimes[0] = Prayers.relativeIqamaTimes(options, date.month, date.day, timesInMinutes[0]);
            IqamaRelativeTimes[1] = Prayers.relativeIqamaTimes(options, gregorianMonth, gregorianDay, timesInMinutes[1]);
            IqamaRelativeTimes[2] = Prayers.relativeIqamaTimes(options, nextDate.month, nextDate.day, timesInMinutes[2]);

            // Set only after the times are computed, so a failure earlier in this block keeps the
            // old key and updateWidget's date check retries.
            dataDay = gregorianDay + gregorianMonth * 31;

            // cache data strings for later widget updates
            options.setWidgetData(fontScale + ";" +
                    transparency + ";" +
                    Language + ";" +
                    (format24 ? "1" : "0") + ";" +
                    Location + ";" +
                    hijriMethod + ";" +
                    adjustHijri + ";" +
                    tasbeehTime + ";" +
                    dataDay + ";" +
                    timesInMinutes[0][4] + ";" +
                    timesInMinutes[0][5] + ";" +
                    timesInMinutes[0][6] + ";" +
                    timesInMinutes[1][0] + ";" +
                    timesInMinutes[1][1] + ";" +
                    timesInMinutes[1][3] + ";" +
                    timesInMinutes[1][4] + ";" +
                    timesInMinutes[1][5] + ";" +
                    timesInMinutes[1][6] + ";" +
                    timesInMinutes[2][0] + ";" +
                    IqamaRelativeTimes[0][4] + ";" +
                    IqamaRelativeTimes[0][5] + ";" +
                    IqamaRelativeTimes[0][6] + ";" +
                    IqamaRelativeTimes[1][0] + ";" +
                    IqamaRelativeTimes[1][1] + ";" +
                    IqamaRelativeTimes[1][3] + ";" +
                    IqamaRelativeTimes[1][4] + ";" +
                    IqamaRelativeTimes[1][5] + ";" +
                    IqamaRelativeTimes[1][6] + ";" +
                    IqamaRelativeTimes[2][0] + ";" +
                    timesInMinutes[2][1]);

            // The save runs asynchronously; the statics already hold the new values for the
            // current update.
            options.saveToXMLFileAsync();
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Could not calculate prayer times or store them!");
        }

        MyApplication app = (MyApplication) context.getApplicationContext();

        if (app == null)
            return false;
        else
            try
            {
                // The locale is loaded before the app's label fields are read, so they come in the
                // chosen language.
                app.loadJSLocale(Language);

                Hijri.setCalculationMethod(hijriMethod);

                Hijri.Date hijriDate = Hijri.GregorianToHijri(gregorianYear, gregorianMonth, gregorianDay, adjustHijri);

                // Arabic uses the long weekday names and other languages the short ones, both
                // indexed 0 for Sunday.
                if (Language.equals("ar"))
                    weekdayName = app.longWeekdayNames[dayOfWeek];
                else
                    weekdayName = app.shortWeekdayNames[dayOfWeek];

                hijriMonthName = app.hijriMonthNames[hijriDate.month];
                gregorianMonthName = app.gregorianMonthNames[gregorianMonth];

                hrStr = app.hrStr;
                minStr = app.minStr;
                toStr = app.toStr;
                sinceStr = app.sinceStr;
                commaStr = app.commaStr;
                prayerAzanStr = app.get("prayerAzanStr");
                iqamaStr = app.iqamaStr;
                amStr = app.amStr;
                pmStr = app.pmStr;

                // All seven names are copied, including slot 2, which the labels cache below
                // leaves out.
                for (int i = 0; i <= 6; ++i)
                    prayerNames[i] = app.periodNames[i];

                // 18 fields, in the order updateWidget reads them back.
                options.setWidgetLabels(weekdayName + ";" +
                        hijriMonthName + ";" +
                        gregorianMonthName + ";" +
                        hrStr + ";" +
                        minStr + ";" +
                        toStr + ";" +
                        sinceStr + ";" +
                        commaStr + ";" +
                        prayerAzanStr + ";" +
                        iqamaStr + ";" +
                        amStr + ";" +
                        pmStr + ";" +
                        prayerNames[0] + ";" +
                        prayerNames[1] + ";" +
                        prayerNames[3] + ";" +
                        prayerNames[4] + ";" +
                        prayerNames[5] + ";" +
                        prayerNames[6]);

                options.saveToXMLFileAsync();
            }
            catch (Exception ex)
            {
                Log.w("Widget", "Could not read locale file!");
            }

        return true;
    }

    /**
     * Sets baseFontSize from the widget's current size. It starts at 1.0 and stays there when the
     * size bundle or any of its four dimensions is missing. Otherwise one dimension, divided by a
     * reference length and capped, is raised to an exponent that grows with the other dimension,
     * then multiplied by 0.6 and by the clamped screen density.
     */
    public static void scaleFont(Context context, Bundle newOptions, int appWidgetId, int layout)
    {
        int minWidth = 0, maxWidth = 0, minHeight = 0, maxHeight = 0;

        baseFontSize = 1.0f;

        if (newOptions == null)
        {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);

            if (awm == null) return;

            newOptions = awm.getAppWidgetOptions(appWidgetId);
        }

        if (newOptions == null) return;

        // The sizes are in dp. A missing key reads as 0 and causes the early return below.
        maxWidth    = newOptions.getInt (AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        minHeight   = newOptions.getInt (AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        minWidth    = newOptions.getInt (AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        maxHeight   = newOptions.getInt (AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if (0 == maxWidth || 0 == minHeight || 0 == minWidth || 0 == maxHeight)
        {
            return;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Density is held between 0.75 and 4.0 so text size stays bounded on extreme screens.
        double scale = Math.min(Math.max(metrics.density, 0.75), 4.0);

        // in portrait, use min width and max height instead
        if (metrics.widthPixels < metrics.heightPixels)
        {
            // After the swap, maxWidth holds the smaller width and minHeight the larger height.
            int tmp = maxWidth;
            maxWidth = minWidth;
            minWidth = tmp;

            tmp = maxHeight;
            maxHeight = minHeight;
            minHeight = tmp;
        }

        if (layout == R.layout.widget_classic)   // scaled mainly by maxWidth
        {
            // The exponent is continuous: 3/500 per dp up to 100 dp (0.6 at 100), then 11/30 +
            // 7/3000 per dp, reaching 1.3 at 400. Example: maxWidth 300, minHeight 150 and density
            // 2 give a base of 2.0 and an exponent of about 0.717, so baseFontSize is about 0.6 *
            // 1.64 * 2 = 1.97.
            double xPercentage = Math.min(((double)maxWidth / 150.0), 2.5);
            double yPercentage = minHeight <= 100 ? (double)minHeight * 3 / 500.0f :
                    (minHeight <= 400 ? 11.0 / 30.0 + ((double)minHeight * 7/3000.0) : 1.3);

            baseFontSize = (float) (0.6 * Math.pow(xPercentage, yPercentage) * scale);
        }
        else if (layout == R.layout.widget_wide)   // scaled mainly by maxWidth
        {
            double xPercentage = Math.min(((double)maxWidth / 150.0), 2.5);
            // Same shape, but the exponent is minHeight/100 up to 100 dp and 0.9 + minHeight/1000
            // above; both give 1.0 at 100 and 1.3 at 400.
            double yPercentage = minHeight <= 100 ? (double)minHeight / 100.0f :
                    (minHeight <= 400 ? 0.9 + (double)minHeight / 1000.0 : 1.3);

            baseFontSize = (float) (0.6 * Math.pow(xPercentage, yPercentage) * scale);
        }
        else if (layout == R.layout.widget_tall)    // scaled mainly by minHeight
        {
            // The roles swap: height gives the base and width sets the exponent.
            double xPercentage = Math.min(((double)minHeight / 150.0), 2.5);
            double yPercentage = maxWidth <= 100 ? (double)maxWidth * 3 / 500.0f :
                    (maxWidth <= 400 ? 11.0 / 30.0 + ((double)maxWidth * 7/3000.0) : 1.3);

            baseFontSize = (float) (0.6 * Math.pow(xPercentage, yPercentage) * scale);
        }
        else if (layout == R.layout.widget_short)    // scaled mainly by minHeight
        {
            // A 90 dp reference instead of 150 means the 2.5 cap is reached at 225 dp of height.
            double xPercentage = Math.min(((double) minHeight / 90.0), 2.5);
            double yPercentage = maxWidth <= 100 ? (double) maxWidth * 3/500.0f :
                    (maxWidth <= 400 ? 11.0 / 30.0 + ((double) maxWidth * 7 / 3000.0) : 1.3);

            baseFontSize = (float) (0.6 * Math.pow(xPercentage, yPercentage) * scale);
        }
        else // widget_small
        {
            // The base is held between 2.3 and 3.0, so any width up to 345 dp gives the same base
            // of 2.3.
            double xPercentage = Math.min(Math.max(((double)maxWidth / 150.0), 2.3), 3.0);
            double yPercentage = minHeight <= 100 ? (double)minHeight / 100.0f :
                    (minHeight <= 400 ? 0.9 + (double)minHeight / 1000.0 : 1.3);

            baseFontSize = (float) (0.6 * Math.pow(xPercentage, yPercentage) * scale);
        }
    }

    /**
     * Relays APP_FORCED_UPDATE or MAINTENANCE_UPDATE as an explicit broadcast to each of the five
     * listed widget classes that has at least one widget placed; any other event is ignored. With
     * forcedUpdate true, a class is also skipped while the data cache is empty. Exceptions are
     * logged and stop the remaining broadcasts.
     */
    public static void forceUpdateAll(Context context, String event, boolean forcedUpdate)
    {
        if (! (event.equals(Widget.APP_FORCED_UPDATE) || event.equals(Widget.MAINTENANCE_UPDATE)))
            return;

        // Options must exist before atLeastOneWidgetPlaced reads the data cache.
        Options.initialize(context);

        try
        {
            if (atLeastOneWidgetPlaced(context, new ComponentName(context, ClassicWidget.class), forcedUpdate))
            {
                Intent intent = new Intent(context, ClassicWidget.class);
                intent.setAction(event);
                context.sendBroadcast(intent);
            }

            if (atLeastOneWidgetPlaced(context, new ComponentName(context, WideWidget.class), forcedUpdate))
            {
                Intent intent = new Intent(context, WideWidget.class);
                intent.setAction(event);
                context.sendBroadcast(intent);
            }

            if (atLeastOneWidgetPlaced(context, new ComponentName(context, TallWidget.class), forcedUpdate))
            {
                Intent intent = new Intent(context, TallWidget.class);
                intent.setAction(event);
                context.sendBroadcast(intent);
            }

            if (atLeastOneWidgetPlaced(context, new ComponentName(context, ShortWidget.class), forcedUpdate))
            {
                Intent intent = new Intent(context, ShortWidget.class);
                intent.setAction(event);
                context.sendBroadcast(intent);
            }

            if (atLeastOneWidgetPlaced(context, new ComponentName(context, SmallWidget.class), forcedUpdate))
            {
                Intent intent = new Intent(context, SmallWidget.class);
                intent.setAction(event);
                context.sendBroadcast(intent);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Could not force update widgets using " + event);
        }
    }

    /**
     * Returns true when the given provider class has widget ids and, if checkData is set, the
     * WidgetData cache is non-empty. A null context, manager, component or id list gives false.
     */
    public static boolean atLeastOneWidgetPlaced(Context context, ComponentName widgetType, boolean checkData)
    {
        boolean placed = false;

        if (context == null) return placed;

        AppWidgetManager awm = AppWidgetManager.getInstance(context);

        if (awm != null && widgetType != null)
        {
            int[] widgetIds = awm.getAppWidgetIds(widgetType);

            if (widgetIds != null && widgetIds.length != 0)
                if (! checkData)
                    placed = true;
                else
                    placed = ! (Options.getInstance().WidgetData().isEmpty());
        }

        return placed;
    }
}
