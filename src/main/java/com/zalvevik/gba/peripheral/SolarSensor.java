/*
 * Turns device light-sensor readings into a console solar value. Readings are received only
 * between onResume and onPause, and detach unregisters the listener for good.
 */
package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorThread;

public final class SolarSensor implements SensorEventListener, Effect,
		EmulatorThread.PauseListener {
	/**
	 * Ten ascending thresholds split lux readings into eleven bands, one per SOLAR_LEVELS entry.
	 */
	private static final float[] LUX_THRESHOLDS = new float[] { 300.0f,
			1000.0f, 2000.0f, 5000.0f, 8000.0f, 12000.0f, 16000.0f, 20000.0f,
			30000.0f, 50000.0f };

	/**
	 * Indexed by band, from 0 (below 300 lux) to 10 (above 50000 lux); the values fall as light
	 * rises.
	 */
	public static final int[] SOLAR_LEVELS = new int[] { 232, 224, 219, 210,
			200, 186, 170, 152, 130, 104, 80 };
	
	private final EmulatorThread emulator;
	private final Console console;
	private final SensorManager sensorManager;
	private final Sensor lightSensor;

	public SolarSensor(SensorManager sensorManager, EmulatorThread emulator) {
		this.sensorManager = sensorManager;
		this.lightSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);
		this.emulator = emulator;
		this.emulator.setPauseListener(this);
		this.console = emulator.getConsole();
	}

	@Override
	public void detach() {
		emulator.setPauseListener(null);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		sensorManager.registerListener(this, lightSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		/*
		 * This is actually a binary search over LUX_THRESHOLDS, which is
		 * sorted.
		 */

		float lux = event.values[0];
		int min = 0;
		int max = LUX_THRESHOLDS.length - 1;

		// When the loop ends, min is the number of thresholds below lux. For 1500 lux, i = 4 sets
		// max 3, i = 1 sets min 2, and i = 2 sets max 1, giving min 2 and value 219.
		while (min <= max) {
			int i = (min + max) / 2;
			if (lux < LUX_THRESHOLDS[i]) {
				max = i - 1;
			} else if (lux > LUX_THRESHOLDS[i]) {
				min = i + 1;
			} else {
				// A reading exactly on a threshold stops here and joins the band below it, so 300
				// lux maps like 299.
				min = i;
				break;
			}
		}

		console.setSolarValue(SOLAR_LEVELS[min]);
	}
}
