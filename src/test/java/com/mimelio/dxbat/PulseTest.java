package com.mimelio.dxbat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Range;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mimelio.dxbat")
public class PulseTest
{
	/** A back camera with YUV outputs and the given count of frame-rate ranges, as PulseMonitor reads them. */
	static void addCamera(int ranges)
	{
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics s = shadowOf(cc);
		s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1});
		Range[] fps = new Range[ranges];
		for (int i = 0; i < ranges; i++) fps[i] = new Range<>(15, 15 + 3 * i);
		s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
		StreamConfiguration[] conf = new StreamConfiguration[2];
		StreamConfigurationDuration[] dur = new StreamConfigurationDuration[2];
		for (int i = 0; i < 2; i++)
		{
			int format = i == 0 ? ImageFormat.YUV_420_888 : 0x22; // 0x22: the implementation-defined format a map must hold
			conf[i] = new StreamConfiguration(format, 176, 144, false);
			dur[i] = new StreamConfigurationDuration(format, 176, 144, 33333333L);
		}
		s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(conf, dur, new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
		shadowOf((CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
	}

	/**
	 * Ten readings at rest, then the phone's y axis dips by dip and reads back after ms; then 0.3 s
	 * pass.
	 */
	static void lift(float dip, float back, long ms)
	{
		for (int i = 0; i < 10; i++) BreathingTest.send(0, 9.8f, 0.5f, 20);
		BreathingTest.send(0, 9.8f - dip, 0.5f, ms);
		BreathingTest.send(0, back, 0.5f, 300);
	}

	static long vibrated()
	{
		return shadowOf((Vibrator)RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** A plane of a frame: size bytes of value, rows rowStride apart, one byte a pixel. */
	static Image.Plane plane(int rowStride, int value, int size)
	{
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte)value);
		return new Image.Plane()
		{
			public int getRowStride() { return rowStride; }
			public int getPixelStride() { return 1; }
			public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
		};
	}

	/**
	 * A lift opens the camera, on a camera with fewer frame-rate ranges than PulseMonitor's choice
	 * too (it takes the last), with the image reader for its frames; a frame with planar chroma
	 * (4×2 pixels: Y 10, U 130, V 120) sums to Y 80, U 4 and V -16.
	 */
	@Test
	public void aLiftGestureStartsAPulseCapture() throws Exception
	{
		addCamera(3);
		MainActivity main = BreathingTest.start(true, true);
		lift(2.3f, 9.7f, 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, vibrated());
		assertNotNull(ReflectionHelpers.getField(main.pulseMonitor, "cameraDevice"));
		assertNotNull(ReflectionHelpers.getField(main.pulseMonitor, "imageReader"));
		Image frame = new Image()
		{
			public int getFormat() { return ImageFormat.YUV_420_888; }
			public int getWidth() { return 4; }
			public int getHeight() { return 2; }
			public long getTimestamp() { return 0; }
			public int getTransform() { return 0; }
			public int getScalingMode() { return 0; }
			public Plane[] getPlanes() { return new Plane[] {plane(4, 10, 8), plane(2, 130, 2), plane(2, 120, 2)}; }
			public void close() {}
		};
		java.lang.reflect.Method sums = PulseMonitor.class.getDeclaredMethod("planeSums", Image.class);
		sums.setAccessible(true);
		assertArrayEquals(new int[] {80, 4, -16}, (int[])sums.invoke(main.pulseMonitor, frame));
	}

	/** The dip must pass 2 m/s² and come back within 0.3 s to 0.3 m/s² of the resting level. */
	@Test
	public void liftThresholds()
	{
		BreathingTest.start(true, true);
		lift(1.9f, 9.8f, 20);
		lift(2.3f, 9.4f, 20);
		lift(2.3f, 9.7f, 300);
		assertEquals(0, vibrated());
		lift(2.3f, 9.7f, 280);
		assertEquals(300, vibrated());
	}

	/**
	 * Frames as the camera would give them (sums of the Y, U and V planes) for 10 s: a dark frame
	 * starts a measurement, then a fingertip; returns the times (ms) of the heart cue plays. At
	 * moveAt ms a case plays and the device leaves its heart cue's region and comes back.
	 */
	static List<Integer> heartCues(int pulseAmplitude, int moveAt) throws Exception
	{
		MainActivity main = BreathingTest.start(true, true);
		java.lang.reflect.Method frame = PulseMonitor.class.getDeclaredMethod("processFrame", int[].class);
		frame.setAccessible(true);
		main.pulseMonitor.setRate(0, 70);
		main.pulseMonitor.start();
		frame.invoke(main.pulseMonitor, new int[] {1000, 0, 0});
		List<Integer> times = new ArrayList<>();
		for (int t = 0; t < 10000; t += 33)
		{
			int plays = BreathingTest.plays(main, BreathingTest.BEAT).size();
			if (t == moveAt)
			{
				heartRegion(main);
				for (int x : new int[] {150, 50})
				{
					ReflectionHelpers.setField(main.postureTracker, "angleRange", new PolarPoint(x, 50));
					main.onTrackerChanged();
				}
			}
			frame.invoke(main.pulseMonitor, new int[] {50000 - (int)(pulseAmplitude * Math.sin(2 * Math.PI * t * 1.2 / 1000)), 0, 700000});
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			if (BreathingTest.plays(main, BreathingTest.BEAT).size() > plays) times.add(t);
		}
		String wave = ((TextView)main.findViewById(R.id.txtPulse)).getText().toString();
		assertEquals(pulseAmplitude > 0, wave.contains("^") && wave.contains("_"));
		return times;
	}

	/** A case plays with one region, 0..100 on both axes, that holds a heart cue. */
	static void heartRegion(MainActivity main)
	{
		SoundRegion region = new SoundRegion();
		for (int[] v : new int[][]{{0, 0}, {100, 0}, {100, 100}, {0, 100}}) region.addVertex(new PolarPoint(v[0], v[1]));
		region.addPoint(VolumePoint.parse("0,50,50,100,20,0"), new BreathEvent(BreathPhase.HEART, BreathingTest.BEAT, 0));
		region.buildTriangles();
		main.player.loadCue(region.groups.get(0));
		main.regions = new ArrayList[AuscultationSite.values().length];
		main.regions[main.postureTracker.getAspect().ordinal()] = new ArrayList<>(Arrays.asList(region));
		ReflectionHelpers.setField(main, "playing", true);
	}

	/** The player's ticks queued on the main looper: one a running chain. */
	static int ticks(MainActivity main)
	{
		int n = 0;
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
			if (m.getTarget() == ReflectionHelpers.getField(main.player, "tickHandler")) n++;
		return n;
	}

	/**
	 * Stop ends the heart cues at the case's rate, and a Stop and Play within a beat in rhythm mode
	 * 1 (every fourth beat silent) runs one rhythm. Each point change while the cue repeats keeps
	 * one tick chain in the player, and the destroyed screen leaves none.
	 */
	@Test
	public void stopEndsTheHeartCuesAndPlayRunsOneRhythm()
	{
		MainActivity main = BreathingTest.start(true, false);
		main.startPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int played = BreathingTest.plays(main, BreathingTest.BEAT).size();
		main.stopPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(played, BreathingTest.plays(main, BreathingTest.BEAT).size());

		main.vitalSigns.rhythm = 1;
		main.startPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		main.stopPlaying();
		main.startPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// cues 40 ms after each Play, then each 857 ms with the fourth silent: at 40, 140, 997 and 2711
		assertEquals(played + 4, BreathingTest.plays(main, BreathingTest.BEAT).size());

		heartRegion(main);
		ReflectionHelpers.setField(main.postureTracker, "angleRange", new PolarPoint(50, 50));
		for (int i = 0; i < 3; i++) main.onTrackerChanged();
		assertEquals(1, ticks(main));
		BreathingTest.controller.destroy();
		assertEquals(0, ticks(main));
	}

	/**
	 * Without a pulse in the frames the heart cue keeps its fixed 70 a minute; with a pulse of 72 a
	 * minute the first beat found (at 4983 ms, after a change into the other phase at 4521 ms) stops
	 * the case-rate cue, and each later beat plays one cue, a beat's gap after the beat before;
	 * moving off the region and back after that beat brings no case-rate cue back (the status text
	 * shown then moves the clock 15 ms on, and the next cue with it).
	 */
	@Test
	public void beatsFoundInASampleSeriesPlayTheHeartCue() throws Exception
	{
		assertEquals(13, heartCues(0, -1).size());
		assertEquals(Arrays.asList(726, 1452, 2211, 2937, 3696, 4422, 6369, 7194, 8019, 8844, 9669), heartCues(3000, -1));
		assertEquals(Arrays.asList(726, 1452, 2211, 2937, 3696, 4422, 6402, 7194, 8019, 8844, 9669), heartCues(3000, 5610));
	}

	/**
	 * Pulse detection switched on in the settings screen plays the heart cue from the next Play on
	 * (a capture is tried at once); switched off, from the next Play on the camera is closed and
	 * neither the retries nor a lift start a capture.
	 */
	@Test
	public void pulseDetectionSwitchedOnAndOffInTheSettingsWorksAtTheNextPlay()
	{
		addCamera(6);
		MainActivity main = BreathingTest.start(false, false);
		cSettings s = new cSettings();
		s.usePulseDetectSav = true;
		s.ToFile(main.getFilesDir().getAbsolutePath() + "/" + main.getString(R.string.settings_file));
		main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
		main.startPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(4, BreathingTest.plays(main, BreathingTest.BEAT).size());
		assertEquals(300, vibrated());
		PulseMonitor monitor = main.pulseMonitor;
		assertNotNull(ReflectionHelpers.getField(monitor, "cameraDevice"));

		s.usePulseDetectSav = false;
		s.ToFile(main.getFilesDir().getAbsolutePath() + "/" + main.getString(R.string.settings_file));
		main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
		main.stopPlaying();
		main.startPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		lift(2.3f, 9.7f, 20);
		assertEquals(300, vibrated());
		assertNull(ReflectionHelpers.getField(monitor, "cameraDevice"));
	}
}
