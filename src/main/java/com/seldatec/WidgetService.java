/*
 * Keeps the widget ticking once per minute. While alive, the service listens for ACTION_TIME_TICK,
 * and each tick or start command sends PER_MINUTE_UPDATE to Widget.
 */
package com.seldatec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class WidgetService extends Service {

  private static final IntentFilter INTENT_FILTER = new IntentFilter();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    performUpdate();
    // START_STICKY asks the system to recreate the service if it is killed, so the minute ticks
    // resume.
    return START_STICKY;
  }

  private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      performUpdate();
    }
  };

  static {
    INTENT_FILTER.addAction(Intent.ACTION_TIME_TICK);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Paired with the unregister in onDestroy; the tick is only received while this registration
    // stands.
    registerReceiver(timeChangedReceiver, INTENT_FILTER);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(timeChangedReceiver);
  }

  private void performUpdate() {
    Log.d("WidgetService", "performUpdate");
    Intent intent = new Intent(WidgetService.this, Widget.class);
    intent.setAction(Widget.PER_MINUTE_UPDATE);
    sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
