package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** The rak'a counter: sujood counted by the proximity sensor, the log of the prayers, the instructions. */
@RunWith(RobolectricTestRunner.class)
public class RakaaPageTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    /** The face near the sensor, then away: the app counts it once it stayed near 2.1 s of its (real) clock. */
    private void sujood() throws InterruptedException {
        // 0 is near; 5, the maximum range set in the test, is away.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        // A real sleep, since the 2.1 s is measured on the real clock; 2200 ms clears it.
        Thread.sleep(2200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
    }

    @Test
    public void theProximitySensorCountsAPrayerOfOneRakaaIntoTheLog() throws Exception {
        // The range is set before the sensor is added, so 5 reads as the far end.
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        // The proximity wake lock level must be supported for the page to take one.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        Options.getInstance().setScreenOnDuringSujood(false); // the screen goes off near the face
        // Saved before the page opens.
        Options.getInstance().saveToXMLFileAsync();
        AppHost.tap(activity, "rakaaMN");
        // The lock taken when the page opened.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        AppHost.tap(activity, "rc3"); // one rak'a: the counter starts again with one lock
        // The new lock is held and the first released, so only one is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld() && !first.isHeld());
        sujood();
        // After the first sujood the next action is sitting; after the second it is the last
        // tashahud, ending the one rak'a.
        assertTrue(sent("currentActionRK.innerHTML='" + app.get("sitStr") + "';"));
        sujood();
        assertTrue(sent("currentActionRK.innerHTML='" + app.get("lastTashahudStr") + "';"));

        AppHost.tap(activity, "rc5");
        // The log row for the prayer just counted.
        assertTrue(sent("<div><span class=rakaaWideColumn>" + app.get("rakaaOptions3") + "</span>"));
        AppHost.tap(activity, "rc4");
        assertTrue(sent("rakaaInstruction.innerHTML='<hr><div>" + app.get("rakaaInstructions0") + ".</div>"));
        AppHost.tap(activity, "classicMN"); // leaving the page ends the counter and its timers
        // No lock is left held after leaving.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
