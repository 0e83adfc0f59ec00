/*
 * Sends Android's boot and time-zone broadcasts through the application and checks what the app
 * registers afterwards. A record left enabled with an instance in the past gets its next daily
 * time. A zone without daylight saving turns that option off and puts the Fajr azan at its
 * recomputed time. After each broadcast all loopers are idled so the handed-off work finishes
 * before the assertions.
 */
package com.seldatec.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.seldatec.AppHost;
import com.seldatec.MyApplication;
import com.seldatec.Options;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Android's boot, time and time-zone broadcasts reach AlarmInitReceiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsReRegisteredTest {
    private MyApplication app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        AppHost.forgetEarlierApp();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Options.initialize(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void afterBootAnAlarmMissedWhileOffGetsItsNextTime() {
        // The record as a reboot leaves it: on, its 6:00 instance passed, nothing in AlarmManager.
        Alarm alarm = new Alarm();
        alarm.ID = Alarm.ALARM_TYPE;
        alarm.minutesEorR = 6 * 60;
        alarm.days.setAllWeekdaysOn();
        alarm.enabled = true;
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 6);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Two days back, so the saved instance has passed whatever the test's clock reads.
        time.add(Calendar.DATE, -2);
        alarm.updateInstanceTime(time);
        alarm.save();

        receive(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        while (!time.after(Calendar.getInstance())) time.add(Calendar.DATE, 1);
        assertEquals(time.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // The wake lock taken for the boot work is released by the end.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void timeZoneWithoutDaylightSavingTurnsItOffAndMovesPrayerAlarms() {
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the app stays at +2 with daylight saving
        try {
            Alarm fajrAzan = new Alarm();
            // The defaults for the azan type give a Fajr azan.
            fajrAzan.useDefaultsForID(app, Alarm.AZAN_TYPE);
            fajrAzan.enabled = true;
            fajrAzan.updateInstance(app);

            receive(Intent.ACTION_TIMEZONE_CHANGED);
            assertFalse(Options.getInstance().DaylightSaving());
            // The new registration matches the next Fajr after now, as AlarmFiresTest.fajrAfter
            // computes it.
            assertEquals(AlarmFiresTest.fajrAfter(Calendar.getInstance()).getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        } finally {
            // Puts the phone's zone back for later tests.
            TimeZone.setDefault(phone);
        }
    }

    /** Android sends the broadcast; the receiver hands its work to AsyncHandler's thread. */
    private void receive(String action) {
        app.sendBroadcast(new Intent(action));
        AlarmFiresTest.idleAllLoopers();
    }
}
