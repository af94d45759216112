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
			}
		}
		addSoundMetadata(activity, name);
		activity.installCase(zip.getPath());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sounds' metadata (duration in ms) that Robolectric's retriever reports once the case is installed. */
	static void addSoundMetadata(MainActivity activity, String name)
	{
		for (String file : new File("stubs/cases/" + name).list())
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.parse(activity.casesDir + name + "/" + file)), 9, "200");
	}

	/** Settings with breath cues paced, not detected from the accelerometer. */
	static void pacedBreathing()
	{
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt";
		cSettings settings = cSettings.FromFile(path);
		settings.useRespDetectSav = false;
		settings.ToFile(path);
	}

	/** Phone sensors: upright on its side, as at the patient's seat, azimuth a quarter turn. */
	static void phoneSensors(ShadowSensorManager shadow, Sensor accel, Sensor field)
	{
		phoneSensors(shadow, accel, field, -20f, 1.5708f, 0f);
	}

	/**
	 * Phone sensors, each event to its own sensor's listeners: the phone lying flat in the field
	 * (fieldX, 0, -40), then rolled about its y axis and pitched about its x axis (radians).
	 */
	static void phoneSensors(ShadowSensorManager shadow, Sensor accel, Sensor field, float fieldX, float roll, float pitch)
	{
		float[] g = turned(new float[]{0f, 0f, 9.8f}, roll, pitch), m = turned(new float[]{fieldX, 0f, -40f}, roll, pitch);
		for (int i = 0; i < 20; i++)
		{
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i).setValues(g).build(), accel);
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setTimestamp(i).setValues(m).build(), field);
		}
	}

	private static float[] turned(float[] v, float roll, float pitch)
	{
		float c = (float)Math.cos(roll), s = (float)Math.sin(roll), x = v[0] * c - v[2] * s, z = v[0] * s + v[2] * c;
		return new float[]{x, v[1] * (float)Math.cos(pitch) - z * (float)Math.sin(pitch), v[1] * (float)Math.sin(pitch) + z * (float)Math.cos(pitch)};
	}

	/** A male patient saved as the editor saves one, listed and chosen at the app's start. */
	static void savePatient()
	{
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/patients/";
		DataFiles.ensureDirectory(dir);
		cStandardizedPatient patient = new cStandardizedPatient("ann");
		patient.firstNameSav = "Ann";
		patient.lastNameSav = "Lee";
		patient.ToFile(dir);
	}

	/** The field at the exam table; the sample's regions lie at 21,-20,21 and -21,-20,21 from it. */
	static final float[] AMBIENT = {12f, -4f, 30f};

	/** One reading of the stand-in: gravity (on its edge, as the default bed's reference wants), contact counts, field. */
	private static void send(DxbatStandIn device, int[] counts, float x, float y, float z)
	{
		device.sendGravity(0f, 9.8f, 0f);
		device.sendRawCounts(counts);
		device.sendMagnetic(x, y, z);
	}

	/**
	 * The contact counts on the exam table's reference: every contact's x and z lane (channel c has
	 * lanes c, c + 8, c + 16, stage x, aux, z by lane % 3) reads 200 after the tracker's rescale by
	 * 0.6875, inside both bands of scoreSeatedPose (165..340, 150..285), but the quiet pair,
	 * channel 1's z and channel 2's x (lanes 17, 18).
	 */
	static int[] referenceCounts()
	{
		int[] counts = new int[24];
		java.util.Arrays.fill(counts, Math.round(200 / 0.6875f));
		counts[17] = counts[18] = 0;
		return counts;
	}

	/** Once connected, the stand-in lies on the exam table's reference; the tracker's offsets come from it. */
	static void touchReference(MainActivity activity, DxbatStandIn device) throws InterruptedException
	{
		StartApp.await(() -> activity.postureTracker.getRecordCount() == 3);
		send(device, referenceCounts(), AMBIENT[0], AMBIENT[1], AMBIENT[2]);
		StartApp.await(() -> activity.postureTracker.offsetsSet);
	}

	/** One reading of the stand-in on the patient (no contact counts), the field at the given offset from the table's. */
	static void deviceReading(MainActivity activity, DxbatStandIn device, float[] field) throws InterruptedException
	{
		android.widget.TextView status = (android.widget.TextView)activity.findViewById(R.id.txtCaseStatus);
		String shown = status.getText().toString();
		send(device, new int[24], AMBIENT[0] + field[0], AMBIENT[1] + field[1], AMBIENT[2] + field[2]);
		StartApp.await(() -> !shown.equals(status.getText().toString()));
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
		DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		pacedBreathing();
		savePatient();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		installSample(activity, "sample");
		activity.findViewById(R.id.btnPlay).performClick();
		phoneSensors(shadow, accel, field);
		java.lang.reflect.Field f = BreathSoundPlayer.class.getDeclaredField("cuePool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool)f.get(activity.player));
		String lt = activity.casesDir + "sample/lt_wheeze.wav", rt = activity.casesDir + "sample/rt_crackles.wav";

		touchReference(activity, device);
		deviceReading(activity, device, new float[]{21f, -20f, 21f});
		assertEquals("SEATED POSTERIOR 100,220", ((android.widget.TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
		assertTrue(pool.wasPathPlayed(lt));
		// the region's OTHER cue, again each time its 0.2 s and the player's second end (the player keeps real time here)
		String rub = activity.casesDir + "sample/lt_rub.wav";
		assertEquals(1, pool.getPathPlaybacks(rub).size());
		for (int n = 2; n <= 3; n++)
		{
			Thread.sleep(1200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			assertEquals(n, pool.getPathPlaybacks(rub).size());
		}
		assertFalse(pool.wasPathPlayed(rt));

		pool.clearPlayed();
		deviceReading(activity, device, new float[]{-21f, -20f, 21f});
		assertEquals("SEATED POSTERIOR -100,220", ((android.widget.TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
		assertTrue(pool.wasPathPlayed(rt));
		assertFalse(pool.wasPathPlayed(lt));
	}

	/**
	 * Play with no patient (a first start) only says so, and the device's readings, the table's
	 * reference first, leave its link up. A male patient made in the editor has zones only when
	 * seated or supine; the phone's roll and pitch take the tracker through the other postures
	 * too, and the link stays up; once seated, the phone alone leans the patient forward and back.
	 */
	@Test
	public void playNeedsAPatientAndAMalePatientGoesThroughEveryPosture() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ShadowSensorManager shadow = shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadow.addSensor(accel);
		shadow.addSensor(field);
		DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btnPlay).performClick();
		android.widget.TextView status = (android.widget.TextView)activity.findViewById(R.id.txtCaseStatus);
		assertEquals(activity.getString(R.string.main_no_patient), status.getText().toString());
		phoneSensors(shadow, accel, field);
		touchReference(activity, device);
		send(device, new int[24], AMBIENT[0] + 21f, AMBIENT[1] - 20f, AMBIENT[2] + 21f);
		Thread.sleep(300);
		assertEquals(ConnectionState.CONNECTED, activity.btConnector.bluetoothCommander.getState());
		assertEquals(activity.getString(R.string.main_no_patient), status.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.action_new_patient);
		PatientsTest.edit(activity, "Bob", "Ray", R.id.radMale);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnPlay).performClick();
		phoneSensors(shadow, accel, field, 20f, 0f, 0f);
		touchReference(activity, device);
		Object[][] poses = {{1.5708f, 0f, Posture.SEATED}, {0f, 0f, Posture.SUPINE}, {0.7854f, 0f, Posture.SUPINE_30DEG}, {0f, 0.8f, Posture.LATERAL_LEFT}, {1.5708f, 0f, Posture.SEATED}};
		for (int i = 0; i < poses.length; i++)
		{
			phoneSensors(shadow, accel, field, 20f, (float)poses[i][0], (float)poses[i][1]);
			send(device, new int[24], AMBIENT[0] + 21f, AMBIENT[1] - 20f + i % 2, AMBIENT[2] + 21f);
			Posture expected = (Posture)poses[i][2];
			StartApp.await(() -> activity.postureTracker.getPosture() == expected);
			assertEquals(expected, activity.postureTracker.getPosture());
		}
		// seated, the phone alone leans forward and back
		phoneSensors(shadow, accel, field, 20f, 2.0208f, 0f);
		assertEquals("SEATED_FWD", status.getText().toString().split(" ")[0]);
		phoneSensors(shadow, accel, field, 20f, 1.5708f, 0f);
		assertEquals("SEATED", status.getText().toString().split(" ")[0]);
		Thread.sleep(300);
		assertEquals(ConnectionState.CONNECTED, activity.btConnector.bluetoothCommander.getState());
	}

	@Test
	public void regionsParseIntoSitesWithTheirCues()
	{
		ArrayList<SoundRegion>[] regions = DataFiles.loadRegions("stubs/cases/sample/");
		assertEquals(2, regions[AuscultationSite.POSTERIOR.ordinal()].size());
		assertNull(regions[AuscultationSite.ANTERIOR.ordinal()]);
		for (SoundRegion r : regions[AuscultationSite.POSTERIOR.ordinal()])
			assertEquals(r.name.startsWith("rt") ? "rt_crackles.wav" : "lt_wheeze.wav", r.groups.get(0).getFileName());
		// an audio line needs phase,file; a rule needs six fields; mask 6 enables postures 1 and 2
		ArrayList<BreathEvent> audio = new ArrayList<>();
		audio.add(BreathEvent.parse("1,a.wav", "/x/", 0));
		assertEquals(BreathPhase.HEART, audio.get(0).phaseType);
		assertNull(BreathEvent.parse("1;a.wav", "/x/", 0));
		assertNull(VolumePoint.parse("0,1,2,3,4"));
		VolumePoint rule = VolumePoint.parse("0,1,2,150,20,6");
		assertEquals(1.3f, rule.range, 1e-6f);
		assertTrue(rule.matches(Posture.SEATED) && rule.matches(Posture.SEATED_FWD) && !rule.matches(Posture.SUPINE));
	}

	@Test
	public void pointInPolygonAndVolumeByDistanceWithPhaseFactors() throws Exception
	{
		SoundRegion r = new SoundRegion();
		for (int[] v : new int[][]{{0, 0}, {100, 0}, {100, 100}, {0, 100}}) r.addVertex(new PolarPoint(v[0], v[1]));
		ArrayList<BreathEvent> audio = new ArrayList<>();
		audio.add(new BreathEvent(BreathPhase.INSPIRATION, "/x/a.wav", 0));
		r.addPoint(VolumePoint.parse("0,50,50,100,20,0"), audio.get(0));
		r.addPoint(VolumePoint.parse("0,50,50,100,20,0"), new BreathEvent(BreathPhase.NONE, "/x/b.wav", 1));
		r.buildTriangles();
		MediaCue cue = r.groups.get(0);
		float[] unity = {1f, 1f, 1f};
		assertFalse(r.testPoint(new PolarPoint(150, 50), Posture.SEATED, unity));
		assertFalse(r.testPoint(new PolarPoint(-10, 50), Posture.SEATED, unity));
		// at the volume point: full scale; halfway to the edge: offset + range * 25 / 50
		assertTrue(r.testPoint(new PolarPoint(50, 50), Posture.SEATED, unity));
		assertEquals(1f, cue.getVolume(), 1e-6f);
		assertTrue(r.testPoint(new PolarPoint(50, 75), Posture.SEATED, unity));
		assertEquals(0.6f, cue.getVolume(), 1e-5f);
		assertEquals(0.12f, cue.getLowVolume(), 1e-5f);
		// lung factor (index 1): above 1 moves toward 1, below 1 scales
		r.testPoint(new PolarPoint(50, 75), Posture.SEATED, new float[]{1f, 1.5f, 1f});
		assertEquals(0.8f, cue.getVolume(), 1e-5f);
		r.testPoint(new PolarPoint(50, 75), Posture.SEATED, new float[]{0.1f, 0.5f, 1f});
		assertEquals(0.3f, cue.getVolume(), 1e-5f);
		// a cue of no listed phase (0) takes the other factor (index 2), in each of the region's triangles
		for (int[] p : new int[][]{{50, 75}, {75, 50}, {50, 25}, {25, 50}})
		{
			r.testPoint(new PolarPoint(p[0], p[1]), Posture.SEATED, new float[]{1f, 1f, 0.5f});
			assertEquals(0.3f, r.groups.get(1).getVolume(), 1e-5f);
		}
	}
}
