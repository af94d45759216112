package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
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
		new cSettings().ToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/settings.txt");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent intent = openSettings(main);
		String path = intent.getStringExtra("settingsFilePath");
		assertTrue(path.startsWith(main.getFilesDir().getAbsolutePath()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Switch pulse = settings.findViewById(R.id.swPulseDetect);
		assertEquals(new cSettings().usePulseDetectSav, pulse.isChecked());
		pulse.setChecked(!pulse.isChecked());
		settings.findViewById(R.id.btnSettingsSave).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(!new cSettings().usePulseDetectSav, cSettings.FromFile(path).usePulseDetectSav);
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		StartApp.await(() -> main.btConnector.bluetoothCommander.getState() == ConnectionState.CONNECTED);
		assertEquals(ConnectionState.CONNECTED, main.btConnector.bluetoothCommander.getState());
	}

	@Test
	public void touchTestResultIsHandedToTheNextSettingsScreen()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent request = openSettings(main);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
		((SeekBar)settings.findViewById(R.id.skbTouchSens)).setProgress(9);
		settings.findViewById(R.id.btnTouchTest).performClick();

		shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(9, openSettings(main).getIntExtra("currentSenseVal", -1));
	}
}
