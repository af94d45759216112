package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App classes are instrumented so that their System.currentTimeMillis is Robolectric's clock,
 * which idleFor moves on: the detectors time their phases by it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mimelio.dxbat")
public class BreathingTest
{
	static final String IN = "/cases/in.mp3", EX = "/cases/ex.mp3", BEAT = "/cases/beat.mp3";
	static ActivityController<MainActivity> controller;

	/** Saves the detection settings and adds the phone's accelerometer (one only), then starts MainActivity. */
	static MainActivity start(boolean pulse, boolean resp)
	{
		Application app = RuntimeEnvironment.getApplication();
		cSettings s = new cSettings();
		s.usePulseDetectSav = pulse;
		s.useRespDetectSav = resp;
		s.ToFile(app.getFilesDir().getAbsolutePath() + "/" + app.getString(R.string.settings_file));
		SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		cue(main, BreathPhase.INSPIRATION, IN);
		cue(main, BreathPhase.EXPIRATION, EX);
		cue(main, BreathPhase.HEART, BEAT);
		return main;
	}

	/** Gives the player a cue sound for the phase, as a case region does. */
	static void cue(MainActivity main, BreathPhase phase, String path)
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, Uri.parse(path)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		MediaCue cue = new MediaCue(new BreathEvent(phase, path, 1));
		main.player.loadCue(cue);
		main.player.addCue(cue);
	}

	static List<org.robolectric.shadows.ShadowSoundPool.Playback> plays(MainActivity main, String path)
	{
		return shadowOf((SoundPool)ReflectionHelpers.getField(main.player, "cuePool")).getPathPlaybacks(path);
	}

	/** One accelerometer reading (m/s²), then ms of time. */
	static void send(float x, float y, float z, long ms)
	{
		SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {x, y, z}).build(), accel);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Tilts the phone on the chest by 0.3 rad ± depth as the chest rises and falls, one reading each
	 * 10 ms, and lists each breath phase shown with the inhale and exhale cue plays so far.
	 */
	static List<String> breathe(MainActivity main, double depth, int samplesPerBreath, int samples)
	{
		TextView text = (TextView)main.findViewById(R.id.txtBreath);
		List<String> seen = new ArrayList<>();
		String last = text.getText().toString();
		for (int n = 0; n < samples; n++)
		{
			double tilt = 0.3 + depth * Math.cos(2 * Math.PI * n / samplesPerBreath);
			send((float)(9.8 * Math.sin(tilt)), 0, (float)(9.8 * Math.cos(tilt)), 10);
			if (!text.getText().toString().equals(last))
				seen.add((last = text.getText().toString()) + " " + plays(main, IN).size() + plays(main, EX).size());
		}
		return seen;
	}

	@Test
	public void aBreathOfAccelerometerInputGivesInhaleHoldAndExhaleCuesInOrder()
	{
		MainActivity main = start(false, true);
		main.startPlaying();
		assertEquals(Arrays.asList("Breath: inhale 10", "Breath: hold 10", "Breath: exhale 11", "Breath: rest 11"), breathe(main, 0.1, 500, 520));
	}

	@Test
	public void aDeepBreathIsToldApartAndItsExhaleCueIsTheFullOne()
	{
		MainActivity main = start(false, true);
		main.startPlaying();
		breathe(main, 0.1, 500, 520);
		assertEquals(0.2f, plays(main, EX).get(0).leftVolume, 0);
		// each phase change is told once
		List<Integer> told = new ArrayList<>();
		SequenceTimer.PhaseListener shown = ReflectionHelpers.getField(main.sequenceTimer, "phaseListener");
		main.sequenceTimer.setPhaseListener(phase -> { told.add(phase); shown.onPhase(phase); });
		assertEquals(Arrays.asList("Breath: inhale 21", "Breath: deep inhale 21", "Breath: hold 21", "Breath: exhale 22", "Breath: rest 22"), breathe(main, 0.2, 500, 500));
		assertEquals(Arrays.asList(1, 2, 3, 4, 0), told);
		assertEquals(1f, plays(main, EX).get(1).leftVolume, 0);
	}

	/** Paced breathing: the cue plays' times within the cycle at 12 and 15 breaths a minute. */
	@Test
	public void pacedBreathsKeepTheCaseRate()
	{
		MainActivity main = start(false, false);
		for (int rate : new int[] {12, 15})
		{
			main.vitalSigns.breathRate = rate;
			main.startPlaying();
			List<Integer> times = new ArrayList<>();
			for (int t = 0, last = plays(main, IN).size() + plays(main, EX).size(); t < 11000; t += 10)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (plays(main, IN).size() + plays(main, EX).size() > last) times.add(t);
				last = plays(main, IN).size() + plays(main, EX).size();
			}
			main.stopPlaying();
			assertEquals(rate == 12 ? Arrays.asList(490, 2690, 5490, 7690, 10490) : Arrays.asList(490, 2380, 4490, 6380, 8490, 10380), times);
		}
	}
}
