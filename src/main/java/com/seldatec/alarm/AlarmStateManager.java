package com.seldatec.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.seldatec.Options;
import com.seldatec.WakeLocking;

import java.util.Calendar;

/**
 * The alarm service. Each alarm holds one instance (its next time and state), which AlarmManager
 * starts this service for; the firing notification's snooze and close actions and the alert's
 * buttons start it with a new state. A mute alarm (type 9000) mutes the device when it fires and
 * stays in the snooze state for its mute period (snoozeInterval minutes), whose end unmutes it.
 */
public class AlarmStateManager extends Service
{
	/**
	 * Carries the state the service should enter; onStartCommand treats a missing extra as
	 * FIRED_STATE.
	 */
	private static final String STATE_EXTRA = "com.seldatec.alarm_state";
	
	// Vibration length 1 stops after this; length 2 lasts as long as the alarm fires.
	private static final long SHORT_VIBRATION_MILLIS = 10 * 1000;
	
	/**
	 * The alarm that fires now, as it was when it fired (its record has moved on to the next
	 * instance), or null.
	 */
	static Alarm sFiringAlarm;
	
	/**
	 * Held from fire() until stopFiring(). The 30-minute timeout releases it if the alarm is never
	 * dismissed.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Runs on the main looper and holds the short-vibration stop and the repeat timeout.
	 * stopFiring() drops both, so neither can reach a later firing alarm.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * The tag keeps the intents of one alarm apart, as their PendingIntents differ only by it.
	 */
	public static Intent createStateChangeIntent(Context context, String tag, Alarm alarm, int newState)
	{
		// onStartCommand finds the alarm again by the ID it parses from the intent's data URI.
		return Alarm.buildIntent(context, AlarmStateManager.class, alarm.ID)
		            .setAction(tag)
		            .putExtra(STATE_EXTRA, newState);
	}
	
