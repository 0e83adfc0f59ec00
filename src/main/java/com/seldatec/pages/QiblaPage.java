/*
 * Runs the qibla compass page. Showing the page fills the labels, the location and the computed
 * qibla angle, then registers one listener with the accelerometer and the magnetometer. Each
 * sensor event low-pass filters its reading and, when a rotation matrix can be formed, turns the
 * azimuth into an animated rotation of the compass and needle images. Hiding the page cancels the
 * animation and unregisters the listener. The listener, the animator and the helpers share
 * gravity, geomagnetic, currentHeading and app.calculatedQiblaDirection.
 */
package com.seldatec.pages;

import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Qibla;

public class QiblaPage extends Page {

	/**
	 * Records the language the labels were last written in; fillLabels compares it with
	 * app.languageAbbr to skip rewriting.
	 */
	private String labelsLanguage = "";
	/**
	 * These hold the filtered sensor readings and persist between events, because each event
	 * updates only one of the two arrays while the rotation matrix needs both.
	 */
	float[] gravity = {0,0,0};
	float[] geomagnetic = {0,0,0};
	/**
	 * Created on the first animateCompassNeedle call and reused afterwards.
	 */
	private ValueAnimator compassAnimator = null;
	/**
	 * The last animated compass rotation in degrees. It is not kept within 0 to 359, and it serves
	 * as both the start of the next animation and the reference point for wrapCompassAngle.
	 */
	private int currentHeading = 0;
	/**
	 * Gates the navigation message written by the animator's update listener.
	 */
	private boolean currentlyVisible = false;
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final Sensor magnetometer;

	/**
	 * getDefaultSensor can return null on devices without that sensor, which is why initCompass
	 * checks each sensor before registering.
	 */
	public QiblaPage(MyActivity activity, MyApplication app, Options options){
		super(activity, app, options);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

	}
	
	/**
	 * This overloads the one-argument form rather than overriding Page.setVisible(int, boolean).
	 */
	public void setVisible(boolean value){
		if(value){
			currentlyVisible = true;
			initCompass();
		} else {
			stopCompassNeedle();
			currentlyVisible = false;
		}
		setVisible("qiblaPage", value);
	}

