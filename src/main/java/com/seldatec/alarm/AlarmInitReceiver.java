package com.seldatec.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.seldatec.MaintenanceService;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.WakeLocking;
import com.seldatec.widget.Widget;

import java.util.Date;
import java.util.TimeZone;

/**
 * Listens for boot, time, time zone, locale and package replacement broadcasts
 * and re-schedules the alarm instances accordingly.
 */
public class AlarmInitReceiver extends BroadcastReceiver
{

  /**
   * From Android N the locked-boot broadcast is used, so alarms are rescheduled before the user
   * unlocks the device.
   */
  private static final String ACTION_BOOT_COMPLETED =
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
          ? Intent.ACTION_LOCKED_BOOT_COMPLETED
          : Intent.ACTION_BOOT_COMPLETED);

  private final boolean DEBUG = false;
  private final String TAG = "PG::AlarmInitReceiver";

  @Override
  //
  // Master trigger to kick-start alarm management
  //
  public void onReceive(final Context context, final Intent intent)
  {
    final String action = intent.getAction();
    if (action == null)
      return;

    // We only process very essential events
    if (!(action.equals(ACTION_BOOT_COMPLETED) ||
          action.equals(Intent.ACTION_TIME_CHANGED) ||
          action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
          action.equals(Intent.ACTION_LOCALE_CHANGED) ||
          action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)))
      return;

    // goAsync() keeps the broadcast alive past onReceive. The result must be finished on every
    // path, which the finally block does.
    final PendingResult result = goAsync();
    // Grab the wake lock
    final PowerManager.WakeLock wl = WakeLocking.createPartialWakeLock(context);

    // The timeout is 30*60*1000 = 1,800,000 ms, so the lock is released even if the worker never
    // reaches finally.
    wl.acquire(30*60*1000L); // wait at most 30 minutes for Pending threads to finish

    // Execute asynchronously
    AsyncHandler.post(new Runnable() {
      @Override public void run() {
        try
        {
          // First get the global preference object
          final MyApplication app = (MyApplication)context.getApplicationContext();
          final Options options = Options.initialize(app);

          final int timeZoneDifference, minFromMe, totalDiff;
          final TimeZone myTZ;
          final java.util.Date now;
          final boolean dstOn;

          if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
              action.equals(Intent.ACTION_TIME_CHANGED))
          {
            dstOn = options.DaylightSaving();
            // This is the configured offset in minutes, plus 60 when the app's own DST flag is on.
            timeZoneDifference = options.TimeZone()+(dstOn?60:0);

            myTZ = TimeZone.getDefault();
            minFromMe = myTZ.getRawOffset()/60000;

            now = new java.util.Date();
            // This is the phone's raw offset in minutes, plus 60 when the phone is in DST now. For
            // example, a raw offset of +180 in DST gives 240. Against an app setting of 180 with
            // DST off, 240 > 180, so DST is switched on.
            totalDiff = minFromMe + (myTZ.getOffset(now.getTime())/60000>minFromMe||myTZ.inDaylightTime(now)?60:0);
            // The comparison only flips the DST flag. A change of the base offset itself is never
            // written back to options.
            if (totalDiff>timeZoneDifference&&!dstOn)
            {
              options.setDaylightSaving(true); // put it in synch with phone
              options.saveToXMLFileNOW();

              Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);

              // Activities relying on these parameters
              MaintenanceService.recalculatePeriodTimes(app);

              // Let us regenerate our intents
              AlarmStateManager.fixAlarmInstances(context, true);
            }
            else if (totalDiff<timeZoneDifference&&dstOn)
            {
              options.setDaylightSaving(false); // put it in synch with phone
              options.saveToXMLFileNOW();

              Widget.forceUpdateAll(app, Widget.APP_FORCED_UPDATE, true);

              // Activities relying on these parameters
              MaintenanceService.recalculatePeriodTimes(app);

              // Let us regenerate our intents
              AlarmStateManager.fixAlarmInstances(context, true);
            }
            else
            {
              // Just fix the intents
              AlarmStateManager.fixAlarmInstances(context, false);
            }
          }
          else if (action.equals(ACTION_BOOT_COMPLETED))
            AlarmStateManager.fixAlarmInstances(context, false);
          else
          {
            // A locale change or package replacement regenerates all intents, because labels or
            // code may differ.
            AlarmStateManager.fixAlarmInstances(context, true);
          }

          // Finally start or stop maintenance service accordingly
          app.toggleMaintenanceService(options.NotifyEverything());
        }
        catch (Exception ex)
        {
          Log.w(TAG, "Probably cannot access shared preferences: " + ex.toString());
        }
        finally
        {
          // Finishing the broadcast before releasing the lock keeps the device awake until the
          // result is delivered.
          result.finish();
          wl.release();
        }
      }
    });
  }
}
