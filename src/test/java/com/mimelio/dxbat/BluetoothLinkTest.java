package com.mimelio.dxbat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DxBAT link through MainActivity, with the device stand-in, and the splitting of what
 * arrives into frames.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest
{
	private static final byte[] RIGHT = {0x3E, 12, 0x0E, 0, 1, 2, 3, 4, 5, 6, 7, 8};
	private static final byte[] LEFT = {0x3E, 12, 0x0E, 1, 8, 7, 6, 5, 4, 3, 2, 1};

	@Test
	public void deviceConnectsAcknowledgesAndSendsReadings() throws Exception
	{
		DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// the version answer (mode 255: none, so 3 from major 3) comes back as the mode command
		StartApp.await(() -> device.received.contains("3E 05 09 03 00"));
		assertTrue(device.received.contains("3E 04 0B 1B"));
		// the RSSI is asked every 2 s; the GATT shadow answers with the value set on it
		BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		for (android.bluetooth.BluetoothGatt gatt : shadowOf(bonded).getBluetoothGatts()) shadowOf(gatt).setRssi(-61);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("DxBAT: CONNECTED (RSSI -61)", ((TextView)activity.findViewById(R.id.txtDevice)).getText().toString());
		device.sendBlocks(true, 1, 2, 3, 4, 5, 6, 7, 8);
		StartApp.await(() -> activity.postureTracker.getCounts(true)[7] == 8);
		assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, activity.postureTracker.getCounts(true));
		// Bluetooth off and on: the device joined again is sent the saved touch sensitivity again;
		// its new link gets a new shadow socket, and the class that STATE_ON's A2DP connect reads
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		DxbatStandIn again = StartApp.standIn(bonded);
		shadowOf(bonded).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
		for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
		StartApp.await(() -> again.received.contains("3E 05 09 03 00"));
		assertTrue(again.received.contains("3E 04 0B 1B"));
		// the DxBAT switched off: its link fails at the next write (a touch test's result), then the
		// phone loses it, and its closed socket refuses each connect; switched on, it is joined again
		TextView line = activity.findViewById(R.id.txtDevice);
		shadowOf(bonded.createRfcommSocketToServiceRecord(BluetoothCommander.SPP_UUID)).getOutputStreamSink().close();
		activity.onActivityResult(MainActivity.REQUEST_SETTINGS, MainActivity.RESULT_TOUCH_TEST, new Intent().putExtra("senseNowVal", 5));
		StartApp.await(() -> !line.getText().toString().startsWith("DxBAT: CONNECTED"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		DxbatStandIn on = StartApp.standIn(bonded);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
		StartApp.await(() -> on.received.contains("3E 05 09 03 00") && line.getText().toString().startsWith("DxBAT: CONNECTED"));
		assertTrue(on.received.contains("3E 04 0B 1B"));
		// on exit the connector's receiver no longer hears the adapter, and each GATT link it opened
		// for the RSSI is closed (one a join: at the start, after Bluetooth off and on, after the DxBAT off and on)
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
		assertEquals(3, shadowOf(bonded).getBluetoothGatts().size());
		for (android.bluetooth.BluetoothGatt gatt : shadowOf(bonded).getBluetoothGatts()) assertTrue(shadowOf(gatt).isClosed());
		// a phone without Bluetooth starts, its device line saying so
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity none = Robolectric.setupActivity(MainActivity.class);
		assertEquals("DxBAT: Bluetooth off (RSSI 0)", ((TextView)none.findViewById(R.id.txtDevice)).getText().toString());
	}

	@Test
	public void framesAreSplitJoinedAndResynced()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.postureTracker.updateSession("DxBAT", "00:11:22:33:44:55", "DxBAT");
		// a frame split over two reads waits for its rest
		activity.readFrames(java.util.Arrays.copyOf(RIGHT, 5));
		assertEquals(0, activity.postureTracker.getCounts(true)[0]);
		activity.readFrames(java.util.Arrays.copyOfRange(RIGHT, 5, RIGHT.length));
		assertEquals(8, activity.postureTracker.getCounts(true)[7]);
		// two frames in one read, the second after a bad start byte and a start with a bad length
		byte[] bytes = concat(new byte[]{0x3E, 5, 0x0F, 10, 20}, new byte[]{0x55, 0x3E, 0}, LEFT);
		activity.readFrames(bytes);
		assertEquals(10, activity.postureTracker.getPrimaryCode());
		assertEquals(8, activity.postureTracker.getCounts(false)[0]);
	}

	private static byte[] concat(byte[]... parts)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
