package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaseSoundTest
{
	/** Zips stubs/cases/NAME, as the case server will hand it over, and installs it. */
	static void installSample(MainActivity activity, String name) throws Exception
	{
		File dir = new File("stubs/cases/" + name), zip = new File(activity.getCacheDir(), name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File f : dir.listFiles())
			{
				out.putNextEntry(new ZipEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				// the sounds' metadata (duration in ms) that Robolectric's retriever reports
				Uri uri = Uri.parse(activity.casesDir + name + "/" + f.getName());
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri), 9, "200");
			}
		}
		activity.installCase(zip.getPath());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Phone sensors: flat, azimuth a quarter turn (the patient's seat). */
	static void phoneSensors(ShadowSensorManager shadow, Sensor accel, Sensor field)
	{
		for (int i = 0; i < 20; i++)
		{
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i).setValues(new float[]{0f, 0f, 9.8f}).build());
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setTimestamp(i).setValues(new float[]{20f, 0f, -40f}).build());
		}
	}

	/** One device reading (gravity, contact counts, field), as the device link hands them on. */
	static void deviceReading(MainActivity activity, float[] field)
	{
		PostureTracker t = activity.postureTracker;
		t.onAccelerometer(new float[]{0f, 9.8f, 0f});
		t.onRawCounts(new int[24]);
		// no contact counts: the reading is taken on request
		t.updateRequested = true;
		t.onMagneticSample(field);
		activity.onTrackerChanged();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));  // one breath cycle at 12 a minute
	}

	@Test
	public void soundsOfTheRegionUnderThePointPlayAndChangeWithIt() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ShadowSensorManager shadow = shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadow.addSensor(accel);
		shadow.addSensor(field);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		installSample(activity, "sample");
		activity.postureTracker.setPatient(new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true));
		activity.postureTracker.updateSession("DxBAT", "00:11:22:33:44:55", "DxBAT A01");
		activity.findViewById(R.id.btnPlay).performClick();
		phoneSensors(shadow, accel, field);
		java.lang.reflect.Field f = BreathSoundPlayer.class.getDeclaredField("cuePool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool)f.get(activity.player));
		String lt = activity.casesDir + "sample/lt_wheeze.wav", rt = activity.casesDir + "sample/rt_crackles.wav";

		deviceReading(activity, new float[]{21f, -20f, 21f});
		assertEquals("SEATED POSTERIOR 100,220", ((android.widget.TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
		assertTrue(pool.wasPathPlayed(lt));
		assertFalse(pool.wasPathPlayed(rt));

		pool.clearPlayed();
		deviceReading(activity, new float[]{-21f, -20f, 21f});
		assertEquals("SEATED POSTERIOR -100,220", ((android.widget.TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
		assertTrue(pool.wasPathPlayed(rt));
		assertFalse(pool.wasPathPlayed(lt));
	}
}
