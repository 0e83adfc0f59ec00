package com.seldatec;

import static com.seldatec.AppHost.sent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The Qibla page: the direction from the place, the compass turned by the sensors, and its notes. */
@RunWith(RobolectricTestRunner.class)
public class QiblaPageTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the compass's turn
    }

    @Test
    public void theCompassTurnsWithTheSensorsNotesInterferenceAndAccuracyAndFollowsANewPlace() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MyActivity activity = AppHost.start().get();
        MyApplication app = (MyApplication) activity.getApplication();
        AppHost.tap(activity, "qiblaMN");
        // Rounded to whole degrees, as the page prints it.
        int qibla = (int) Math.round(Qibla.getQiblaDirection(Options.getInstance().Latitude(), Options.getInstance().Longitude()));
        assertTrue(sent("angleQP.innerHTML='" + qibla + "&deg;';"));

        // lying flat with its top to the west, the field's north is along the device's x axis
        send(accelerometer, 0, 0, 9.81f);
        send(magnetometer, 22, 0, -42);
        // The compass turns 90 degrees, and the needle and nav0 turn 90 plus the qibla.
        assertTrue(sent("compassQP.style.transform='rotate(90deg)';"));
        assertTrue(sent("needleQP.style.transform='rotate(" + (90 + qibla) + "deg)';"));
        assertTrue(sent("nav0.innerHTML='" + app.get("qiblaStr") + " " + (90 + qibla) + "&deg;';"));

        // The field strength rises from about 47 (from 22 and 42) to about 1500, which brings the
        // interference note. Only its start is matched, since the bracketed figure follows.
        send(magnetometer, 1500, 0, -42);
        assertTrue(sent("interferenceQP.innerHTML='" + app.get("interferenceStr") + ": " + app.get("strengthOptions0") + " ("));
        // The first registered listener takes the low accuracy, which is shown with the
        // calibration hint.
        shadowOf(sensors).getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertTrue(sent("accuracyQP.innerHTML='" + app.get("accuracyStr") + ": " + app.get("accuracyOptions2") + ". " + app.get("calibrateStr") + ".';"));

        // a tap on the place detects it again, and the page shows the new place at once
        AppHost.freshNetworkFix(activity, 3.14, 101.69); // Kuala Lumpur
        AppHost.tap(activity, "cityAndCountryQP");
        int there = (int) Math.round(Qibla.getQiblaDirection(Options.getInstance().Latitude(), Options.getInstance().Longitude()));
        // The new direction must differ, or the old text would pass.
        assertTrue(there != qibla && sent("angleQP.innerHTML='" + there + "&deg;';"));

        AppHost.tap(activity, "classicMN"); // leaving the page lets the sensors go
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
