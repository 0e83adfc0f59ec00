/*
 * Keeps the upcoming-prayer notification and the widgets current. On API 26 and later,
 * onStartCommand computes today's prayer times, builds the upcoming-prayer notification and
 * promotes the service to the foreground. Each start then makes sure one receiver is registered
 * for minute ticks, screen on and user present. Each of those events runs updateNotification,
 * which recomputes the times table only when the day changes or a recalculation is forced, finds
 * the next prayer as an Alarm and refreshes the notification. The table, its day key and the next
 * prayer are static fields, so other classes and the static helpers share the state of the last
 * update.
 */
package com.seldatec;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmNotifications;
import com.seldatec.lunar.Hijri;
import com.seldatec.widget.Widget;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class MaintenanceService extends Service
{
    private static final String TAG = "PG::MaintenanceService";
    private static final boolean DEBUG = false;

    /**
     * Rows follow the days from the date passed to Prayers.getTimes, and columns are prayer ids;
     * getNextPrayerAsAlarm treats row 1 as today and any other row as tomorrow.
     */
    public static int[][] timesInMinutes = new int[3][10];
    /**
     * Day key month * 31 + day of the table's date. The largest real key is 11 * 31 + 31 = 372, so
     * 1000 never matches and the first update always computes.
     */
    public static int dataDay = 1000;
    /**
     * Minute of the day at the last update; the initial 1500 lies past the last minute of a day,
     * 1439.
     */
    public static int updateMinutes = 1500;
    public static Alarm nextPrayer = null;
    /**
     * Static so a repeated onStartCommand finds the existing receiver and does not register a
     * second one.
     */
    private static BroadcastReceiver mMinuteTickReceiver;

    public static int updateIntervalWhenScreenOff = 10;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Must run first, since updatePrayerTimesForDay reads Options.getInstance.
        Options.initialize( getApplicationContext() );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            GregorianCalendar greg = new GregorianCalendar();
            int year = greg.get(Calendar.YEAR);
            int month = greg.get(Calendar.MONTH);
            int day = greg.get(Calendar.DAY_OF_MONTH);
            int minute = greg.get(Calendar.HOUR_OF_DAY) * 60 + greg.get(Calendar.MINUTE);

            // Run as a foreground service showing the upcoming prayer notification
            Context context = getApplicationContext();
            updatePrayerTimesForDay(year, month, day);
            nextPrayer = getNextPrayerAsAlarm(year, month, day, minute);
            Notification upcomingNotification = AlarmNotifications.buildUpcomingNotification(context, nextPrayer);
            try
            {
                // A failure here is swallowed so the tick receiver below is still registered.
                startForeground(AlarmNotifications.NOTIFICATION_ID_UPCOMING, upcomingNotification);
            }
            catch(Exception e)
            {
            }
        }

        if(mMinuteTickReceiver == null)
            registerOnTickReceiver();

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if(mMinuteTickReceiver != null)
        {
            unregisterReceiver(mMinuteTickReceiver);
            // Cleared so a later start registers the receiver again.
            mMinuteTickReceiver = null;
        }
        nextPrayer = null;

        super.onDestroy();
    }

    private void registerOnTickReceiver()
    {
        mMinuteTickReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Context c = context.getApplicationContext();

                updateNotification(c, false);

                Widget.forceUpdateAll(c, Widget.MAINTENANCE_UPDATE, true);
            }
        };

        IntentFilter filter = new IntentFilter();
        // Time ticks arrive once a minute only to receivers registered at runtime; screen on and
        // user present refresh the notification as soon as the device wakes.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mMinuteTickReceiver, filter);
    }


    public static void updateNotification(Context context, boolean forceRecalc)
    {
        GregorianCalendar greg = new GregorianCalendar();
        int year = greg.get(Calendar.YEAR);
        int month = greg.get(Calendar.MONTH);
        int day = greg.get(Calendar.DAY_OF_MONTH);
        int minute = greg.get(Calendar.HOUR_OF_DAY) * 60 + greg.get(Calendar.MINUTE);

        // For March 5 the key is 2 * 31 + 5 = 67; any other key means the table belongs to another
        // day.
        if(month * 31 + day != dataDay || forceRecalc)
            updatePrayerTimesForDay(year, month, day);

        updateMinutes = minute;
        nextPrayer = getNextPrayerAsAlarm(year, month, day, minute);
        AlarmNotifications.notifyAboutActiveAlarms(context, nextPrayer);
    }

    private static void updatePrayerTimesForDay(int year, int month, int day)
    {
        Options options = Options.getInstance();
        // The Gregorian date of the previous day is what Prayers.getTimes receives, so row 1 is
        // this date.
        Hijri.Date yesterday = Hijri.gregorianPreviousDay(year, month, day);
        Prayers.getTimes(options, yesterday.year, yesterday.month, yesterday.day, timesInMinutes, null);
        dataDay = month * 31 + day;
    }

    private static Alarm getNextPrayerAsAlarm(int refYear, int refMonth, int refDay, int minute)
    {
        // Index 2 of the result is the next prayer id and index 3 is its row in the table.
        int[] currAndNextPrayerInfo = Prayers.findCurrentAndNextPrayer(minute, timesInMinutes);
        int nextPrayerId = currAndNextPrayerInfo[2];
        int nextDay = currAndNextPrayerInfo[3];

        int prayerWhen = timesInMinutes[nextDay][nextPrayerId];
        // A time of 1085 minutes becomes hour 18 and minute 5.
        int hour = prayerWhen / 60;
        int mins = prayerWhen % 60;

        Alarm alarm = new Alarm();

        if(nextDay == 1) // today
        {
            alarm.instanceYear = refYear;
            alarm.instanceMonth = refMonth;
            alarm.instanceDay = refDay;
        }
        else
        {
            Hijri.Date tomorrow = Hijri.gregorianNextDay(refYear, refMonth, refDay);
            alarm.instanceYear = tomorrow.year;
            alarm.instanceMonth = tomorrow.month;
            alarm.instanceDay = tomorrow.day;
        }
        alarm.instanceHour = hour;
        alarm.instanceMinute = mins;
        alarm.event = nextPrayerId;
        return alarm;
    }

    private static boolean isScreenON(Context context)
    {
        try
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20; older releases use isScreenOn. Any failure reports
            // the screen as on.
            return ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH &&
                    pm.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn()));
        }
        catch (Exception e) { return true; }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matches by class name; any exception is reported as not running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }

            return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static void recalculatePeriodTimes(Context c)
    {
        try
        {
            // Forces a recompute even on the same day, and only while the service runs and so has
            // a notification to refresh.
            if(isServiceRunning(c, MaintenanceService.class))
                updateNotification(c, true);
        }
        catch(Exception e)
        {
            Log.w(TAG, "Could not recalculate period times");
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null;  }
}
