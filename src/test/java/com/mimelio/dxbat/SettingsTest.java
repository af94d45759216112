/*
 * Runs the settings round trip in Robolectric: MainActivity opens SettingsActivity from its menu,
 * a value is changed and saved, and the result goes back through onActivityResult. Settings travel
 * through settings.txt in the app's files directory. Each test writes that file before
 * MainActivity starts or before it delivers the REQUEST_SETTINGS result, then checks the saved
 * file, the frames the device received, the GATT clients or the status text.
 */
package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Returns the Intent that the menu click started, after checking that it targets
	 * SettingsActivity; tests use it both to build SettingsActivity and as the request when the
	 * result is handed back.
	 */
	private static Intent openSettings(MainActivity main)
	{
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The stand-in is bonded and A2DP-connected but not yet chosen; Save joins it with no restart. */
	@Test
	public void settingsOpenedFromMainSavesAChangedValue() throws Exception
	{
		StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		// Overwrites the name and MAC that standIn just saved with defaults, so MainActivity
		// starts with no DxBAT in its settings.
		new cSettings().ToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent intent = openSettings(main);
		String path = intent.getStringExtra("settingsFilePath");
		assertTrue(path.startsWith(main.getFilesDir().getAbsolutePath()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Switch pulse = settings.findViewById(R.id.swPulseDetect);
		// Starts from the default and flips it, so the later check on the file proves Save wrote
		// to the path from the Intent.
		assertEquals(new cSettings().usePulseDetectSav, pulse.isChecked());
		pulse.setChecked(!pulse.isChecked());
		settings.findViewById(R.id.btnSettingsSave).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(!new cSettings().usePulseDetectSav, cSettings.FromFile(path).usePulseDetectSav);
		// StartApp.await sleeps and runs the main looper until the state is CONNECTED, for at most
		// 10 s, so the assertion after it fails if no connection comes.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		StartApp.await(() -> main.btConnector.bluetoothCommander.getState() == ConnectionState.CONNECTED);
		assertEquals(ConnectionState.CONNECTED, main.btConnector.bluetoothCommander.getState());
	}

	/** Operating mode 2 (no SPP) saved with the stand-in's device joins nothing. */
	@Test
	public void modeWithoutSppSavedJoinsNoDevice() throws Exception
	{
		DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt";
		new cSettings().ToFile(path);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		cSettings s = new cSettings();
		// The MAC still matches the bonded device, so an empty received list shows that mode 2
		// alone kept it from being joined.
		s.modeOperationSav = 2;
		s.BTdxbatMACSav = "00:11:22:33:44:55";
		s.ToFile(path);
		main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
		// Real time lets any connection attempt reach the device before the looper runs and the
		// frames are checked.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(device.received.isEmpty());
		assertEquals("DxBAT: NOT_CONNECTED (RSSI 0)", ((TextView)main.findViewById(R.id.txtDevice)).getText().toString());
	}

	/**
	 * Two DxBATs connected for audio, A3 joined: Q7 saved in its place is joined at once, its
	 * stream and RSSI client with it, and A3 leaving then changes nothing.
	 */
	@Test
	public void aDxbatSavedWhileAnotherIsJoinedTakesItsPlace() throws Exception
	{
		DxbatStandIn a3 = StartApp.standIn("DxBAT A3", "00:11:22:33:44:A3");
		BluetoothDevice q7 = StartApp.bond("DxBAT Q7", "00:11:22:33:44:07");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Four frames received by A3 mark it as joined before the settings switch to Q7.
		StartApp.await(() -> a3.received.size() >= 4);
		// the shadow socket is one for all devices: a new one for Q7's stand-in
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		DxbatStandIn q7StandIn = StartApp.standIn(q7);
		cSettings s = new cSettings();
		s.BTdxbatMACSav = "00:11:22:33:44:07";
		s.ToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt");
		main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
		// Waits for this frame at Q7's device, then checks a second frame and that exactly one
		// GATT client is open on Q7.
		StartApp.await(() -> q7StandIn.received.contains("3E 05 09 03 00"));
		assertTrue(q7StandIn.received.contains("3E 05 09 03 00"));
		assertTrue(q7StandIn.received.contains("3E 04 0B 1B"));
		assertEquals(1, shadowOf(q7).getBluetoothGatts().size());
		// A3 drops after the switch; the status still reading CONNECTED shows that the link now
		// belongs to Q7.
		Intent left = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:A3"));
		RuntimeEnvironment.getApplication().sendBroadcast(left);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView)main.findViewById(R.id.txtDevice)).getText().toString().startsWith("DxBAT: CONNECTED "));
	}

	@Test
	public void touchTestResultIsHandedToTheNextSettingsScreen()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent request = openSettings(main);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		((SeekBar)settings.findViewById(R.id.skbTouchSens)).setProgress(9);
		// The touch test finishes SettingsActivity with a result, which MainActivity must hand on
		// as currentSenseVal in the next settings Intent.
		settings.findViewById(R.id.btnTouchTest).performClick();

		shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// The default of -1 makes a missing extra fail the check.
		assertEquals(9, openSettings(main).getIntExtra("currentSenseVal", -1));
	}
}
