/*
 * Registers for the default proximity sensor between start and stop and keeps whether the last
 * reading was near; every reading runs the given runnable, which can then read
 * sensorReportsNearState.
 */
package unique.packagename.calling;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The proximity sensor during an audio call: tells whether the phone is near the ear and runs the
 * given task on each change.
 */
public class AppRTCProximitySensor implements SensorEventListener {

	private final SensorManager mSensorManager;
	private final Runnable mOnChange;
	private Sensor mSensor;
	private boolean mNear;

	private AppRTCProximitySensor(Context context, Runnable onChange) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mOnChange = onChange;
	}

	public static AppRTCProximitySensor create(Context context, Runnable onChange) {
		return new AppRTCProximitySensor(context, onChange);
	}

	/**
	 * The sensor is looked up once and reused; the result is false when the device has none or
	 * registration fails.
	 */
	public boolean start() {
		if (mSensor == null) {
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		return mSensor != null && mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		// Unregisters this listener from all sensors.
		mSensorManager.unregisterListener(this);
	}

	public boolean sensorReportsNearState() {
		return mNear;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Near means below the sensor's maximum range: with a maximum of 5, a reading of 0 is near
		// and 5 is far.
		mNear = event.values[0] < mSensor.getMaximumRange();
		mOnChange.run();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
