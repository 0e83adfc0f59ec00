/*
 * Plays an alarm's audio through one shared, lazily created AsyncAudioPlayer and runs a looping
 * vibration, with two static flags recording whether each was started so that the stop methods act
 * only after a start. Before playing, playAudio may narrow Do Not Disturb to alarms-only, and may
 * return without playing when the ringer is silent or on vibrate. Both decisions match the alarm's
 * type against keywords in the silent-mode option string. Every member is static and the private
 * constructor blocks instances.
 */
package com.seldatec.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import com.seldatec.Options;

// This code is the main audio/vibrator service in charge of playing the alarm sound
// and start vibration cycle. Audio is played asynchronously.

public class AlarmBuzzer
{
  private static final String TAG = "PG::AlarmBuzzer";
  private static final boolean DEBUG = false;

  // Vibration settings
  private static final long[] VIBRATE_PATTERN = { 500, 500 };

  /**
   * Set by playAudio and vibrate and cleared by the stop methods, so a second stop call does
   * nothing.
   */
  private static boolean sAudioStarted = false;
  private static boolean sVibrationStarted = false;
  private static AsyncAudioPlayer sAsyncAudioPlayer;

  /**
   * Synchronized so that concurrent first calls create a single player; it is built on the
   * application context, not the caller's context.
   */
  private static synchronized AsyncAudioPlayer getAsyncAudioPlayer(Context context)
  {
    if (sAsyncAudioPlayer == null)
      sAsyncAudioPlayer = new AsyncAudioPlayer(context.getApplicationContext());
    return sAsyncAudioPlayer;
  }

  public static void stopAudio(Context context)
  {
    if (sAudioStarted)
    {
      // The flag is cleared before stopping, so the next playAudio or stopAudio sees no running
      // audio even if stop() throws.
      sAudioStarted = false;
      AsyncAudioPlayer asyncAudioPlayer = getAsyncAudioPlayer(context);
      asyncAudioPlayer.stop();
    }
  }

  public static void stopVibration(Context context)
  {
    if (sVibrationStarted)
    {
      sVibrationStarted = false;
      // A failed cancel is ignored, and the flag is already cleared.
      try
      {
        ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
      }
      catch (Exception ex)
      {
      }
    }
  }

  public static void playAudio(Context context, Alarm alarm, int times)
  {
    // Stop audio first
    stopAudio(context);

    // Matched with contains, so a value holding "azan" and "iqama" lets only those two types
    // through, and an empty value lets none through.
    String alarmTypes = Options.getInstance().SilentModeAllows();

    try
    {
      // getCurrentInterruptionFilter and setInterruptionFilter need API 24.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        NotificationManager nm = (NotificationManager)context.getSystemService(
            Context.NOTIFICATION_SERVICE);
        int iFilter = nm.getCurrentInterruptionFilter();

        // Hook into the DND setting
        if (iFilter == NotificationManager.INTERRUPTION_FILTER_NONE ||
            iFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        {
          // We have access to set policy?
          if (nm.isNotificationPolicyAccessGranted() && alarm.ID >= 0)
          {
            // INTERRUPTION_FILTER_ALL marks "no change" here; only a matching type switches to
            // ALARMS, and only then is setInterruptionFilter called. Alarms with a negative ID
            // skip this step and the ringer check below.
            int filter = NotificationManager.INTERRUPTION_FILTER_ALL;
            // A type outside these four cases leaves the filter at ALL, so the Do Not Disturb
            // setting stays as it is.
            switch (alarm.type())
            {
            case Alarm.ALARM_TYPE:
              if (alarmTypes.contains("alarm")) filter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
              break;
            case Alarm.DUAA_TYPE:
              if (alarmTypes.contains("duaa")) filter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
              break;
            case Alarm.AZAN_TYPE:
              if (alarmTypes.contains("azan")) filter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
              break;
            case Alarm.IQAMA_TYPE:
              if (alarmTypes.contains("iqama")) filter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
              break;
            }
            // Interested type triggered the alert? let alarms through
            if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS)
              nm.setInterruptionFilter(filter);
          }
        }
      }

      // Check soundMode first
      AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      final int ringerMode = am.getRingerMode();
      // In silent or vibrate mode, a listed type whose keyword is missing returns here, before
      // playback, so sAudioStarted stays false. Other types, and normal ringer mode, go on to
      // play.
      if (alarm.ID >= 0 && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE))
      {
        switch (alarm.type())
        {
        case Alarm.ALARM_TYPE:
          if (!alarmTypes.contains("alarm")) return;
          break;
        case Alarm.DUAA_TYPE:
          if (!alarmTypes.contains("duaa")) return;
          break;
        case Alarm.AZAN_TYPE:
          if (!alarmTypes.contains("azan")) return;
          break;
        case Alarm.IQAMA_TYPE:
          if (!alarmTypes.contains("iqama")) return;
          break;
        }
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      AsyncAudioPlayer asyncAudioPlayer = getAsyncAudioPlayer(context);
      // Plays on the music stream at the alarm's own volume; times is passed on to the player
      // unchanged.
      asyncAudioPlayer.play(alarm.audioUri, alarm.volume, AudioManager.STREAM_MUSIC, times);
    }
    catch (Exception ex)
    {
    }

    // Set after the play attempt so that a later stopAudio stops the shared player.
    sAudioStarted = true;
  }

  public static void vibrate(Context context)
  {
    // The pattern is repeat from the beginning.
    Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    // The AudioAttributes overload needs API 21 and tags the vibration with alarm usage; older
    // devices use the plain pattern call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      vibrator.vibrate(VIBRATE_PATTERN, 0, new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
    else
      vibrator.vibrate(VIBRATE_PATTERN, 0);

    // Lets stopVibration know there is a vibration to cancel.
    sVibrationStarted = true;
  }

  private AlarmBuzzer()
  {
    // Prevents instantiation
  }
}