	private static PendingIntent instanceIntent(Context context, Alarm alarm)
	{
		// The request code is the alarm ID and FLAG_UPDATE_CURRENT replaces any earlier intent, so
		// each alarm has one pending instance. cancel() in unregisterInstance matches it by the
		// same ID and action.
		return PendingIntent.getService(context, alarm.ID,
				createStateChangeIntent(context, "InstanceTime", alarm, Alarm.FIRED_STATE),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Has AlarmManager start this service at the alarm's instance time, also while the device
	 * idles. updateNextAlarm refreshes the upcoming-alarm notification once the caller has saved the
	 * alarm.
	 */
	public static void registerInstance(Context context, Alarm alarm, boolean updateNextAlarm)
	{
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final long time = alarm.getInstanceTime().getTimeInMillis();
		final PendingIntent operation = instanceIntent(context, alarm);
		
		// Plain set() is inexact from KITKAT on, so setExact is used there. From M,
		// setExactAndAllowWhileIdle also fires while the device dozes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
		
		if (updateNextAlarm)
		{
			final Context appContext = context.getApplicationContext();
			// Posting defers the refresh past the current main-thread task, so it reads the alarm
			// after the caller's save().
			new Handler(Looper.getMainLooper()).post(() -> updateNextAlarm(appContext));
		}
	}
	
	/**
	 * Cancels the alarm's instance. A mute alarm in its mute period unmutes, and a firing alarm
	 * stops.
	 */
	public static void unregisterInstance(Context context, Alarm alarm)
	{
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(instanceIntent(context, alarm));
		
		// Ends the mute period early, as its end would: the mode stored when muting is restored.
		// SILENT_STATE keeps fixAlarmInstances from treating the alarm as snoozed.
		if (alarm.is(Alarm.MUTE_TYPE) && alarm.instanceState == Alarm.SNOOZE_STATE)
		{
			alarm.setRingerModeOrFilterModeBasedOnAlarm(context);
			alarm.instanceState = Alarm.SILENT_STATE;
			alarm.save();
		}
		
		// Only the alarm that is firing now gets stopped; onStartCommand sends DISMISSED_STATE to
		// stopFiring().
		if (sFiringAlarm != null && sFiringAlarm.ID == alarm.ID)
			context.startService(createStateChangeIntent(context, "Unregistered", alarm, Alarm.DISMISSED_STATE));
	}
	
	public static void deleteInstanceAndUpdateParent(Context context, Alarm alarm, boolean updateNextAlarm)
	{
		unregisterInstance(context, alarm);
		
		if (updateNextAlarm)
			updateNextAlarm(context);
	}
	
	/**
	 * Registers every active alarm again. recalculate gives each pending instance a new time, as
	 * prayer times or the code may have changed; otherwise only missed instances get one. Snoozed
	 * instances and mute periods keep their time.
	 */
	public static void fixAlarmInstances(Context context, boolean recalculate)
	{
		final Calendar now = Calendar.getInstance();
		
		for (Alarm alarm : Alarm.getActiveAlarms())
		{
			// Snoozed instances and mute periods always keep their time. Past instances always get
			// a new one, and future ones do too when recalculate is set.
			if (alarm.instanceState == Alarm.SNOOZE_STATE ||
				(!recalculate && alarm.getInstanceTime().after(now)))
				registerInstance(context, alarm, false);
			else
				alarm.createInstanceAfter(context, now, false);
		}
		
		updateNextAlarm(context);
	}
	
	private static void updateNextAlarm(Context context)
	{
		Alarm next = null;
		// Picks the earliest next instance over every type; null when none is active.
		for (int type : new int[] { Alarm.ALARM_TYPE, Alarm.FASTING_TYPE, Alarm.DUAA_TYPE,
		                            Alarm.AZAN_TYPE, Alarm.IQAMA_TYPE, Alarm.MUTE_TYPE })
		{
			Alarm alarm = Alarm.getNextAlarmOfType(type);
			if (alarm != null && (next == null || alarm.instanceIsBefore(next)))
				next = alarm;
		}
		
		AlarmNotifications.broadcastNextAlarm(context, next);
		AlarmNotifications.notifyAboutActiveAlarms(context, null);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// AlarmManager may start the service in a fresh process, so Options must be loaded before
		// any alarm is read.
		Options.initialize(getApplicationContext());
		
		// A start without data names no alarm and only leads to the stop check below.
		if (intent != null && intent.getData() != null)
		{
			Alarm alarm = Alarm.getAlarm((int) ContentUris.parseId(intent.getData()));
			int state = intent.getIntExtra(STATE_EXTRA, Alarm.FIRED_STATE);
			
			if (state == Alarm.FIRED_STATE)
				fire(alarm);
			else if (state == Alarm.SNOOZE_STATE)
				snooze(alarm);
			else
				stopFiring();
		}
		
		// The service outlives this start only while an alarm fires; dismiss, snooze or the repeat
		// timeout stop it later.
		if (sFiringAlarm == null)
			stopSelf();
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// Destruction silences the alarm and releases the wake lock, like a dismiss.
		stopFiring();
		super.onDestroy();
	}
	
	private void fire(Alarm alarm)
	{
		// A disabled or deleted alarm does nothing here, and no next instance is created.
		if (!alarm.isActive())
			return;
		
		// The next instance comes after this one, even if AlarmManager is early.
		Calendar after = alarm.getInstanceTime();
		Calendar now = Calendar.getInstance();
		if (now.after(after))
			after = now;
		
		if (alarm.is(Alarm.MUTE_TYPE))
		{
			// A fire outside the snooze state starts the mute period. A fire in the snooze state
			// is the period's end, which restores the mode and moves on. The period is counted
			// from the instance time, not from now, so late delivery does not stretch it.
			boolean muting = alarm.instanceState != Alarm.SNOOZE_STATE;
			
			// Muting stores the prior mode in volume; the end of the mute period restores it.
			if (alarm.setRingerModeOrFilterModeBasedOnAlarm(this) && muting)
				snoozeFrom(alarm, alarm.getInstanceTime());
			else
				moveOn(alarm, after);
			return;
		}
		
		// On Eid, fasting reminders are skipped without sound; only the next instance is created.
		if (alarm.is(Alarm.FASTING_TYPE) &&
			alarm.isEID(alarm.getInstanceTime(), Options.getInstance().AdjustHijri()))
		{
			alarm.createInstanceAfter(this, after, true);
			return;
		}
		
		// Only one alarm fires at a time; the previous one's sound, notification and wake lock are
		// cleared first.
		stopFiring();
		sFiringAlarm = alarm;
		mWakeLock = WakeLocking.createPartialWakeLock(this);
		mWakeLock.acquire(30 * 60 * 1000L);
		
		AlarmNotifications.notifyAboutFiringAlarm(this, alarm);
		
		// Alarms and fasting reminders repeat their sound as often as a negative repeat says, or
		// loop until silenced; a duaa, azan or iqama plays once.
		final boolean repeats = alarm.is(Alarm.ALARM_TYPE) || alarm.is(Alarm.FASTING_TYPE);
		// Times to play: 1 for a duaa, azan or iqama. A repeat of -3 gives 3, and a repeat of 0 or
		// more gives 0, which AsyncAudioPlayer loops.
		AlarmBuzzer.playAudio(this, alarm, !repeats ? 1 : alarm.repeat < 0 ? -alarm.repeat : 0);
		
		if (alarm.vibrate > 0)
		{
			AlarmBuzzer.vibrate(this);
			// Vibration length 1 is cut after SHORT_VIBRATION_MILLIS; any other positive length
			// runs until stopFiring().
			if (alarm.vibrate == 1)
				mHandler.postDelayed(() -> AlarmBuzzer.stopVibration(this), SHORT_VIBRATION_MILLIS);
		}
		
		// A positive repeat silences the alarm after that many minutes.
		if (repeats && alarm.repeat > 0)
			mHandler.postDelayed(() -> { stopFiring(); stopSelf(); }, alarm.repeat * 60 * 1000L);
		
		// The record moves on now, so the alarm fires again even if this instance is never dismissed.
		moveOn(Alarm.getAlarm(alarm.ID), after);
	}
	
	/**
	 * A weekly alarm with no weekday fires once; any other gets its next instance.
	 */
	private void moveOn(Alarm alarm, Calendar after)
	{
		// A weekly alarm with no weekday is a one-time alarm: it is disabled rather than
		// rescheduled.
		if (alarm.days.isWeeklySchedule() && alarm.days.noDaysSelectedInWeeklySchedule())
		{
			alarm.enabled = false;
			alarm.save();
			// No new instance is registered on this path, so the upcoming-alarm notification is
			// refreshed here.
			updateNextAlarm(this);
		}
		else
			alarm.createInstanceAfter(this, after, true);
	}
	
	private void snooze(Alarm alarm)
	{
		// Snoozing from the notification or alert silences the alarm first, even if it is no
		// longer active.
		stopFiring();
		if (!alarm.isActive())
			return;
		
		snoozeFrom(alarm, Calendar.getInstance());
	}
	
	/** The alarm's instance moves to snoozeInterval minutes after time, in the snooze state. */
	private void snoozeFrom(Alarm alarm, Calendar time)
	{
		// Changes the given Calendar: an interval of 10 from 05:00 gives 05:10.
		time.add(Calendar.MINUTE, alarm.snoozeInterval);
		alarm.updateInstanceTime(time);
		alarm.instanceState = Alarm.SNOOZE_STATE;
		// Registering before save() is safe because registerInstance posts its notification
		// refresh, which runs after the save.
		registerInstance(this, alarm, true);
		alarm.save();
	}
	
	@SuppressWarnings("deprecation")
	private void stopFiring()
	{
		// null removes every pending callback and message of this handler.
		mHandler.removeCallbacksAndMessages(null);
		AlarmBuzzer.stopAudio(this);
		AlarmBuzzer.stopVibration(this);
		
		if (sFiringAlarm != null)
			AlarmNotifications.clearNotification(this, sFiringAlarm);
		// true also removes the foreground notification; the boolean overload is deprecated, hence
		// the suppression.
		stopForeground(true);
		sFiringAlarm = null;
		
		// The timeout may already have released the lock, and releasing an unheld lock throws.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock = null;
	}
}
