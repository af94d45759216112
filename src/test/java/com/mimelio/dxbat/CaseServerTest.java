package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import caseserver.CaseServer;

/**
 * Runs against the case server stand-in (stubs/caseserver), started here unless the README's copy
 * already holds its ports; the build's hosts file and trust store point the app's host at it.
 * Conscrypt, which Robolectric installs by default, reads no trust store: the JDK's TLS does.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CaseServerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		try
		{
			CaseServer.start();
		}
		catch (BindException running)
		{
		}
	}

	/** Lets the server tasks finish and their replies reach the main thread. */
	private static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String reply(MainActivity main)
	{
		return ((TextView)main.findViewById(R.id.txtServerReply)).getText().toString();
	}

	private static void awaitReply(MainActivity main, int button) throws InterruptedException
	{
		((TextView)main.findViewById(R.id.txtServerReply)).setText("");
		main.findViewById(button).performClick();
		await(() -> !reply(main).isEmpty());
	}

	private static MainActivity loggedIn(String user, String password) throws InterruptedException
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((EditText)main.findViewById(R.id.txtUser)).setText(user);
		((EditText)main.findViewById(R.id.txtPassword)).setText(password);
		awaitReply(main, R.id.btnLogin);
		return main;
	}

	@Test
	public void loginIsAcceptedForAListedUserAndRefusedOtherwise() throws Exception
	{
		MainActivity main = loggedIn("student", "listen");
		assertTrue(reply(main).matches("[0-9a-z]+"));
		main = loggedIn("student", "wrong");
		assertEquals(main.getString(R.string.server_error, "wrong user or password"), reply(main));
		// Log in, then Version before the login's reply: the reply still gives the session that Start sends
		MainActivity both = Robolectric.setupActivity(MainActivity.class);
		((EditText)both.findViewById(R.id.txtUser)).setText("student");
		((EditText)both.findViewById(R.id.txtPassword)).setText("listen");
		((EditText)both.findViewById(R.id.txtCaseId)).setText("sample");
		both.findViewById(R.id.btnLogin).performClick();
		both.findViewById(R.id.btnVersion).performClick();
		await(() -> reply(both).equals("update to 76"));
		awaitReply(both, R.id.btnStartCase);
		assertEquals("started sample (amplitudes 100, 100, 100)", reply(both));
	}

	/**
	 * The done-condition's flow: log in, download the sample case, start it, play it; each reading of
	 * the device stand-in that moves the tracker is posted to the server's log.
	 */
	@Test
	public void downloadedAndStartedCasePostsTheDevicesPositionsToTheServerLog() throws Exception
	{
		ShadowSensorManager sensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		sensors.addSensor(accel);
		sensors.addSensor(field);
		DxbatStandIn device = StartApp.standIn("DxBAT B01", "00:11:22:33:44:55");
		CaseSoundTest.savePatient();
		MainActivity main = loggedIn("teacher", "heart2lung");
		String session = reply(main);
		((EditText)main.findViewById(R.id.txtCaseId)).setText("sample");
		main.findViewById(R.id.btnDownloadCase).performClick();
		DownloadManager dm = (DownloadManager)main.getSystemService(Context.DOWNLOAD_SERVICE);
		await(() -> shadowOf(dm).getRequestCount() == 1);

		// What the platform does: fetch the queued URI to its destination, then say it is complete.
		long id = 0; // Robolectric numbers the downloads of each test from 0
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream())
		{
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		CaseSoundTest.addSoundMetadata(main, "sample");
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		String caseDir = main.getFilesDir() + "/cases/sample/";
		assertEquals(new String(Files.readAllBytes(new File("stubs/cases/sample/audioKey.txt").toPath())),
				new String(Files.readAllBytes(new File(caseDir + "audioKey.txt").toPath())));
		assertEquals("sample", ((android.widget.Spinner)main.findViewById(R.id.spnCases)).getSelectedItem());

		awaitReply(main, R.id.btnStartCase);
		assertEquals("started sample (amplitudes 100, 100, 100)", reply(main));
		// Play: no point yet, so the posture alone is posted (the client's kept one, seated anterior at first)
		awaitReply(main, R.id.btnPlay);
		assertEquals("logged", reply(main));
		CaseSoundTest.phoneSensors(sensors, accel, field);
		CaseSoundTest.touchReference(main, device);
		((TextView)main.findViewById(R.id.txtServerReply)).setText("");
		CaseSoundTest.deviceReading(main, device, new float[]{21f, -20f, 21f});
		await(() -> reply(main).equals("logged"));
		// two readings in a row while a request is still pending ahead of them (held here): each is posted
		CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
		CaseSoundTest.deviceReading(main, device, new float[]{-21f, -20f, 21f});
		CaseSoundTest.deviceReading(main, device, new float[]{21f, -20f, 21f});
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		held.countDown();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		List<String> log = serverLog();
		assertTrue(log.contains("case=sample sid=" + session + " data=3," + Posture.SEATED.ordinal() + "," + AuscultationSite.ANTERIOR.ordinal() + ",1,1,0 crc=0"));
		assertTrue(log.contains("case=sample sid=" + session + " data=6," + Posture.SEATED.ordinal() + "," + AuscultationSite.POSTERIOR.ordinal() + ",1,100,220,1,0 crc=0"));
		assertTrue(log.contains("case=sample sid=" + session + " data=6," + Posture.SEATED.ordinal() + "," + AuscultationSite.POSTERIOR.ordinal() + ",1,-100,220,1,0 crc=0"));
	}

	private static List<String> serverLog() throws Exception
	{
		try (InputStream in = new URL("https://case-server.example/vte/php/log.php").openStream())
		{
			return List.of(new String(in.readAllBytes()).split("\n"));
		}
	}

	@Test
	public void errorRepliesReachTheErrorListenerWithOrWithoutAColon() throws Exception
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		List<String> errors = new ArrayList<>();
		main.serverClient.setErrorListener((message, kind) -> errors.add(message + " " + kind));

		// the registration check is always refused: the text after the colon is heard
		main.serverClient.checkRc("1234");
		await(() -> errors.size() == 1);
		assertEquals("not registered 2", errors.get(0));

		// a request that fails (the server's certificate is not trusted) returns "error", heard whole
		SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
		TrustManagerFactory none = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
		empty.load(null, null);
		none.init(empty);
		SSLContext distrusting = SSLContext.getInstance("TLS");
		distrusting.init(null, none.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(distrusting.getSocketFactory());
		try
		{
			main.serverClient.checkVersion("x");
			await(() -> errors.size() == 2);
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
		}
		assertEquals("error 8", errors.get(1));
	}
}
