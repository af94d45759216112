package com.mimelio.dxbat;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as README shows it: launches MainActivity in Robolectric, prints the views on the
 * screen and saves a screenshot, scrolled down to Play and the status lines, to target/main-screen.png. Run with: mvn -q test -Dtest=StartApp
 * With -Dcase=sample the sample case from stubs/cases is installed and played, the DxBAT stand-in
 * bonded and sending the readings. With -DserverIp=127.0.0.1 -DserverPort=8001 the settings point
 * the link at that host and the sample case plays: each change of the readings goes to the host
 * as a state frame, and the idle link then pings it twice.
 * With -Ddevice=stand-in the DxBAT stand-in is bonded and connected first; then the run prints
 * what the device got and what the app made of the readings it sends.
 * With -Dsensing the sensing method lifts the phone for a pulse capture, plays a case with detected
 * and paced breaths and makes a motion gesture, printing what reaches the player and the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String host = System.getProperty("serverIp");
		String caseName = System.getProperty("case", host != null ? "sample" : "");
		android.hardware.SensorManager sm = (android.hardware.SensorManager)org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		org.robolectric.shadows.ShadowSensorManager sensors = org.robolectric.Shadows.shadowOf(sm);
		android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		android.hardware.Sensor field = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		sensors.addSensor(accel);
		sensors.addSensor(field);
		DxbatStandIn device = "stand-in".equals(System.getProperty("device")) || !caseName.isEmpty() ? standIn("DxBAT B01", "00:11:22:33:44:55") : null;
		if (!caseName.isEmpty())
		{
			CaseSoundTest.pacedBreathing();
			CaseSoundTest.savePatient();
		}
		if (host != null) HostLinkTest.pointAt(host, Integer.getInteger("serverPort", 8001));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		if (device != null && caseName.isEmpty()) useDevice(activity, device);
		if (!caseName.isEmpty())
		{
			// -Dcase=sample installs stubs/cases/sample, plays it; the stand-in device touches the table's reference, then each of its two regions
			CaseSoundTest.installSample(activity, caseName);
			activity.findViewById(R.id.btnPlay).performClick();
			CaseSoundTest.phoneSensors(sensors, accel, field);
			java.lang.reflect.Field f = BreathSoundPlayer.class.getDeclaredField("cuePool");
			f.setAccessible(true);
			org.robolectric.shadows.ShadowSoundPool pool = org.robolectric.Shadows.shadowOf((android.media.SoundPool)f.get(activity.player));
			CaseSoundTest.touchReference(activity, device);
			System.out.println("device on the table's reference, field " + java.util.Arrays.toString(CaseSoundTest.AMBIENT) + ": offsets set " + activity.postureTracker.offsetsSet);
			for (float[] reading : new float[][]{{21f, -20f, 21f}, {-21f, -20f, 21f}})
			{
				pool.clearPlayed();
				CaseSoundTest.deviceReading(activity, device, reading);
				StringBuilder played = new StringBuilder();
				for (String name : new java.io.File(activity.casesDir + caseName).list())
					if (pool.wasPathPlayed(activity.casesDir + caseName + "/" + name)) played.append(" ").append(name);
				System.out.println("device field reference + " + java.util.Arrays.toString(reading) + ": "
						+ ((TextView)activity.findViewById(R.id.txtCaseStatus)).getText() + ", playing:" + played);
			}
		}
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// as a user scrolls the screen down to Play and the status lines under it
		activity.findViewById(R.id.mainScroll).scrollTo(0, activity.findViewById(R.id.txtMotion).getBottom());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
		if (host != null) awaitHost(activity);
	}

	@Test
	@Config(instrumentedPackages = "com.mimelio.dxbat")
	public void sensing()
	{
		if (System.getProperty("sensing") == null) return;
		PulseTest.addCamera(6);
		MainActivity main = BreathingTest.start(true, true);
		PulseTest.lift(2.3f, 9.7f, 20);
		System.out.println("lift gesture: vibrated " + PulseTest.vibrated() + " ms, camera opened: " + (org.robolectric.util.ReflectionHelpers.getField(main.pulseMonitor, "cameraDevice") != null));
		main.startPlaying();
		System.out.println("detected breath (phase shown, inhale and exhale cue plays): " + BreathingTest.breathe(main, 0.1, 500, 520));
		main.stopPlaying();
		MainActivity paced = BreathingTest.start(false, false);
		paced.startPlaying();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5600));
		paced.stopPlaying();
		System.out.println("paced breaths at 12/min for 5.6 s: inhale cue plays " + BreathingTest.plays(paced, BreathingTest.IN).size() + ", exhale cue plays " + BreathingTest.plays(paced, BreathingTest.EX).size());
		System.out.println("motion: " + MotionTest.burst(main, true, 0));
	}

	/**
	 * The state frames queued while the case played go out once the link is up; the link then idles
	 * 11 s, the main looper keeping pace with real time, so it pings the host twice.
	 */
	private static void awaitHost(MainActivity activity) throws Exception
	{
		for (int i = 0; i < 100 && activity.deviceConnection.getState() != ConnectionState.CONNECTED; i++) Thread.sleep(200);
		for (int i = 0; i < 110; i++)
		{
			Thread.sleep(100);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		System.out.println("link: " + ((TextView)activity.findViewById(R.id.txtLink)).getText());
		activity.deviceConnection.disconnect();
	}

	/**
	 * Bonds the stand-in device under the saved name and MAC (A2DP connected, offering SPP) and
	 * plays it on the shadow socket's streams. Call before the activity starts.
	 */
	static DxbatStandIn standIn(String name, String mac) throws Exception
	{
		cSettings settings = new cSettings();
		settings.BTdxbatNameSav = name;
		settings.BTdxbatMACSav = mac;
		settings.ToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt");
		return standIn(bond(name, mac));
	}

	/** Plays the stand-in for the bonded device on its shadow socket's streams. */
	static DxbatStandIn standIn(BluetoothDevice device) throws Exception
	{
		android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothCommander.SPP_UUID);
		return new DxbatStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), 3, 1, 255);
	}

	/** Bonds a device offering SPP; it and the devices bonded before are A2DP connected. */
	static BluetoothDevice bond(String name, String mac)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		shadowDevice.setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothCommander.SPP_UUID)});
		java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		for (BluetoothDevice d : bonded) shadowOf(a2dp).addDevice(d, BluetoothProfile.STATE_CONNECTED);
		shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
		return device;
	}

	/**
	 * Runs the main looper until the condition holds, at most ten seconds.
	 */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void useDevice(MainActivity activity, DxbatStandIn device) throws Exception
	{
		await(() -> device.received.size() >= 5);
		device.sendRange(10, 20);
		device.sendBlocks(true, 1, 2, 3, 4, 5, 6, 7, 8);
		device.sendBlocks(false, 8, 7, 6, 5, 4, 3, 2, 1);
		device.sendRawCounts(100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		device.sendMagnetic(12.3f, -4.5f, 40f);
		await(() -> activity.postureTracker.getCounts(false)[0] == 8);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("device got (repeats counted):");
		String[] frames = device.received.toArray(new String[0]);
		for (int i = 0, n = 1; i < frames.length; i++, n++)
			if (i + 1 == frames.length || !frames[i].equals(frames[i + 1]))
			{
				System.out.println("  " + frames[i] + (n > 1 ? "  x" + n : ""));
				n = 0;
			}
		PostureTracker tracker = activity.postureTracker;
		System.out.println("app made: mode " + tracker.getRecordCount() + ", range start " + tracker.getPrimaryCode()
				+ ", touch range " + tracker.getCalibrationOffset() + ", right blocks " + Arrays.toString(tracker.getCounts(true))
				+ ", left blocks " + Arrays.toString(tracker.getCounts(false)));
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		System.out.println("settings screen devices: " + settings.getStringArrayListExtra("BTaudioDevices")
				+ ", touchRange " + settings.getIntExtra("touchRange", -1));
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE) return;
		String id = "";
		try
		{
			if (view.getId() != View.NO_ID) id = " #" + view.getResources().getResourceEntryName(view.getId());
		}
		catch (android.content.res.Resources.NotFoundException e)
		{
		}
		String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
