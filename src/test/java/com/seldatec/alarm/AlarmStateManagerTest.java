/*
 * Drives AlarmStateManager the way Android would. Each test builds an enabled alarm whose
 * updateInstance registers it with the shadow AlarmManager, then "fires" it by starting the
 * service with the intent saved in that PendingIntent. The fields keep the shadows of
 * AlarmManager, AudioManager and NotificationManager, the service controller made on the first
 * firing and reused after it, and every ShadowMediaPlayer created. Assertions read the scheduled
 * trigger times, posted notifications, the playing source and the ringer mode. The cases are:
 * registration and re-registration at boot, firing and moving to the next instance, a one-shot
 * weekly alarm, snooze and dismiss, mute reminders, and a fasting reminder that skips Eid.
 */
package com.seldatec.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.seldatec.AppHost;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.R;
import com.seldatec.lunar.Hijri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmStateManagerTest {
    private MyApplication app;
    private ShadowAlarmManager alarmManager;
    private AudioManager audio;
    private NotificationManager notifications;
    /**
     * Null until the first fireNextScheduled; later firings and notification actions go to this
     * same service, whose foreground notification and self-stop are checked.
     */
    private ServiceController<AlarmStateManager> service;
    /**
     * Filled by the create listener set in setUp, so index 0 is the first player the service
     * created in the test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts each test as a new process would, before Options is initialized for it.
        AppHost.forgetEarlierApp();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Options.initialize(app);
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every audio source reports a 1000 ms length with no preparation delay, so the service's
        // player can prepare and start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void alarmIsRegisteredAtItsInstanceTimeAndAgainAtBoot() {
        Alarm alarm = enabledAlarm(Alarm.ALARM_TYPE, 6 * 60);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.getNextScheduledAlarm();
        // The trigger time equals the alarm's instance time exactly, with no offset.
        assertEquals(alarm.getInstanceTime().getTimeInMillis(), scheduled.triggerAtTime);
        Intent intent = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmStateManager.class.getName(), intent.getComponent().getClassName());
        // The alarm's ID is carried as the last segment of the intent's data URI.
        assertEquals(Alarm.ALARM_TYPE, ContentUris.parseId(intent.getData()));

        // getNextScheduledAlarm above consumed the registration, so finding one here at the same
        // time shows that fixAlarmInstances registered the alarm again.
        AlarmStateManager.fixAlarmInstances(app, false);
        assertEquals(alarm.getInstanceTime().getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void firedAlarmSoundsNotifiesAndMovesToItsNextInstance() {
        Alarm alarm = enabledAlarm(Alarm.ALARM_TYPE, 6 * 60);
        fireNextScheduled();

        Notification notification = posted(2021);
        assertNotNull(notification);
        assertEquals(2, notification.actions.length); // snooze and close
        // The full-screen intent opens the AlarmAlert activity over the lock screen.
        assertEquals(AlarmAlert.class.getName(), saved(notification.fullScreenIntent).getComponent().getClassName());
        // No player has started until the loopers run.
        idleAllLoopers();
        assertEquals(alarm.audioUri, players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The music stream takes the volume of 4 that enabledAlarm gave the alarm.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Every weekday is on, so the next instance is the same clock time one day later, both in
        // the saved record and in AlarmManager.
        Calendar next = alarm.getInstanceTime();
        next.add(Calendar.DATE, 1);
        assertEquals(next, Alarm.getAlarm(Alarm.ALARM_TYPE).getInstanceTime());
        assertEquals(next.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void weeklyAlarmWithNoWeekdayFiresOnce() {
        Alarm once = enabledAlarm(Alarm.ALARM_TYPE, 6 * 60);
        once.days.setAllWeekdaysOff();
        // Re-registers the instance after clearing the weekdays.
        once.updateInstance(app);
        fireNextScheduled();
        assertNotNull(posted(2021));
        // After its single firing the record is disabled and nothing is left in AlarmManager.
        assertTrue(!Alarm.getAlarm(once.ID).enabled && alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void snoozeFromTheNotificationAndDismissFromTheAlert() {
        enabledAlarm(Alarm.ALARM_TYPE, 6 * 60);
        fireNextScheduled();

        // Taken before the snooze action; the check allows one minute either way around the
        // 7-minute snoozeInterval.
        long snoozedFrom = Calendar.getInstance().getTimeInMillis();
        // actions[0] is the snooze action; the service gets it as its second start.
        service.withIntent(saved(posted(2021).actions[0].actionIntent)).startCommand(0, 2);
        // Snoozing removes the posted alarm notification.
        assertNull(posted(2021));
        Alarm snoozed = Alarm.getAlarm(Alarm.ALARM_TYPE);
        assertEquals(Alarm.SNOOZE_STATE, snoozed.instanceState);
        assertEquals(snoozedFrom + 7 * 60000, alarmManager.peekNextScheduledAlarm().triggerAtTime, 60000d);

        // The snoozed alarm fires again, so an alert can be opened for it.
        fireNextScheduled();
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class,
                Alarm.buildIntent(app, AlarmAlert.class, Alarm.ALARM_TYPE)).setup().get();
        // The alert's message is the alarm summary built from default labels and the user's
        // 24-hour setting.
        assertEquals(snoozed.summaryFromLabels(new AlarmLabels(), Options.getInstance().Use24Hrs(), false),
                ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        // With the volume keys set to dismiss, releasing volume-down closes the alert.
        Options.getInstance().setVolumeButtonBehavior("Dismiss");
        Options.getInstance().saveToXMLFileAsync();
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(alert.isFinishing());

        // The alert's dismissal started the service; that intent arrives as its third start.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // After dismissal no alarm is firing, the service has stopped itself and the instance is
        // silent.
        assertNull(AlarmStateManager.sFiringAlarm);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Alarm.SILENT_STATE, Alarm.getAlarm(Alarm.ALARM_TYPE).instanceState);
    }

    @Test
    public void muteAlarmSilencesTheRingerForItsPeriod() {
        // Set to normal first, so the change to silent and back can be seen.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // enabledAlarm gives this alarm volume -1 and a 30-minute snoozeInterval, which is the
        // length of the silent period checked below.
        Alarm mute = enabledAlarm(Alarm.MUTE_REMINDER_PAGE_BEGIN_ID, 13 * 60);
        Calendar start = mute.getInstanceTime();

        fireNextScheduled();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Alarm muted = Alarm.getAlarm(mute.ID);
        assertEquals(Alarm.SNOOZE_STATE, muted.instanceState);
        // The alarm stays in snooze state, set to fire again 30 minutes after its start.
        assertEquals(start.getTimeInMillis() + 30 * 60000, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // The second firing ends the period: the ringer goes back to normal, the instance moves to
        // the next day, and no foreground notification was posted.
        fireNextScheduled();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        start.add(Calendar.DATE, 1);
        assertEquals(start, Alarm.getAlarm(mute.ID).getInstanceTime());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void fastingReminderSkipsEid() {
        Alarm fasting = enabledAlarm(Alarm.FASTING_TYPE + 1, 4 * 60);
        // A yearly Hijri schedule: days 1 to 7 of month 9.
        fasting.days = new AlarmSchedule(0);
        fasting.days.configureAsYearlySchedule(true);
        fasting.days.setMonth(9, true);
        fasting.days.setDaysOfMonth(1, 7, true);
        // Its instance falls on Eid al-Fitr of next Hijri year, as after a change of the Hijri adjustment.
        Calendar now = Calendar.getInstance();
        // The current Hijri year plus one, with no adjustment.
        int year = Hijri.GregorianToHijri(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0).year + 1;
        // The instance is put straight on day 1 of month 9 at 4:00, instead of being computed from
        // the schedule.
        fasting.updateInstanceTime(fasting.buildCalendarFrom(Hijri.HijriToGregorian(year, 9, 1, 0), 4 * 60, 0));
        fasting.save();

        // The service is started directly with a state-change intent that asks for the fired
        // state, not through AlarmManager.
        service = Robolectric.buildService(AlarmStateManager.class,
                AlarmStateManager.createStateChangeIntent(app, "InstanceTime", fasting, Alarm.FIRED_STATE)).create().startCommand(0, 1);
        // Nothing is shown and no player is created for that day.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(players.isEmpty());
        Hijri.Date secondOfShawwal = Hijri.HijriToGregorian(year, 9, 2, 0);
        // The instance moves to the next day, the 2nd of month 9, at the same 4:00.
        assertEquals(fasting.buildCalendarFrom(secondOfShawwal, 4 * 60, 0), Alarm.getAlarm(fasting.ID).getInstanceTime());
    }

    /** An enabled alarm at a clock time, switched on as the editor does it. */
    private Alarm enabledAlarm(int ID, int minutesOfDay) {
        Alarm alarm = new Alarm();
        alarm.ID = ID;
        alarm.minutesEorR = minutesOfDay;
        alarm.days.setAllWeekdaysOn();
        alarm.audioUri = Alarm.buildAudioUriFromFileRawID(R.raw.alarm1);
        // Mute alarms get volume -1 and a 30-minute snooze; all others get volume 4 and 7 minutes.
        alarm.volume = alarm.is(Alarm.MUTE_TYPE) ? -1 : 4;
        alarm.snoozeInterval = alarm.is(Alarm.MUTE_TYPE) ? 30 : 7;
        alarm.repeat = 0;
        alarm.enabled = true;
        // Saves the instance and registers it with AlarmManager, as the first test checks.
        alarm.updateInstance(app);
        return alarm;
    }

    /** AlarmManager's next alarm goes off: it starts the service with its intent. */
    private void fireNextScheduled() {
        // getNextScheduledAlarm removes the earliest registration, so each call fires the next
        // remaining one.
        Intent intent = saved(alarmManager.getNextScheduledAlarm().operation);
        // The first firing creates the service; later firings send their intents to the same
        // instance.
        if (service == null)
            service = Robolectric.buildService(AlarmStateManager.class, intent).create().startCommand(0, 1);
        else
            service.withIntent(intent).startCommand(0, 1);
    }

    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** The audio player works on its own thread. */
    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }
}
