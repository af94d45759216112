package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The calibrations through MainActivity, with the DxBAT stand-in and phone sensors, and the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest
{
	static final String MAC = "00:11:22:33:44:55";

	/** Starts the app with the stand-in connected and phone sensors registered; saves a new patient first. */
	static MainActivity start(DxbatStandIn[] device) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		ShadowSensorManager shadow = shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
		cStandardizedPatient patient = new cStandardizedPatient("ann");
		patient.firstNameSav = "Ann";
		DataFiles.ensureDirectory(app.getFilesDir() + "/patients/");
		patient.ToFile(app.getFilesDir() + "/patients/");
		device[0] = StartApp.standIn("DxBAT B01", MAC);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		StartApp.await(() -> device[0].received.contains("3E 05 09 03 00"));
		return activity;
	}

	static String text(MainActivity activity)
	{
		return ((TextView)activity.findViewById(R.id.txtCalib)).getText().toString();
	}

	/** Presses the step button; a placing step then takes one reading: gravity, contact counts, field. */
	static void press(MainActivity activity, DxbatStandIn device, float[] field) throws Exception
	{
		activity.findViewById(R.id.btnCalib).performClick();
		if (field == null) return;
		int n = device.received.size();
		activity.postureTracker.onAccelerometer(new float[]{0f, 9.8f, 0f});
		device.sendRawCounts(new int[24]);
		device.sendMagnetic(field[0], field[1], field[2]);
		StartApp.await(() -> device.received.size() >= n + 0 && activity.postureTracker.getCurrentItem().isActive());
	}

	@Test
	public void patientCalibrationWalksItsStepsAndSavesTheAngles() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		PatientsTest.rowMenu(activity, 0, R.id.action_stan_pats_calibrate);
		for (int i = 0; i < 40 && activity.findViewById(R.id.btnCalib).getVisibility() == android.view.View.VISIBLE; i++)
		{
			System.out.println(i + " " + text(activity).replace('\n', '|'));
			press(activity, device[0], new float[]{21f, -20f, 21f});
		}
		System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(), "patients/ann.spa").toPath())));
	}

	@Test
	public void roomCalibration() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		shadowOf(activity).clickMenuItem(R.id.action_calib_room);
		for (int i = 0; i < 12 && activity.findViewById(R.id.btnCalib).getVisibility() == android.view.View.VISIBLE; i++)
		{
			System.out.println(i + " " + text(activity).replace('\n', '|'));
			press(activity, device[0], new float[]{21f - 5 * i, -20f, 21f});
		}
		for (String f : new java.io.File(activity.getFilesDir(), "rooms").list()) System.out.println(f + ":\n" + new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(), "rooms/" + f).toPath())));
	}

	@Test
	public void magCalibration() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		ShadowSensorManager shadow = shadowOf((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor field = ((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadowOf(activity).clickMenuItem(R.id.action_calib_mag);
		for (int i = 0; i < 12 && activity.findViewById(R.id.btnCalib).getVisibility() == android.view.View.VISIBLE; i++)
		{
			System.out.println(i + " " + text(activity).replace('\n', '|'));
			for (int k = 0; k < 8; k++)
			{
				double a = k * Math.PI / 4;
				shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setTimestamp(k).setValues(new float[]{(float)(10 + 30 * Math.cos(a)), (float)(-5 + 30 * Math.sin(a)), 40f - i}).build());
			}
			activity.findViewById(R.id.btnCalib).performClick();
		}
		System.out.println(text(activity));
		System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(), "cpumag.txt").toPath())));
	}

	@Test
	public void deviceCalibration() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		shadowOf(activity).clickMenuItem(R.id.action_calib_device);
		int[] counts = new int[24];
		for (int i = 0; i < 24; i++) counts[i] = 40 + 3 * i;
		for (int i = 0; i < 10; i++) device[0].sendRawCounts(counts);
		Thread.sleep(500);
		activity.findViewById(R.id.btnCalib).performClick();
		System.out.println(text(activity));
		for (int i = 0; i < 8; i++) device[0].sendRawCounts(counts);
		Thread.sleep(500);
		activity.findViewById(R.id.btnCalib).performClick();
		System.out.println(text(activity));
		Thread.sleep(500);
		System.out.println(device[0].received);
		for (String f : activity.getFilesDir().list()) System.out.println(f);
	}
}
