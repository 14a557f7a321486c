package ch.nzz.ebalance.helpers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports shakes. A reading above SHAKE_THRESHOLD_G counts as a shake
 * unless it comes within SHAKE_GAP_MS of the last one; the count starts over after
 * COUNT_RESET_MS without a shake.
 */
public class ShakeDetector implements SensorEventListener {

	private static final float SHAKE_THRESHOLD_G = 2.7f;
	private static final long SHAKE_GAP_MS = 500;
	private static final long COUNT_RESET_MS = 3000;

	private OnShakeListener listener;
	private long lastShakeTime;
	private int shakeCount;

	public interface OnShakeListener {
		/**
		 * @param count the shakes so far in this series, starting at 1
		 */
		void onShake(int count);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listener == null) {
			return;
		}
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// At rest this is 1 (gravity alone).
		double force = Math.sqrt(x * x + y * y + z * z);
		if (force <= SHAKE_THRESHOLD_G) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastShakeTime < SHAKE_GAP_MS) {
			return;
		}
		if (now - lastShakeTime > COUNT_RESET_MS) {
			shakeCount = 0;
		}
		lastShakeTime = now;
		shakeCount++;
		listener.onShake(shakeCount);
	}
}
