/*
 * Turns accelerometer samples into motion events in stages: early samples fill a running magnitude
 * average, then a buffer of deviations from that average, and only after both are full does each
 * sample drive the settling and motion logic in onSample. A low deviation average starts settling,
 * in which per-axis deviations are tracked. A spike above 500 opens a motion window, and a window
 * that runs past 50 frames reports classify() to the count listener. setListening starts the
 * sensor with fresh buffers and stops it.
 */
package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class MotionDetector {
	public interface StateListener {
		void onStateChanged(boolean settling);
	}

	public interface CountListener {
		void onCountReady(int count);
	}
	private final int startThreshold = 750;
	private final int endThreshold = 300;
	private final int stillThreshold = 350;
	private final int minSamples = 15;
	private final int stillLevel = 100;
	private final int quietLevel = 50;
	private final int settleCount = 10;
	private final long debounceMs = 300;
	private CountListener countListener = null;
	private StateListener stateListener = null;
	private int maxRangeX, maxRangeY, maxRangeZ;
	private int sumRangeX, sumRangeY, sumRangeZ;
	private int sampleCount = 0;
	private int resultCount = 0;
	private int motionFrames = 0;
	private int stillFrames = 0;
	private int idleFrames = 0;
	private long startTime = 0;
	private long lastEventTime = 0;
	private boolean listening = false;
	private boolean inMotion = false;
	private boolean paused = false;
	private boolean settling = false;
	private boolean calibrated = false;
	private boolean firstRun = true;
	private boolean flipAxes = false;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorEventListener sensorListener;
	MovingAverage scratchBuffer = new MovingAverage(10);
	MovingAverage magnitudeBuffer = new MovingAverage(20);
	MovingAverage xBuffer = new MovingAverage(10);
	MovingAverage yBuffer = new MovingAverage(10);
	MovingAverage zBuffer = new MovingAverage(10);
	MovingAverage restBuffer = new MovingAverage(4);
	MovingAverage deltaBuffer = new MovingAverage(50);
	private ArrayList<float[]> rawSamples = new ArrayList<float[]>();
	private ArrayList<Long> timestamps = new ArrayList<Long>();

	MotionDetector(Context context, DeviceModel model) {
		// For this model the axes are rotated before use: x becomes minus raw y, y becomes raw x,
		// and z is unchanged.
		flipAxes = (model == DeviceModel.UH_JELLY2);
		sensorManager = (SensorManager)
				context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer =
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (flipAxes) {
					float[] values = new float[] {
							-event.values[1], event.values[0],
							event.values[2]};
					onSample(values);
				} else {
					onSample(event.values);
				}
			}
		};
	}

	/**
	 * Each range is the distance of the latest buffered value from the buffer average, in
	 * thousandths of sensor units.
	 */
	private void updateRanges() {
		int dz = Math.abs(zBuffer.getLatest() - zBuffer.getAverage());
		int dy = Math.abs(yBuffer.getLatest() - yBuffer.getAverage());
		int dx = Math.abs(xBuffer.getLatest() - xBuffer.getAverage());
		// Sums and peaks grow across the current motion window until resetRanges zeroes them at
		// the next window start; classify compares them.
		sumRangeX += dx;
		sumRangeY += dy;
		sumRangeZ += dz;
		if (dx > maxRangeX)
			maxRangeX = dx;
		if (dy > maxRangeY)
			maxRangeY = dy;
		if (dz > maxRangeZ)
			maxRangeZ = dz;
	}

	private void resetBuffers() {
		scratchBuffer.clearInt();
		magnitudeBuffer.clearInt();
		deltaBuffer.clearInt();
		restBuffer.clearInt();
		xBuffer.clearInt();
		yBuffer.clearInt();
		zBuffer.clearInt();
		// Clearing both flags makes a new session search for stillness again before any motion is
		// tracked.
		settling = false;
		inMotion = false;
	}

	private int classify() {
		int count = 0;
		// Returns 1 only when both the Y peak and the Y total exceed half of Z's; e.g. maxY 400
		// against maxZ 600 passes, but sumY 2000 against sumZ 5000 fails, so the result is 0.
		if (maxRangeY > maxRangeZ / 2 && sumRangeY > sumRangeZ / 2) {
			count = 1;
		}
		return count;
	}

	private void onSample(float[] values) {
		// Magnitude is in thousandths of sensor units, e.g. a reading of (0, 3, 4) gives 5000.
		int magnitude = (int)(1000 * Math.sqrt(
				values[0] * values[0] +
				values[1] * values[1] +
				values[2] * values[2]));
		if (magnitudeBuffer.isFilled()) {
			magnitudeBuffer.pushInt(magnitude);
			// From here magnitude holds the absolute deviation from the running average, which the
			// 500 thresholds below test.
			magnitude = Math.abs(magnitude - magnitudeBuffer.getAverage());
			if (deltaBuffer.isFilled()) {
				deltaBuffer.pushInt(magnitude);
				if (settling) {
					xBuffer.pushInt((int)(1000 * values[0]));
					yBuffer.pushInt((int)(1000 * values[1]));
					zBuffer.pushInt((int)(1000 * values[2]));
					if (inMotion) {
						++motionFrames;
						updateRanges();
						// The first 20 frames of a window are never cut short; after that a spike
						// above 500 drops the window with no count, and frame 51 ends it and
						// reports classify().
						if (motionFrames > 20) {
							if (magnitude > 500) {
   						  inMotion = false;
							}	else if (motionFrames > 50) {
								inMotion = false;
								if (countListener != null) {
									countListener.onCountReady(classify());
								}
							}
 						}
					} else {
 						if (magnitude > 500) {
							inMotion = true;
							motionFrames = 0;
							// Ranges restart with each window so classify sees only this motion.
							resetRanges();
						}
					}
					// Settling ends when the deviation average rises above endThreshold while no
					// window is open, and the state listener is told.
					if (!inMotion && deltaBuffer.getAverage() > endThreshold) {
						settling = false;
						if (stateListener != null) {
							stateListener.onStateChanged(settling);
						}
					}

				}	else {
					if (deltaBuffer.getAverage() < stillLevel) {
						settling = true;
						if (stateListener != null) {
							stateListener.onStateChanged(settling);
						}
						// Axis buffers are cleared so their averages are built only from samples
						// taken while settling.
						xBuffer.clearInt();
						yBuffer.clearInt();
						zBuffer.clearInt();
					}
				}
			} else {
				deltaBuffer.pushAndCheck(magnitude);
			}
		} else {
			magnitudeBuffer.pushAndCheck(magnitude);
		}
	}

	private void resetRanges() {
		maxRangeX = maxRangeY = maxRangeZ = 0;
		sumRangeX = sumRangeY = sumRangeZ = 0;
	}

	void stop() {
		setListening(false);
	}

	void saveLog(String path) {
		if (timestamps.size() > 0) {
			// Writes one line per timestamp: the time, then the formatted floats of the sample at
			// the same index, then CRLF. rawSamples must be at least as long as timestamps, and
			// nothing is written when timestamps is empty.
			String text = "";
			for (int i = 0; i < timestamps.size(); i++) {
				text += Long.toString(timestamps.get(i)) + ","
						+ DataFiles.formatFloats(rawSamples.get(i)) + "\r\n";
			}
			DataFiles.overwriteText(path, text);
		}
	}

	void setListening(boolean enabled) {
		if (enabled != listening) {
			if (enabled) {
				// Buffers are reset before registering so averages from an earlier session never
				// reach the new one; 20000 microseconds asks for about 50 samples a second.
				resetBuffers();
				listening = true;
				// sampling period in microseconds
				sensorManager.registerListener(sensorListener, accelerometer,
						20000);
			} else {
				sensorManager.unregisterListener(sensorListener);
				listening = false;
			}
		}
	}

	void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	void setCountListener(CountListener listener) {
		countListener = listener;
	}
}
