/*
 * Settings screen that loads a cSettings object from a file path passed in the launching intent,
 * fills the controls from it, and writes the edited values back to that file on save. onCreate
 * reads the intent extras and binds the touch bar before populateSettings builds matching lists of
 * device names and MACs. onCreateOptionsMenu turns those lists into menu items whose ids are list
 * indices, and selectDevice uses those ids to mark the chosen device. The operating mode and
 * server controls appear when the saved debug flag is set, or after six taps on the mode title.
 * Save returns RESULT_OK only when the file write succeeds; the touch test button returns result
 * code 11 with the bar position.
 */
package com.mimelio.dxbat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity
{
	// members
	private String settingsFilePath;
	private cSettings settings;
	private Spinner opModeSpinner;
	/**
	 * Spinner position at which the touch sensitivity bar is enabled; nothing here changes it from
	 * 0.
	 */
	private int touchModeIndex = 0;
	private Spinner portSpinner;
	/**
	 * Counts taps on the operating mode title; the sixth tap shows the debug controls.
	 */
	private int titleClicks = 0;
	private EditText serverIpEdit;
	/**
	 * deviceNames and macAddresses match by index: one index gives one device's name and MAC, and
	 * selectedDevice indexes both.
	 */
	private List<String> deviceNames;
	private List<String> macAddresses;
	private Menu optionsMenu;
	/**
	 * 0 means absolute sensitivity on a fixed 0 to 10 bar; any other value is the bar's maximum,
	 * and the bar then holds the relative value plus one.
	 */
	private int touchRange = 0;
	/**
	 * -1 means the caller passed no live value, so the bar position comes from the saved settings.
	 */
	private int currentSenseVal = -1;
	private int selectedDevice = -1;
	private SeekBar touchSensBar;
	private TextView sensitivityLabel;
	private boolean showTouchSettings = false;
	private boolean allowTouchBar = true;
	private MainActivity.AppState btState = MainActivity.AppState.BT_OFF;

	/**
	 * Called with true from populateSettings when debug mode is saved, so the checkbox stays
	 * ticked; the title-tap path passes false, so debug mode is stored only if the user ticks the
	 * box.
	 */
	private void showDebugMode(boolean w_fullUI)
	{
		findViewById(R.id.chkDebugPos).setVisibility(View.VISIBLE);
		((CheckBox)findViewById(R.id.chkDebugPos)).setChecked(w_fullUI);

		setupOpMode();

		setupServerFields();
	}

	private void setupOpMode()
	{
		if (opModeSpinner == null) opModeSpinner = (Spinner)findViewById(R.id.spnOpMode);
		findViewById(R.id.txtTitleOperatingMode).setVisibility(View.VISIBLE);
		opModeSpinner.setVisibility(View.VISIBLE);
		PopupItemAdapter opModeSpinChoicesAdapter = new PopupItemAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.settings_options_OpModes));
		opModeSpinner.setAdapter(opModeSpinChoicesAdapter);
		// Saved mode 2 maps to position 1 and every other saved value to position 0; save maps
		// back the same way, so any other mode is stored as 0.
		if(settings.modeOperationSav == 2)
		{
			opModeSpinner.setSelection(1);
		}
		else
		{
			opModeSpinner.setSelection(0);
		}
		// Enables the touch bar only while the selected position equals touchModeIndex.
		opModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				findViewById(R.id.skbTouchSens).setEnabled(opModeSpinner.getSelectedItemPosition() == touchModeIndex);
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}

	/**
	 * Looks up the views once and caches them; a non-null serverIpEdit later tells save to store
	 * the server address and port.
	 */
	private void setupServerFields()
	{
		if (serverIpEdit == null) serverIpEdit = (EditText)findViewById(R.id.editxtServerIP);
		if (portSpinner == null) portSpinner = (Spinner)findViewById(R.id.spnPort);
		serverIpEdit.setVisibility(View.VISIBLE);
		portSpinner.setVisibility(View.VISIBLE);

		PopupItemAdapter portSpinChoicesAdapter = new PopupItemAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.settings_options_TCPports));
		portSpinner.setAdapter(portSpinChoicesAdapter);

		findViewById(R.id.txtTitleTCP).setVisibility(View.VISIBLE);
		findViewById(R.id.txtServerIP).setVisibility(View.VISIBLE);
		findViewById(R.id.txtServerPort).setVisibility(View.VISIBLE);
		// The saved port is selected only if its text is one of the port options; otherwise the
		// spinner stays on its first entry.
		if (!settings.serverIpSav.isEmpty())
		{
			serverIpEdit.setText(settings.serverIpSav);
			List<String> opts = Arrays.asList(getResources().getStringArray(R.array.settings_options_TCPports));
			int pp = opts.indexOf(Integer.toString(settings.serverPortSav));
			if(pp > -1) portSpinner.setSelection(pp);
		}
	}

	/**
	 * When the menu exists, moves the dot icon from the old item to the new one, since item ids
	 * equal list indices; without the menu, only the title changes.
	 */
	private void selectDevice(int w_position)
	{
		if (optionsMenu != null)
		{
			optionsMenu.findItem(selectedDevice).setIcon(R.drawable.none);
			selectedDevice = w_position;
			optionsMenu.findItem(selectedDevice).setIcon(R.drawable.dot);
		}
		else
		{
			selectedDevice = w_position;
		}
		getSupportActionBar().setTitle("Settings (" + deviceNames.get(selectedDevice) + ")");
	}

	private void populateSettings(ArrayList<String> w_btDevices)
	{
		macAddresses = new ArrayList<String>();
		deviceNames = new ArrayList<String>();

		// With no scanned devices the saved device becomes the only entry, so save writes it back
		// unchanged.
		if (w_btDevices.isEmpty())
		{
			// no devices found: use the saved device
			deviceNames.add(settings.BTdxbatNameSav);
			macAddresses.add(settings.BTdxbatMACSav);
			selectedDevice = 0;
		}
		else
		{
			// The incoming list alternates name and MAC, so [nameA, macA, nameB, macB] gives two
			// devices.
			for (int i = 0; i < w_btDevices.size(); i += 2)
			{
				deviceNames.add(w_btDevices.get(i));
				macAddresses.add(w_btDevices.get(i + 1));
			}
			// Matches by name only, not by MAC.
			selectedDevice = deviceNames.indexOf(settings.BTdxbatNameSav); // see if saved BT device is in the list

			if ((selectedDevice < 0) && (deviceNames.size() > 0)) selectedDevice = 0; // if not, auto-select first item
		}

		if (settings.debugModeSav)
			showDebugMode(true);
		else if (!settings.serverIpSav.isEmpty()) setupServerFields();

		((Switch)findViewById(R.id.swPulseDetect)).setChecked(settings.usePulseDetectSav);
		((Switch)findViewById(R.id.swRespDetect)).setChecked(settings.useRespDetectSav);
		if (settings.requireCaseScopeCalibSav)
			((RadioButton)findViewById(R.id.radScopeMulti)).setChecked(true);
		else ((RadioButton)findViewById(R.id.radScopeSingle)).setChecked(true);
		((Switch)findViewById(R.id.swDxBAToff)).setChecked(settings.turnOffBATonExitSav);
		((Switch)findViewById(R.id.swUncalibSPs)).setChecked(settings.allowUncalibSPchairSav);

		if (!showTouchSettings)
		{
			findViewById(R.id.btnTouchTest).setVisibility(View.INVISIBLE);
			sensitivityLabel.setVisibility(View.INVISIBLE);
			touchSensBar.setEnabled(false);
		}

		// Absolute mode: a saved sensitivity above 23 gives progress 31 minus the value, otherwise
		// 27 minus it; for example 28 gives 3 and 20 gives 7.
		if ((touchRange == 0))
		{
			touchSensBar.setMax(10);
			if (currentSenseVal == -1)
			{
				if (settings.touchSensitivitySav > 23)
				{
					touchSensBar.setProgress(31 - settings.touchSensitivitySav);
				}
				else
				{
					touchSensBar.setProgress(27 - settings.touchSensitivitySav);
				}
			}
			else
			{
				touchSensBar.setProgress(currentSenseVal);
			}
		}
		else
		{
			touchSensBar.setMax(touchRange);
			if (currentSenseVal == -1)
			{
				// Relative mode stores the value offset by one, so a saved relative -1 shows as
				// progress 0.
				touchSensBar.setProgress(settings.touchRelativeSav + 1);
			}
			else
			{
				touchSensBar.setProgress(currentSenseVal);
			}
		}
		// When the bar is not allowed it is hidden, and save leaves both touch settings unchanged.
		if (!allowTouchBar)
		{
			sensitivityLabel.setVisibility(View.INVISIBLE);
			touchSensBar.setVisibility(View.INVISIBLE);
		}

		((SeekBar)findViewById(R.id.sbarHeart)).setProgress(Math.round((settings.ampsSav[0] * 3)));
		((SeekBar)findViewById(R.id.sbarLungs)).setProgress(Math.round((settings.ampsSav[1] * 3)));
		((SeekBar)findViewById(R.id.sbarOther)).setProgress(Math.round((settings.ampsSav[2] * 3)));

		findViewById(R.id.txtSensitivity).requestFocus();
	}

	public void btnSettingsSave_click(View v)
	{
		// opModeSpinner is set only once the debug controls have been shown, so otherwise the
		// saved mode is kept.
		if (opModeSpinner != null)
		{
			if (opModeSpinner.getSelectedItemPosition() == 1)
			{
				settings.modeOperationSav = 2;
			}
			else
			{
				settings.modeOperationSav = 0;
			}
		}
		settings.usePulseDetectSav = ((Switch)findViewById(R.id.swPulseDetect)).isChecked();
		settings.useRespDetectSav = ((Switch)findViewById(R.id.swRespDetect)).isChecked();
		settings.requireCaseScopeCalibSav = (((RadioButton)findViewById(R.id.radScopeMulti)).isChecked());
		settings.turnOffBATonExitSav = (((Switch)findViewById(R.id.swDxBAToff)).isChecked());
		settings.allowUncalibSPchairSav = (((Switch)findViewById(R.id.swUncalibSPs)).isChecked());
		settings.debugModeSav = (((CheckBox)findViewById(R.id.chkDebugPos)).isChecked());
		// Name and MAC come from the same index, so they always describe one device.
		settings.BTdxbatNameSav = deviceNames.get(selectedDevice);
		settings.BTdxbatMACSav = macAddresses.get(selectedDevice);
		int sensePos = touchSensBar.getProgress();

		if (allowTouchBar)
		{
			if (touchRange == 0)
			{
				// Absolute mode: progress below 8 maps to 31 minus progress, otherwise 27 minus
				// progress; for example 3 gives 28 and 9 gives 18.
				if (sensePos < 8)
				{
					settings.touchSensitivitySav = 31 - sensePos;
				}
				else
				{
					settings.touchSensitivitySav = 27 - sensePos;
				}
			}
			else
			{
				// Undoes the plus-one offset that the bar label also removes.
				settings.touchRelativeSav = sensePos - 1;
			}
		}

		settings.ampsSav[0] = ((float)((SeekBar)findViewById(R.id.sbarHeart)).getProgress()) / 3;
		settings.ampsSav[1] = ((float)((SeekBar)findViewById(R.id.sbarLungs)).getProgress()) / 3;
		settings.ampsSav[2] = ((float)((SeekBar)findViewById(R.id.sbarOther)).getProgress()) / 3;

		if (serverIpEdit != null)
		{
			settings.serverIpSav = serverIpEdit.getText().toString();
			// The port is parsed from the text of the selected spinner item.
			settings.serverPortSav = Integer.parseInt(portSpinner.getSelectedItem().toString());
		}
		// If the write fails the screen stays open and nothing is returned.
		if (settings.ToFile(settingsFilePath))
		{
			setResult(RESULT_OK, new Intent());
			onBackPressed();
		}
	}

	/**
	 * Returns the current bar position to the caller without saving settings.
	 */
	public void btnTouchTest_click(View v)
	{
		Intent intent = new Intent();
		intent.putExtra("senseNowVal", touchSensBar.getProgress());
		setResult(11, intent); // result code for the touch test action
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final Intent intent = getIntent();
		settingsFilePath = intent.getStringExtra("settingsFilePath");
		settings = cSettings.FromFile(settingsFilePath);
		touchRange = intent.getIntExtra("touchRange", 0);
		currentSenseVal = intent.getIntExtra("currentSenseVal", -1);
		showTouchSettings = intent.getBooleanExtra("showTouchSettings", false);
		allowTouchBar = intent.getBooleanExtra("allowTouchBar", true);
		btState = (MainActivity.AppState)intent.getSerializableExtra("btState");
		sensitivityLabel = (TextView)findViewById(R.id.txtSensitivity);
		touchSensBar = (SeekBar)findViewById(R.id.skbTouchSens);
		// The label shows the progress in absolute mode and progress minus one in relative mode,
		// which matches the stored relative value.
		touchSensBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser)
			{
				if (touchRange == 0)
				{
					sensitivityLabel.setText(Integer.toString(progress));
				}
				else
				{
					sensitivityLabel.setText(Integer.toString(progress - 1));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBarParam)
			{
				// Ignore
			}

			public void onStopTrackingTouch(SeekBar seekBarParam)
			{
				// Ignore
			}
		});

		// Must come after sensitivityLabel and touchSensBar are bound, because populateSettings
		// uses both.
		populateSettings(intent.getStringArrayListExtra("BTaudioDevices"));

		titleClicks = 0;
	}

	/**
	 * Device items are added only when there is more than one device, with ids 0 to n minus 1;
	 * with one device optionsMenu stays null, so selectDevice only sets the title.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu w_menu)
	{
		if (deviceNames != null)
		{
			if (deviceNames.size() > 1)
			{
				if (w_menu instanceof android.support.v7.view.menu.MenuBuilder)
				{
					android.support.v7.view.menu.MenuBuilder m = (android.support.v7.view.menu.MenuBuilder)w_menu;
					m.setOptionalIconsVisible(true);
				}
				optionsMenu = w_menu;
				for (int i = 0; i < deviceNames.size(); i++)
				{
					optionsMenu.add(Menu.NONE, i, Menu.NONE, deviceNames.get(i));
					optionsMenu.findItem(i).setIcon(R.drawable.none);
				}
			}
		}
		if (selectedDevice > -1) selectDevice(selectedDevice);

		return super.onCreateOptionsMenu(w_menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		if (menuItemId == android.R.id.home)
		{
			onBackPressed();
			return (true);
		}
		else if (menuItemId != selectedDevice)
		{
			selectDevice(menuItemId);
		}
		return false;
	}

	/**
	 * Shows the debug controls on the sixth tap; later taps are ignored because the counter stops
	 * at 6.
	 */
	public void txtTitleOpperatingMode_click(View v)
	{
		if (titleClicks < 6)
		{
			titleClicks++;
			if (titleClicks >= 6)
			{
				showDebugMode(false);
			}
		}
	}

}
