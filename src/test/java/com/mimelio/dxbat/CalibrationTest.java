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
		// debug mode: the device's field readings are logged while it is connected
		cSettings settings = cSettings.FromFile(app.getFilesDir() + "/settings.txt");
		settings.debugModeSav = true;
		settings.ToFile(app.getFilesDir() + "/settings.txt");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		StartApp.await(() -> device[0].received.contains("3E 05 09 03 00"));
		return activity;
	}

	static String text(MainActivity activity)
	{
		return ((TextView)activity.findViewById(R.id.txtCalib)).getText().toString();
	}

	/** Prints the step as shown (text, button); the README's run shows each walk this way. */
	static void show(MainActivity activity)
	{
		System.out.println("  " + text(activity).replace("\n", ": ") + " [" + ((TextView)activity.findViewById(R.id.btnCalib)).getText() + "]");
	}

	/** Presses the step button; a placing step then takes one reading of the stand-in: gravity, contact counts, field. */
	static void press(MainActivity activity, DxbatStandIn device, float[] field, int[] counts) throws Exception
	{
		show(activity);
		activity.findViewById(R.id.btnCalib).performClick();
		CalibrationStep step = activity.postureTracker.getCurrentItem();
		if (step == null || counts == null || !walking(activity)) return;
		reading(device, field, counts);
		StartApp.await(() -> step.batMag != null);
	}

	static void reading(DxbatStandIn device, float[] field, int[] counts)
	{
		device.sendGravity(0f, 8.5f, 4.9f);
		device.sendRawCounts(counts);
		device.sendMagnetic(field[0], field[1], field[2]);
	}

	static String file(MainActivity activity, String name) throws Exception
	{
		String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(), name).toPath()));
		System.out.println(name + ":\n" + text.trim());
		return text;
	}

	static boolean walking(MainActivity activity)
	{
		return activity.findViewById(R.id.btnCalib).getVisibility() == android.view.View.VISIBLE;
	}

	@Test
	public void patientCalibrationWalksItsStepsAndSavesTheAngles() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		// a request an earlier walk left set is not taken by this walk's first step
		activity.postureTracker.updateRequested = true;
		PatientsTest.rowMenu(activity, 0, R.id.action_stan_pats_calibrate);
		assertEquals("Stethoscope\nPick up the DxBAT stethoscope.", text(activity));
		reading(device[0], new float[]{50f, 50f, 50f}, new int[24]);
		StartApp.await(() -> activity.postureTracker.fieldSamples != null && activity.postureTracker.fieldSamples[0] == 50f);
		assertEquals(null, activity.postureTracker.getCurrentItem().batMag);
		// no cpumag.txt yet (a fresh install): the phone's field reaches the walk's sensors
		SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor field = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[]{20f, 0f, -40f}).build(), field);
		int steps = 0;
		for (; steps < 40 && walking(activity); steps++) press(activity, device[0], new float[]{21f, -20f, 21f}, new int[24]);
		assertEquals(27, steps);
		String spa = file(activity, "patients/ann.spa");
		assertTrue(spa, spa.contains("angAx_seated_posUpSav=-0.523") && spa.contains("calibratedSav=1"));
		assertTrue(spa.contains("angAx_supine_XyphSav=0.767"));
		// tracking moves again (it stayed ANY NONE while the walk's capture was on): Play, the
		// stand-in on the table's reference, which the walk's last request does not pass on, then
		// on the patient
		activity.findViewById(R.id.btnPlay).performClick();
		CaseSoundTest.touchReference(activity, device[0]);
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("ANY NONE", ((TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
		CaseSoundTest.deviceReading(activity, device[0], new float[]{21f, -20f, 21f});
		assertEquals("SEATED NONE", ((TextView)activity.findViewById(R.id.txtCaseStatus)).getText().toString());
	}

	@Test
	public void roomCalibrationWritesTheTableAndMagneticReferences() throws Exception
	{
		// a chair room listed before the bed room, which is chosen and walked
		String rooms = RuntimeEnvironment.getApplication().getFilesDir() + "/rooms/";
		DataFiles.ensureDirectory(rooms);
		cRoomExamTable chair = new cRoomExamTable(cRoomExamTable.TYPE_CHAIR);
		chair.NameSav = "chair";
		chair.ToFile(rooms);
		new cRoomExamTable(cRoomExamTable.TYPE_BED).ToFile(rooms);
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		android.widget.Spinner roomList = activity.findViewById(R.id.spnRooms);
		roomList.setSelection(1);
		shadowOf(activity).clickMenuItem(R.id.action_calib_room);
		int[] cradle = CaseSoundTest.referenceCounts();
		for (int i = 0; i < 7; i++) press(activity, device[0], new float[]{21f - 5 * i, -20f, 21f}, cradle);
		String tbl = file(activity, "rooms/default.tbl");
		assertTrue(tbl, tbl.contains("CalibratedSav=1") && tbl.contains("DxBATseatedAzRefSav=0.640, "));
		// then the magnetic reference, taken only on the cradle's contact pattern
		press(activity, device[0], null, null);
		assertEquals("Magnetic reference\nPlace the stethoscope in the cradle, then lift it.", text(activity));
		reading(device[0], new float[]{50f, 50f, 50f}, new int[24]);
		StartApp.await(() -> activity.postureTracker.fieldSamples[0] == 50f);
		assertEquals(null, activity.postureTracker.getCurrentItem().batMag);
		press(activity, device[0], new float[]{12f, -4f, 30f}, cradle);
		press(activity, device[0], null, null);
		tbl = file(activity, "rooms/default.tbl");
		assertTrue(tbl, tbl.contains("DxBATmagRefSav=12.000, -4.000, 30.000") && tbl.contains("DxBATaccZRefSav=4.9"));
		assertEquals(1, roomList.getSelectedItemPosition());
		assertEquals("default", activity.postureTracker.examTable.NameSav);
		// the link drops: its connect and disconnect are noted, and the field readings logged since the connect are written
		activity.getApplication().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_OFF));
		// the disconnect is noted once the logs are written
		java.io.File events = new java.io.File(activity.getFilesDir(), "DxBAT B01 - BDT.txt");
		StartApp.await(() -> events.length() > 40);
		assertTrue(file(activity, "DxBAT B01 - BDT.txt").matches("(?s)\\S+ \\S+ CONNECTED\r\n\\S+ \\S+ NOT_CONNECTED\r\n"));
		String log = file(activity, activity.getFilesDir().list((d, n) -> n.startsWith("cpuMag - "))[0]);
		assertTrue(log, log.contains(",1,21.00, -20.00, 21.00\r\n") && log.contains(",1,-9.00, -20.00, 21.00\r\n") && log.contains(",1,12.00, -4.00, 30.00\r\n"));
	}

	@Test
	public void magnetometerCalibrationWritesTheFieldCentre() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor field = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadowOf(activity).clickMenuItem(R.id.action_calib_mag);
		// the first value fed in is z's lowest
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setValues(new float[]{10f, -5f, 30f}).build(), field);
		for (int i = 0; i < 12 && walking(activity); i++)
		{
			// the phone turned round: a circle about (10, -5) in x, y
			for (int k = 0; k < 8; k++)
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(field).setTimestamp(k)
						.setValues(new float[]{(float)(10 + 30 * Math.cos(k * Math.PI / 4)), (float)(-5 + 30 * Math.sin(k * Math.PI / 4)), 40f - i}).build(), field);
			activity.findViewById(R.id.btnCalib).performClick();
		}
		assertEquals("10.00, -5.00, 35.00", file(activity, "cpumag.txt"));
		assertTrue(text(activity).contains("x 40.0 | -20.0 | 10.0"));
	}

	@Test
	public void deviceCalibrationSendsLevelsAndGains() throws Exception
	{
		DxbatStandIn[] device = new DxbatStandIn[1];
		MainActivity activity = start(device);
		shadowOf(activity).clickMenuItem(R.id.action_calib_device);
		int[] counts = new int[24];
		for (int i = 0; i < 24; i++) counts[i] = 60 + 2 * i;
		for (int i = 0; i < 10; i++) device[0].sendRawCounts(counts);
		StartApp.await(() -> activity.postureTracker.hasEnoughSamples());
		activity.findViewById(R.id.btnCalib).performClick();
		for (int i = 0; i < 8; i++) device[0].sendRawCounts(counts);
		StartApp.await(() -> activity.postureTracker.isCalibrationDone());
		activity.findViewById(R.id.btnCalib).performClick();
		StartApp.await(() -> java.util.Arrays.stream(device[0].received.toArray(new String[0])).anyMatch(f -> f.startsWith("3E 0C 0E 03")));
		// levels: right the X means, left the Z means
		String sent = String.join(";", device[0].received.toArray(new String[0]));
		assertTrue(sent, sent.contains("3E 0C 0E 00 29 36 42 2D 3A 46 31 3E") && sent.contains("3E 0C 0E 01 34 41 2C 38 45 30 3C 49"));
		// gains 93 / the mean of eight rows, as percent: 93 / 41 = 2.27 (E3)
		assertTrue(sent.contains("3E 0C 0E 02 E3 AC 8D CF A0 85 BE 96") && sent.contains("3E 0C 0E 03 94 D8 A9 8B C6 9E 83 B6"));
		assertTrue(text(activity), text(activity).startsWith("Rt: 2.27, "));
		String[] saved = activity.getFilesDir().list((d, n) -> n.startsWith("phSclCalData_B01-"));
		// first the factors in use before (the device's 1.00), then the new ones
		String cal = file(activity, saved[0]);
		assertTrue(cal, cal.contains("Rt factors:1.00, 1.00, ") && cal.contains("Updated (dual)\r\nRt factors:2.27, "));
		// beside it, the channels' last levels: lane c + 8 * k of the last reading, rescaled (60 * 0.6875 = 41)
		String data = file(activity, saved[0].replace("phSclCalData_", "phData_"));
		assertTrue(data, data.contains("Raw[R,C,L]: 41,54,66,45,58,70,49,62, 0,0,0,0,0,0,0,0, 52,65,44,56,69,48,60,73,"));
	}

	@Test
	public void missingPointsGiveTheirStepsAndIntArraysSurviveTheSave()
	{
		Context app = RuntimeEnvironment.getApplication();
		cStandardizedPatient patient = new cStandardizedPatient("bob");
		patient.calibratedSav = true;
		patient.angAx_seated_posUpSav = -0.7f;
		patient.angAx_supine_CtrAPSav = -0.3f;
		patient.IRantUp_CalibLPFSav = new int[]{1, 2, 3, 4, 5};
		patient.ToFile(app.getFilesDir() + "/");
		patient = cStandardizedPatient.FromFile(app.getFilesDir() + "/", "bob");
		assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(patient.IRantUp_CalibLPFSav));
		// every point but two is missing: 5 walks only the missing ones, in the full walk's order
		for (java.lang.reflect.Field f : cStandardizedPatient.class.getDeclaredFields())
			if (f.getName().startsWith("ang") && f.getType() == float.class && !f.getName().contains("Lim"))
				try { f.setFloat(patient, f.getName().equals("angAx_seated_posMidSav") || f.getName().equals("angAx_supine_AbdLoSav") ? -100f : 0.1f); } catch (IllegalAccessException e) { throw new AssertionError(e); }
		patient.cpuRollsRawSav = new float[]{0f, 0.5f, 1.4f, 1.5f, 1.6f};
		patient.UpdateMissingCalibVarNames();
		PostureTracker tracker = new PostureTracker(app, DeviceModel.SM_J3_2018);
		tracker.setPatient(patient);
		tracker.startExport(5, 1);
		StringBuilder names = new StringBuilder();
		for (CalibrationStep step; (step = tracker.nextItem()) != null; step.activate()) names.append(step.name).append("; ");
		assertEquals("Stethoscope; Stethoscope calibration; Seated, back, left middle; Seated, back, right middle; "
				+ "Supine, right lower abdomen; Supine, left lower abdomen; Done; ", names.toString());
	}
}