	/**
	 * Does nothing until the page has loaded, and nothing again while the labels already match the
	 * current language.
	 */
	private void fillLabels(){
		if(!activity.webViewFinishedLoading) return;
		if(labelsLanguage.equals(app.languageAbbr)) return;
		set("latLabelQP.innerHTML", app.get("latStr") + ":");
		set("longLabelQP.innerHTML", app.get("longStr") + ":");

		set("angleLabelQP.innerHTML", app.get("qiblaAngleStr") + ":");
		set("fromNorthQP.innerHTML", app.get("fromNorthStr") );

		labelsLanguage = app.languageAbbr;
	}

	
	/**
	 * Returns before loading finishes, in which case no sensor listener is registered either.
	 */
	private void initCompass(){
		if(!activity.webViewFinishedLoading) return;
		fillLabels();
		boolean isLocVis = options.ShowLocation();
		set("cityAndCountryQP.innerHTML", isLocVis ? activity.ellipsize(options.SelectedLoc(), 27):"");
		setVisible("cityAndCountryQP", isLocVis);
		setVisible("spaceQP", !isLocVis);
		// Tapping the location triggers auto-detection only when the location is shown and
		// DetectMethod is not "disabled"; otherwise the handler is cleared.
		if(isLocVis && !options.DetectMethod().equals("disabled")) bind("cityAndCountryQP","callAutoDetectLocation()");
		else unbind("cityAndCountryQP");

		double latitude = options.Latitude();
		double longitude = options.Longitude();

		set("latQP.innerHTML", latitude + "&deg;");
		set("longQP.innerHTML", longitude + "&deg;");
		double direction = Qibla.getQiblaDirection(latitude, longitude);
		// The direction is rounded to whole degrees and stored on app, where the animator adds it
		// to every needle rotation.
		app.calculatedQiblaDirection = (int)Math.round(direction);
		set("angleQP.innerHTML", app.calculatedQiblaDirection + "&deg;");
		// Animates toward azimuth 0, so the needle points at the qibla angle on an unrotated
		// compass before any sensor data arrives.
		animateCompassNeedle(0);

		// ACCELEROMETER + MAGNETIC_FIELD START:
		if(sensorManager != null && accelerometer != null)
			sensorManager.registerListener(onCompassSensor, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if(sensorManager != null && magnetometer != null)
			sensorManager.registerListener(onCompassSensor, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}


	/**
	 * Unregistering without naming a sensor removes the listener from both sensors.
	 */
	private void stopCompassNeedle(){
		if(compassAnimator!=null && compassAnimator.isRunning())
			compassAnimator.cancel();
		if(sensorManager != null)
			sensorManager.unregisterListener(onCompassSensor);
	}
	
	/**
	 * Converts radians to negated degrees; an azimuth of π/2 gives -90. Cancelling a running
	 * animation first lets the new one start from currentHeading, which the update listener left
	 * at the last value shown.
	 */
	private void animateCompassNeedle(double azimuthRadians){
		if(compassAnimator!=null && compassAnimator.isRunning())
			compassAnimator.cancel();

		if(compassAnimator == null)
		{
			// -1*: the compass turns opposite to the device heading
			double newAngle = azimuthRadians*-1*180/3.14159265359;
			// The animator is built once: it eases in and out over 140 ms, rotates the compass by
			// the animated value, and rotates the needle by that value plus the qibla angle.
			compassAnimator = ValueAnimator.ofFloat(currentHeading, wrapCompassAngle((int) newAngle));
			compassAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			compassAnimator.setDuration(140);
			compassAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = Math.round((Float)animation.getAnimatedValue());
					rotateImage("compassQP", value);
					rotateImage("needleQP", value + app.calculatedQiblaDirection);
					// The shown angle is the needle's, reduced modulo 360.
					if(currentlyVisible) activity.controlPanel.displayNavigationMessage(app.get("qiblaStr") + " " +  ( (value + app.calculatedQiblaDirection) % 360 ) + "&deg;");
					// Tracking the shown value lets an interrupted animation resume from where it
					// visibly stopped.
					currentHeading = value;
				}
			});
		}
		else{
            // Later calls reuse the animator and change only its start and end values.
            double newAngle = azimuthRadians*-1*180/3.14159265359;
            compassAnimator.setFloatValues(currentHeading, wrapCompassAngle((int) newAngle));
		}
		compassAnimator.start();
	}


    /**
     * Returns the angle equal to nAngle modulo 360 that lies within 180 degrees of currentHeading.
     * With heading 170 and nAngle -170, offset is 200 and the result is 190, so the compass turns
     * 20 degrees instead of 340. The outer +360 and % keep offset non-negative, because Java's %
     * can return a negative result.
     */
    private int wrapCompassAngle(int nAngle)
    {
        // bring nAngle within 180 degrees of the current heading
        int offset = ((nAngle - currentHeading + 180) % 360 + 360) % 360;
        return offset + currentHeading - 180;
    }


	/**
	 * One listener receives events from both sensors and tells them apart by sensor type.
	 */
	SensorEventListener onCompassSensor = new SensorEventListener() {
		// High accuracy hides the notice. Medium shows it in yellow, low or unreliable show it in
		// orange, and any other value hides it.
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH){
				set("accuracyQP.innerHTML","");
				setVisible("accuracyQP", false);
			}
			else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM){
				set("accuracyQP.innerHTML", app.get("accuracyStr") + ": " + app.get("accuracyOptions1") + ". " + app.get("calibrateStr") + ".");
				set("accuracyQP.style.color", app.yellow);
				setVisible("accuracyQP", true);
			}
			else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW){
				set("accuracyQP.innerHTML", app.get("accuracyStr") + ": " + app.get("accuracyOptions2") + ". " + app.get("calibrateStr") + ".");
				set("accuracyQP.style.color", app.orange);
				setVisible("accuracyQP", true);
			}
			else if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE){
				set("accuracyQP.innerHTML",  app.get("accuracyStr") + ": " + app.get("accuracyOptions3") + ". " + app.get("calibrateStr") + ".");
				set("accuracyQP.style.color", app.orange);
				setVisible("accuracyQP", true);
			}
			else{
				set("accuracyQP.innerHTML","");
				setVisible("accuracyQP", false);
			}
		}

		// With alpha 0.25, the old value keeps a quarter of the weight; an old 0 and a new 8 give
		// 6.
		public void onSensorChanged(SensorEvent event) {
			float alpha = 0.25F;
			// This stays 0 for accelerometer events and is read only in the magnetometer branch.
			int fieldStrength = 0;
			int sensorType = event.sensor.getType();
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
				gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
				gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
			}
			if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
				geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
				geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
				fieldStrength = (int) Math.sqrt(geomagnetic[0] * geomagnetic[0] + geomagnetic[1] * geomagnetic[1] + geomagnetic[2] * geomagnetic[2]);
			}
			float[] inR = new float[9], outR = new float[9], orientation = new float[3];
			// getRotationMatrix returns false when the gravity vector is too small, as at start
			// while gravity is still all zeros, and no animation follows.
			if (SensorManager.getRotationMatrix(inR, new float[9], gravity, geomagnetic)) {
				int worldAxisX = SensorManager.AXIS_X;
				int worldAxisY = SensorManager.AXIS_Y;
				// The axes are remapped for the current screen rotation so that the azimuth is
				// measured from the top of the screen as displayed.
				switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
						worldAxisX = SensorManager.AXIS_X;
						worldAxisY = SensorManager.AXIS_Y;
						break;
					case Surface.ROTATION_90:
						worldAxisX = SensorManager.AXIS_Y;
						worldAxisY = SensorManager.AXIS_MINUS_X;
						break;
					case Surface.ROTATION_180:
						worldAxisX = SensorManager.AXIS_MINUS_X;
						worldAxisY = SensorManager.AXIS_MINUS_Y;
						break;
					case Surface.ROTATION_270:
						worldAxisX = SensorManager.AXIS_MINUS_Y;
						worldAxisY = SensorManager.AXIS_X;
						break;
				}
				SensorManager.remapCoordinateSystem(inR, worldAxisX, worldAxisY, outR);
				SensorManager.getOrientation(outR, orientation);
				double azimuth = orientation[0];
				animateCompassNeedle(azimuth);
			}
			// Above 1000 uT shows strengthOptions0 and above 80 shows strengthOptions1; for
			// example, 60 hides the notice.
			if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
				if (fieldStrength > 1000 ){
					set("interferenceQP.innerHTML", app.get("interferenceStr") + ": " + app.get("strengthOptions0") + " (" + fieldStrength + " uT)");
					setVisible("interferenceQP", true);
				} else if (fieldStrength > 80){
					set("interferenceQP.innerHTML", app.get("interferenceStr") + ": " + app.get("strengthOptions1") + " (" + fieldStrength + " uT)");
					setVisible("interferenceQP", true);
				}else{
					set("interferenceQP.innerHTML","");
					setVisible("interferenceQP", false);
				}
			}
		}
	};

}
