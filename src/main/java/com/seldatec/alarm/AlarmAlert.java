package com.seldatec.alarm;

import android.app.Activity;
import android.content.ContentUris;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.seldatec.Clock;
import com.seldatec.Options;
import com.seldatec.R;

import java.util.Calendar;

/**
 * The full-screen alert of a firing alarm, which its notification opens: the clock, the app name,
 * the alarm's message, and snooze (where the notification offers it) and dismiss, which send the
 * notification's state changes. The volume keys snooze, dismiss or keep their use, as the
 * VolumeButtonBehavior option says.
 */
public class AlarmAlert extends Activity
{
	private Alarm mAlarm;
	private AlarmLabels mLabels;
	private boolean mUse24Hrs;
	private TextView mClock;
	
	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			Calendar now = Calendar.getInstance();
			mClock.setText(Clock.formatClockText(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
			                                     mUse24Hrs, mLabels.amStr, mLabels.pmStr));
			// Fires at the next full minute. Example: at 12:00:45 it waits 15 s.
			mClock.postDelayed(this, (60 - now.get(Calendar.SECOND)) * 1000L);
		}
	};
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These flags show the alert over the lock screen, turn the screen on and keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		                     WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
		                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Options options = Options.initialize(this);
		// The alarm ID is the last path segment of the intent's data URI.
		final int ID = (int) ContentUris.parseId(getIntent().getData());
		// The firing alarm's record has moved on already; its message tells of the time it fired.
		final Alarm firing = AlarmStateManager.sFiringAlarm;
		// The firing copy is used only if it is for this same alarm.
		mAlarm = (firing != null && firing.ID == ID) ? firing : Alarm.getAlarm(ID);
		mLabels = new AlarmLabels();
		mLabels.loadFrom(options);
		mUse24Hrs = options.Use24Hrs();
		
		setContentView(R.layout.alarm_alert);
		mClock = (TextView) findViewById(R.id.alert_clock);
		((TextView) findViewById(R.id.alert_app_name)).setText(mLabels.appStr);
		((TextView) findViewById(R.id.alert_message)).setText(mAlarm.summaryFromLabels(mLabels, mUse24Hrs, false));
		
		Button snooze = (Button) findViewById(R.id.alert_snooze_normal);
		snooze.setText(mLabels.snoozeStr);
		snooze.setVisibility(canSnooze() ? View.VISIBLE : View.GONE);
		snooze.setOnClickListener(v -> send("AlertSnoozePressed", Alarm.SNOOZE_STATE));
		
		Button dismiss = (Button) findViewById(R.id.alert_dismiss);
		dismiss.setText(mLabels.closeStr);
		dismiss.setOnClickListener(v -> send("AlertDismissPressed", Alarm.DISMISSED_STATE));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows the time at once and starts the ticks. onPause stops them, so nothing ticks while
		// hidden.
		mTick.run();
	}
	
	@Override
	protected void onPause()
	{
		mClock.removeCallbacks(mTick);
		super.onPause();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		final int key = event.getKeyCode();
		final String behavior = Options.getInstance().VolumeButtonBehavior();
		
		// Down and up are both consumed, so the volume does not change. The action runs only on
		// up, once per press.
		if ((key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN) && !behavior.equals("Off"))
		{
			// "Snooze" dismisses an alarm that cannot snooze.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				if (behavior.equals("Snooze") && canSnooze())
					send("AlertSnoozeKey", Alarm.SNOOZE_STATE);
				else
					send("AlertDismissKey", Alarm.DISMISSED_STATE);
			}
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * As the notification offers it: alarms and fasting reminders with a snooze length.
	 */
	private boolean canSnooze()
	{
		// A snoozeInterval of 0 means no snooze.
		return (mAlarm.is(Alarm.ALARM_TYPE) || mAlarm.is(Alarm.FASTING_TYPE)) && mAlarm.snoozeInterval != 0;
	}
	
	private void send(String tag, int state)
	{
		startService(AlarmStateManager.createStateChangeIntent(this, tag, mAlarm, state));
		// The alert closes whichever button or key sent the state.
		finish();
	}
}
