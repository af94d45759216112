package com.mimelio.dxbat;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, as README shows it: launches MainActivity in Robolectric, prints the views on the
 * screen and saves a screenshot to target/main-screen.png. Run with: mvn -q test -Dtest=StartApp
 * With -DserverIp=127.0.0.1 -DserverPort=8001 the settings point the link at that host, and the
 * tracker is then taken through a few postures, each sent to the host as a state frame.
 * With -Dsensing the sensing method plays a case with detected and paced breaths, lifts the phone
 * for a pulse capture and makes a motion gesture, printing what reaches the player and the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealSleepClock.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String host = System.getProperty("serverIp");
		if (host != null) HostLinkTest.pointAt(host, Integer.getInteger("serverPort", 8001));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
		if (host != null) moveOverThePatient(activity);
	}

	@Test
	@Config(instrumentedPackages = "com.mimelio.dxbat")
	public void sensing()
	{
		if (System.getProperty("sensing") == null) return;
		PulseTest.addCamera();
		MainActivity main = BreathingTest.start(true, true);
		main.startPlaying();
		System.out.println("detected breath (phase shown, inhale and exhale cue plays): " + BreathingTest.breathe(main, 0.1, 500, 520));
		main.stopPlaying();
		MainActivity paced = BreathingTest.start(false, false);
		paced.startPlaying();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5600));
		paced.stopPlaying();
		System.out.println("paced breaths at 12/min for 5.6 s: inhale cue plays " + BreathingTest.plays(paced, BreathingTest.IN).size() + ", exhale cue plays " + BreathingTest.plays(paced, BreathingTest.EX).size());
		PulseTest.lift(2.3f, 9.7f, 20);
		System.out.println("lift gesture: vibrated " + PulseTest.vibrated() + " ms, camera opened: " + (org.robolectric.util.ReflectionHelpers.getField(main.pulseMonitor, "cameraDevice") != null));
		System.out.println("motion: " + MotionTest.burst(main, true, 0));
	}

	private static void moveOverThePatient(MainActivity activity) throws Exception
	{
		for (int i = 0; i < 100 && activity.deviceConnection.getState() != ConnectionState.CONNECTED; i++) Thread.sleep(200);
		HostLinkTest.changePosture(activity, Posture.SEATED, AuscultationSite.ANTERIOR, new PolarPoint(35, 80));
		HostLinkTest.changePosture(activity, Posture.SEATED_FWD, AuscultationSite.POSTERIOR, new PolarPoint(-100, 220));
		HostLinkTest.changePosture(activity, Posture.SUPINE, AuscultationSite.ANTERIOR, new PolarPoint(65, 300));
		HostLinkTest.changePosture(activity, Posture.LATERAL_LEFT, AuscultationSite.LEFT, new PolarPoint(-20, 150));
		Thread.sleep(1000);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("link: " + ((TextView)activity.findViewById(R.id.txtLink)).getText());
		activity.deviceConnection.disconnect();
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
