package com.seldatec.alarm;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work, one piece after another, on a single background thread.
 */
final class AsyncHandler
{
	/**
	 * All posts share one thread, so they run in posting order and never at the same time.
	 */
	private static final Handler sHandler;
	
	static
	{
		HandlerThread thread = new HandlerThread("PG::AsyncHandler");
		thread.start();
		sHandler = new Handler(thread.getLooper());
	}
	
	static void post(Runnable runnable)
	{
		sHandler.post(runnable);
	}
	
	private AsyncHandler()
	{
		// Prevents instantiation
	}
}
