package com.seldatec.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.seldatec.R;

/**
 * Plays one sound at a time on its own background thread. The stream's volume is set for the
 * sound and restored when it stops.
 */
class AsyncAudioPlayer
{
	private static final String TAG = "PG::AsyncAudioPlayer";
	
	private final Context mContext;
	private final Handler mHandler;
	
	// Only touched on the player's thread.
	private MediaPlayer mPlayer;
	/**
	 * Kept from the start of a sound so stopPlayer restores the same stream to its earlier volume.
	 */
	private int mStreamType, mPriorVolume;
	
	AsyncAudioPlayer(Context appContext)
	{
		mContext = appContext;
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		// Every play and stop runs in posting order on this thread, so a stop posted after a play
		// always follows it.
		mHandler = new Handler(thread.getLooper());
	}
	
	/**
	 * Plays the sound at volume index volume of streamType, times times in a row, or in a
	 * loop until stop() when times is 0 or less. Uri.EMPTY is silence, and a sound that
	 * cannot be played is replaced by the fallback ring.
	 */
	void play(final Uri audioUri, final int volume, final int streamType, final int times)
	{
		mHandler.post(() -> startPlayer(audioUri, volume, streamType, times));
	}
	
	void stop()
	{
		mHandler.post(this::stopPlayer);
	}
	
	private void startPlayer(Uri audioUri, int volume, int streamType, final int times)
	{
		// Stopping first restores the previous sound's volume, so mPriorVolume below reads the
		// true earlier level.
		stopPlayer();
		if (Uri.EMPTY.equals(audioUri))
			return;
		
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mPlayer = new MediaPlayer();
		mStreamType = streamType;
		mPriorVolume = audioManager.getStreamVolume(streamType);
		
		try
		{
			try
			{
				prepare(audioUri);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Playing the fallback ring instead of " + audioUri + ": " + e);
				// A MediaPlayer must be reset before it takes a new data source.
				mPlayer.reset();
				prepare(Alarm.buildAudioUriFromFileRawID(R.raw.fallbackring));
			}
			
			// Volume changes only once a sound is prepared; if the fallback fails too, the volume
			// is never touched.
			audioManager.setStreamVolume(streamType, volume, 0);
			mPlayer.setLooping(times <= 0);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				private int played = 1;
				
				@Override
				public void onCompletion(MediaPlayer player)
				{
					// played counts finished runs: with times 3, the sound restarts twice, then
					// stops.
					if (played++ < times)
						player.start();
					else
						stopPlayer();
				}
			});
			mPlayer.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, "Could not play " + audioUri + ": " + e);
			// Stopping here also restores the stream's volume.
			stopPlayer();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void prepare(Uri audioUri) throws Exception
	{
		mPlayer.setDataSource(mContext, audioUri);
		mPlayer.setAudioStreamType(mStreamType);
		mPlayer.prepare();
	}
	
	private void stopPlayer()
	{
		if (mPlayer == null)
			return;
		
		mPlayer.release();
		mPlayer = null;
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
			.setStreamVolume(mStreamType, mPriorVolume, 0);
	}
}
