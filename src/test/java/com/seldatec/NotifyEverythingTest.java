/*
 * Opens MyPreferences through the menu's settings row and ticks NotifyEverything, which starts
 * MaintenanceService, whose foreground notification title must contain the next prayer. With the
 * service listed as running, a DaylightSaving change must refresh notification 2020 once the
 * settings pause. Unticking the box must then stop the service. nextPrayer builds the expected
 * text through Prayers and Clock.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** "Notify everything", ticked in the settings, runs MaintenanceService with the next prayer in its notification. */
@RunWith(RobolectricTestRunner.class)
public class NotifyEverythingTest {

    @Test
    public void settingsStartTheServiceAndItsNotificationFollowsTheNextPrayer() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        // The notification permission is granted to the application, so the service and the
        // settings can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "settingsMN");
        // The settings are built from the intent the tap started, so they receive what that intent
        // carries.
        ActivityController<MyPreferences> settings = Robolectric.buildActivity(MyPreferences.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((CheckBoxPreference) settings.get().findPreference("NotifyEverything")).setChecked(true);

        // Ticking the box must have started the service; this takes that start request off the
        // recorded list.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MaintenanceService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with the intent it was sent, with flags 0 and start
        // id 1.
        MaintenanceService service = Robolectric.buildService(MaintenanceService.class, started).create().startCommand(0, 1).get();
        assertTrue(title(shadowOf(service).getLastForegroundNotification()).contains(nextPrayer(app)));

        // Android lists the service as running; a changed setting recalculates the times as the settings close.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MaintenanceService.class);
        // The shadowed ActivityManager now reports MaintenanceService among the running services.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        ((CheckBoxPreference) settings.get().findPreference("DaylightSaving")).setChecked(false);
        settings.pause();
        // The notification the settings posted as they paused must already show the next prayer.
        assertTrue(title(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2020)).contains(nextPrayer(app)));

        settings.resume();
        ((CheckBoxPreference) settings.get().findPreference("NotifyEverything")).setChecked(false);
        assertEquals(MaintenanceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** " Fajr @ 6:03 AM" for the next prayer that Prayers gives. */
    private static String nextPrayer(MyApplication app) {
        Calendar now = Calendar.getInstance();
        // The times are computed from the previous day as Hijri.gregorianPreviousDay gives it,
        // into three rows of ten.
        Hijri.Date yesterday = Hijri.gregorianPreviousDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        int[][] times = new int[3][10];
        Prayers.getTimes(Options.getInstance(), yesterday.year, yesterday.month, yesterday.day, times, null);
        int[] next = Prayers.findCurrentAndNextPrayer(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), times);
        // next[2] picks the prayer and next[3] the row of times it is taken from.
        int minutes = times[next[3]][next[2]];
        // The minute count is split for display; for example, 363 gives 6 and 3, shown as " Fajr @
        // 6:03 AM".
        return " " + app.periodNames[next[2]] + " @ " + Clock.formatClockText(minutes / 60, minutes % 60, false, app.amStr, app.pmStr);
    }
}
