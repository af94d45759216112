package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mimelio.dxbat")
public class MotionTest
{
	/** Readings each 20 ms: still until the detector settles, then a jolt and a sway of the gravity
	 * vector toward y (or x) for 60 readings; a second jolt at reading jolt2 (none with 0). */
	static String burst(MainActivity main, boolean towardY, int jolt2)
	{
		TextView text = (TextView)main.findViewById(R.id.txtMotion);
		for (int i = 0; i < 80; i++) BreathingTest.send(0, 0, 9.8f, 20);
		String still = text.getText().toString();
		BreathingTest.send(0, 0, 12.5f, 20);
		for (int i = 1; i <= 60; i++)
		{
			float side = (float)(9.8 * Math.sin(0.5 * Math.sin(i / 5.0))), up = (float)Math.sqrt(9.8 * 9.8 - side * side);
			if (i == jolt2) up += 3;
			BreathingTest.send(towardY ? 0 : side, towardY ? side : 0, up, 20);
		}
		return still + " / " + text.getText();
	}

	@Test
	public void aMotionBurstReachesTheScreen()
	{
		MainActivity main = BreathingTest.start(false, true);
		assertEquals("Motion: still, ready for a gesture / Motion gesture: 1", burst(main, true, 0));
	}

	/** A sway that is not along y counts 0; a jolt past the 21st reading ends the burst uncounted. */
	@Test
	public void burstRules()
	{
		MainActivity main = BreathingTest.start(false, true);
		assertEquals("Motion: still, ready for a gesture / Motion gesture: 0", burst(main, false, 0));
		assertEquals("Motion gesture: 0 / Motion gesture: 0", burst(main, true, 30));
	}
}
