package com.mimelio.dxbat;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The start: loads the settings from the app's files folder and opens the other screens.
 */
public class MainActivity extends android.support.v7.app.c_2
{
	enum AppState
	{
		BT_OFF
	}

	static final int REQUEST_SETTINGS = 10;
	static final int RESULT_TOUCH_TEST = 11;

	private String settingsFilePath;
	private cSettings settings;
	/**
	 * Bar position from the last touch test, handed to the next settings screen; -1 for none.
	 */
	private int senseNowVal = -1;

	/**
	 * Shows every item title of the menu half again as large.
	 */
	static void enlargeMenuTitles(Menu menu)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			SpannableString title = new SpannableString(item.getTitle());
			title.setSpan(new RelativeSizeSpan(1.5f), 0, title.length(), 0);
			item.setTitle(title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settingsFilePath = getFilesDir().getAbsolutePath() + "/" + getString(R.string.settings_file);
		settings = cSettings.FromFile(settingsFilePath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
		{
			openSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("settingsFilePath", settingsFilePath);
		intent.putStringArrayListExtra("BTaudioDevices", new ArrayList<String>());
		intent.putExtra("touchRange", 0);
		intent.putExtra("currentSenseVal", senseNowVal);
		intent.putExtra("showTouchSettings", true);
		intent.putExtra("allowTouchBar", true);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SETTINGS) return;
		if (resultCode == RESULT_OK)
		{
			settings = cSettings.FromFile(settingsFilePath);
			senseNowVal = -1;
		}
		else if (resultCode == RESULT_TOUCH_TEST)
		{
			senseNowVal = data.getIntExtra("senseNowVal", -1);
		}
	}
}
