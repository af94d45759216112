/*
 * Exercises the app's socket link to a host, with a loopback ServerSocket playing the host.
 * pointAt writes the host's address into the saved settings before MainActivity is built, so the
 * activity connects and host.accept() returns the link. Each frame read here starts with 62, then
 * the count of bytes after the first two, then a type byte. The host answers each frame with 62, 1
 * and that type, and type 3 is a ping. The last test never connects and instead reads the frames a
 * DeviceConnection queued, through its private fields.
 */
package com.mimelio.dxbat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostLinkTest
{
	/**
	 * Points the settings at the host and puts the phone on Wi-Fi, before MainActivity starts.
	 */
	static void pointAt(String host, int port)
	{
		Application app = RuntimeEnvironment.getApplication();
		// Loads the saved settings and changes only the host and port before writing them back, so
		// every other saved setting keeps its value.
		cSettings s = cSettings.FromFile(app.getFilesDir().getAbsolutePath() + "/" + app.getString(R.string.settings_file));
		s.serverIpSav = host;
		s.serverPortSav = port;
		s.ToFile(app.getFilesDir().getAbsolutePath() + "/" + app.getString(R.string.settings_file));
		// Reports the phone as on a connected Wi-Fi network through the shadow
		// ConnectivityManager, so the activity sees a network when it starts.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/**
	 * getDeclaredField does not search superclasses, so c must be the class that declares the
	 * field, not a subclass of it.
	 */
	private static Object field(Class<?> c, String name, Object of) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/**
	 * Each int keeps only its low 8 bits: 600 is 0x258, so 600 >> 8 gives 2 and 600 gives 0x58, a
	 * big-endian pair, and 255 becomes the byte -1.
	 */
	private static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
		return b;
	}

	@Test
	public void deviceReadingReachesTheHostAsAStateFrameNewSettingsReconnectAndNoHostCloses() throws Exception
	{
		// Port 0 lets the system pick a free port, the backlog is 1, and the socket listens on
		// loopback only.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// Every accept waits at most 20 s, so a link that never connects fails the test with a
			// timeout instead of hanging it.
			host.setSoTimeout(20000);
			ShadowSensorManager sensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
			Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
			sensors.addSensor(accel);
			sensors.addSensor(field);
			DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
			// Must run before setup on the next lines, because the link is expected right away at
			// host.accept().
			pointAt("127.0.0.1", host.getLocalPort());
			CaseSoundTest.savePatient();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			Socket link = host.accept();
			CaseSoundTest.installSample(main, "sample");
			main.findViewById(R.id.btnPlay).performClick();
			CaseSoundTest.phoneSensors(sensors, accel, field);
			CaseSoundTest.touchReference(main, device);
			CaseSoundTest.deviceReading(main, device, new float[]{21f, -20f, 21f});
			// posture, site, reflector (the left region's) as ordinals; x and y offset by 500, big-endian
			byte[] expected = bytes(62, 8, 6, 1, 2, 9, 600 >> 8, 600, 720 >> 8, 720), frame = new byte[10];
			DataInputStream in = new DataInputStream(link.getInputStream());
			do
			{
				// Reads the 3-byte head first, because a ping ends there and its length decides
				// whether more bytes follow.
				in.readFully(frame, 0, 3);
				if (frame[2] != 3) in.readFully(frame, 3, 7);  // a ping (62, 1, 3) may come between the state frames
				link.getOutputStream().write(bytes(62, 1, frame[2]));  // the host's acknowledgement releases the next frame
			}
			while (!Arrays.equals(expected, frame));
			// Runs the posted main-thread work so the status line has taken the new link state.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Host 127.0.0.1:" + host.getLocalPort() + ": CONNECTED", ((TextView)main.findViewById(R.id.txtLink)).getText().toString());

			// settings saved again: the link drops and comes back
			main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
			// The reconnect is accepted before the old stream is checked, so both the new link and
			// the closed old one are proved.
			Socket again = host.accept();
			int b;
			while ((b = in.read()) == 62) in.skipBytes(2);  // a ping sent meanwhile
			// -1 is end of stream, so the first link was closed rather than left open.
			assertEquals(-1, b);

			// the host's address cleared and saved: the link closes
			pointAt("", host.getLocalPort());
			main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
			in = new DataInputStream(again.getInputStream());
			while ((b = in.read()) == 62) in.skipBytes(2);
			// The second link also ends with -1, so clearing the host closes the link without
			// opening a third one.
			assertEquals(-1, b);
			TextView line = main.findViewById(R.id.txtLink);
			// The status line updates asynchronously, so the test waits for it instead of reading
			// it at once.
			StartApp.await(() -> line.getText().toString().endsWith(": NOT_CONNECTED"));
			assertEquals("Host 127.0.0.1:" + host.getLocalPort() + ": NOT_CONNECTED", line.getText().toString());
			controller.destroy();
		}
	}

	/**
	 * With no tracker change the link pings the host every 5 s, which the host answers like any
	 * frame, so it stays connected past the 10 s idle cut-off; the main looper keeps pace with real
	 * time.
	 */
	@Test
	public void pingsKeepAnIdleLinkConnected() throws Exception
	{
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			host.setSoTimeout(20000);
			pointAt("127.0.0.1", host.getLocalPort());
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			Socket link = host.accept();
			DataInputStream in = new DataInputStream(link.getInputStream());
			byte[] frame = new byte[3];
			int pings = 0;
			// 130 steps of 100 ms real sleep plus 100 ms of looper time run about 13 s, long
			// enough for pings at 5 s and 10 s and past the idle cut-off.
			for (int i = 0; i < 130; i++)
			{
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Drains only whole 3-byte pings and answers each one, so the link sees traffic
				// from the host.
				for (; in.available() >= 3; pings++)
				{
					in.readFully(frame);
					assertArrayEquals(bytes(62, 1, 3), frame);
					link.getOutputStream().write(bytes(62, 1, 3));
				}
				assertEquals(ConnectionState.CONNECTED, main.deviceConnection.getState());
			}
			assertEquals(2, pings);
		}
	}

	@Test
	public void frameEncodingsKeepTheirOffsetsClampsAndLengths() throws Exception
	{
		DeviceConnection c = new DeviceConnection(RuntimeEnvironment.getApplication());
		c.sendAxes(-1.5f, -4f, 61.5f);
		c.sendLevels(-12.34f, -4f, 0.5f, 9f, 3);
		c.sendLevels(0f, -4f, -4f, -0.5f, 0);
		c.sendState(Posture.LATERAL_LEFT, AuscultationSite.NONE, BodySite.ARM_LEFT, new PolarPoint(-400, -20));
		c.sendTable(2, new int[]{9, 9, 9, 9, 9});
		c.sendTable(2, new int[]{9, 9, 9, 9, 9, -2, 300, 7});
		char[] text = new char[253];
		Arrays.fill(text, 'a');
		c.sendText(4, new String(text));
		c.sendCalibration(new float[]{-3000f, 0f, 1.5f}, new float[]{-20f, 0f, -0.5f});
		c.sendPing();

		// c was never connected, so every frame the send calls built is still in the transport's
		// write queue, in call order.
		List<byte[]> sent = (List<byte[]>)field(StreamConnection.class, "writeQueue", field(DeviceConnection.class, "transport", c));
		assertEquals(8, sent.size());
		// The expected values fit (v + 4) × 1000 as unsigned 16 bits: -1.5 gives 2500, -4 gives 0
		// and 61.5 gives 65500.
		assertArrayEquals(bytes(62, 7, 11, 2500 >> 8, 2500, 0, 0, 65500 >> 8, 65500), sent.get(0));
		// a negative level in two's complement; z capped at 2.55
		assertArrayEquals(bytes(62, 11, 14, 0xff, 0xff, 0xfb, 0x2e, 0, 0, 4500 >> 8, 4500, 255, 3), sent.get(1));
		// a negative z is not capped
		assertEquals(-50, sent.get(2)[11]);
		// x clamped to -150 by the point, y not
		assertArrayEquals(bytes(62, 8, 6, 6, 0, 9, 350 >> 8, 350, 480 >> 8, 480), sent.get(3));
		// five values or fewer send nothing; from index 5 on, as 16 bits
		assertArrayEquals(bytes(62, 8, 10, 2, 0xff, 0xfe, 300 >> 8, 300, 0, 7), sent.get(4));
		byte[] t = sent.get(5);
		// 253 characters plus 4 head bytes make 257, and the length byte 257 - 2 = 255 is the most
		// one unsigned byte holds.
		assertEquals(257, t.length);
		// & 255 reads the length byte as unsigned, because the signed byte is -1.
		assertEquals(255, t[1] & 255);
		assertEquals(4, t[3]);
		assertEquals('a', t[256]);
		// Six 16-bit values, three from each array: the first array fits v × 10 + 30000 and the
		// second v × 100 + 2000, so -20 gives 0 and -0.5 gives 1950.
		assertArrayEquals(bytes(62, 13, 12, 0, 0, 30000 >> 8, 30000, 30015 >> 8, 30015, 0, 0, 2000 >> 8, 2000, 1950 >> 8, 1950), sent.get(6));
		assertArrayEquals(bytes(62, 1, 3), sent.get(7));
	}
}
