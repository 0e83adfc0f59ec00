/*
 * Checks that alarms the app schedules play when AlarmManager fires them. Each test schedules an
 * alarm, fires the next alarm held by ShadowAlarmManager, and builds AlarmStateManager from the
 * service intent that firing started. It then idles the loopers so the player and the receiver
 * finish their work. Every MediaPlayer created is recorded in players, so players.get(0) is the
 * first sound played. fajrAfter recomputes Fajr from Prayers to give the expected trigger times.
 */
package com.seldatec.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.seldatec.AppHost;
import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.R;
import com.seldatec.lunar.Hijri;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** An alarm that the app set goes off when AlarmManager starts AlarmStateManager at its time. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiresTest {
    /**
     * Filled by the create listener in creation order, with a fresh list for each test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        // Every data source reports a 1000 ms duration and no preparation delay, so preparing a
        // player does not fail for lack of media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void fajrAzanFromTheAudioPageFiresAtFajrAndMovesToTheNextFajr() throws Exception {
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        // The notification permission is granted, so the service can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppHost.tap(activity, "audioMN");
        AppHost.tap(activity, "azanAD0");
        // Called with these arguments, the callback turns on the Fajr azan just chosen on the
        // audio page.
        activity.boundCallbacks.get("activateSA").run(1, 1, 0);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Calendar fajr = fajrAfter(Calendar.getInstance());
        // The alarm is scheduled for the first Fajr after now, as computed independently.
        assertEquals(fajr.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        Notification notification = shadowOf(fire(app, alarms)).getLastForegroundNotification();
        assertEquals(1, notification.actions.length); // close: an azan has no snooze
        // The notification's full-screen intent opens AlarmAlert.
        assertEquals(AlarmAlert.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        idleAllLoopers();
        assertEquals(Alarm.buildAudioUriFromFileRawID(R.raw.fajr), shadowOf(players.get(0)).getSourceUri());
        assertFalse(players.get(0).isLooping()); // an azan plays once
        // After it fires, the azan moves to the first Fajr strictly after the one that played,
        // which is normally the next day's.
        long next = fajrAfter(fajr).getTimeInMillis();
        assertEquals(next, Alarm.getAlarm(Alarm.AZAN_TYPE).getInstanceTime().getTimeInMillis());
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmVibratesTenSecondsAndFallsSilentAfterItsMinutes() {
        AppHost.forgetEarlierApp();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // No activity is started here, so Options is set up directly before the alarm's defaults
        // are used.
        Options.initialize(app);
        Alarm alarm = new Alarm();
        alarm.useDefaultsForID(app, Alarm.ALARM_TYPE);
        alarm.vibrate = 1; // short
        alarm.repeat = 1; // silence after 1 minute
        alarm.enabled = true;
        // Computes the alarm's next instance and schedules it, which gives fire an alarm to pick
        // up.
        alarm.updateInstance(app);

        AlarmStateManager service = fire(app, shadowOf(app.getSystemService(AlarmManager.class)));
        idleAllLoopers();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Unlike the azan, a plain alarm loops its sound.
        assertTrue(players.get(0).isLooping());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Eleven seconds is one second past the short vibration's ten seconds.
        main.idleFor(Duration.ofSeconds(11));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // A further minute reaches the repeat of 1 minute, after which the alarm falls silent.
        main.idleFor(Duration.ofMinutes(1));
        idleAllLoopers();
        // The player has been released, its notification is cancelled and the service stops
        // itself.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2021));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** AlarmManager's next alarm goes off: its PendingIntent starts the service. */
    private static AlarmStateManager fire(MyApplication app, ShadowAlarmManager alarms) {
        // Firing runs the alarm's PendingIntent, which records a started service intent instead of
        // running the service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The service is built from that intent, created and started with flags 0 and start id 1,
        // as the system would deliver it.
        return Robolectric.buildService(AlarmStateManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** The first Fajr after the time, as Prayers gives each day's times. */
    static Calendar fajrAfter(Calendar time) {
        // The loop has no upper bound and returns the first Fajr found. At 10:00, after today's
        // Fajr, days -1 and 0 fail and day 1 returns tomorrow's Fajr.
        for (int days = -1; ; days++) {
            Calendar day = (Calendar) time.clone();
            day.add(Calendar.DATE, days);
            // getTimes is given the previous day in Hijri form, and row 1 then holds this day's
            // times, as in the settings tests.
            Hijri.Date before = Hijri.gregorianPreviousDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            int[][] times = new int[3][10];
            Prayers.getTimes(Options.getInstance(), before.year, before.month, before.day, times, null);
            // Fajr is stored as minutes from midnight: 290 gives hour 4, minute 50.
            Calendar fajr = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), times[1][0] / 60, times[1][0] % 60);
            // Only a strictly later Fajr counts, so passing a Fajr itself returns the following
            // one.
            if (fajr.after(time)) return fajr;
        }
    }

    /** The audio player and AlarmInitReceiver work on threads of their own. */
    static void idleAllLoopers() {
        // Three passes, because idling one looper can post work to a looper that was already idled
        // in the same pass.
        for (int pass = 0; pass < 3; pass++)
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
    }
}
