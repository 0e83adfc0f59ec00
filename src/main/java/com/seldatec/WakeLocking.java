package com.seldatec;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLocking
{
	/**
	 * A partial wake lock, not yet acquired: the caller acquires and releases it.
	 */
	public static PowerManager.WakeLock createPartialWakeLock(Context context)
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The tag names this lock in the system's wake lock reports.
		return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PG::WakeLocking");
	}
	
	private WakeLocking()
	{
		// Prevents instantiation
	}
}
