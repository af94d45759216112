package com.mimelio.dxbat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The start: loads the settings from the app's files folder, lists the standardized patients and
 * exam rooms kept there, hands the chosen ones to the PostureTracker, and opens the other screens.
 */
public class MainActivity extends android.support.v7.app.c_2
{
	enum AppState
	{
		BT_OFF
	}

	static final int REQUEST_SETTINGS = 10;
	static final int RESULT_TOUCH_TEST = 11;
	static final int REQUEST_PATIENT = 12;

	private String settingsFilePath;
	private cSettings settings;
	private String patientsDir;
	private String roomsDir;
	private ArrayList<cStandardizedPatient> patients;
	private ArrayList<cRoomExamTable> rooms;
	private Spinner patientSpinner;
	private Spinner roomSpinner;
	PostureTracker postureTracker;
	/**
	 * Bar position from the last touch test, handed to the next settings screen; -1 for none.
	 */
	private int senseNowVal = -1;
	DeviceConnection deviceConnection;
	private TextView linkText;
	BreathSoundPlayer player;
	SequenceTimer sequenceTimer;
	PulseMonitor pulseMonitor;
	MotionDetector motionDetector;
	/**
	 * Rhythm mode (minLevel), heart rate (maxLevel) and breath rate (step) of the case.
	 */
	DisplayConfig displayConfig = new DisplayConfig();
	private TextView breathText;
	private TextView pulseText;
	private TextView motionText;
	/**
	 * Polls the pulse monitor each second while a case plays; it restarts capture once the last
	 * one has closed.
	 */
	private final Runnable pulseRetry = new Runnable()
	{
		public void run()
		{
			pulseMonitor.checkRetry();
			pulseText.postDelayed(this, 1000);
		}
	};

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
		patientsDir = getFilesDir().getAbsolutePath() + "/patients/";
		roomsDir = getFilesDir().getAbsolutePath() + "/rooms/";
		DataFiles.ensureDirectory(patientsDir);
		DataFiles.ensureDirectory(roomsDir);
		postureTracker = new PostureTracker(this, deviceModelOf(Build.MODEL));

		patientSpinner = (Spinner)findViewById(R.id.spnPatients);
		patientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				postureTracker.setPatient(patients.get(pos));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		roomSpinner = (Spinner)findViewById(R.id.spnRooms);
		roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				postureTracker.setExamTable(rooms.get(pos));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		patients = cStandardizedPatient.LoadAvailableStanPats(patientsDir);
		showPatients(0);
		loadRooms();
		linkText = (TextView)findViewById(R.id.txtLink);
		postureTracker.setPostureListener(new PostureTracker.PostureCallback()
		{
			public void onPostureChanged(Posture posture)
			{
				sendTrackerState();
			}
		});
		startLink();
		player = new BreathSoundPlayer(this);
		sequenceTimer = new SequenceTimer(this, player, deviceModelOf(Build.MODEL));
		startSensing();
	}

	/**
	 * The phone model decides sensor axes and calibration pictures; an unknown phone is taken as
	 * the J3 (2018), the tracker's own default.
	 */
	static DeviceModel deviceModelOf(String model)
	{
		String m = model.toUpperCase(Locale.US);
		if (m.contains("JELLY2")) return DeviceModel.UH_JELLY2;
		if (m.startsWith("LG-D32")) return DeviceModel.LG_L70;
		if (m.startsWith("LG-X21") || m.startsWith("LG-K7")) return DeviceModel.LG_K7;
		if (m.startsWith("MOTO E") && m.contains("4")) return DeviceModel.MOTO_E4;
		return DeviceModel.SM_J3_2018;
	}

	private static PatientEntry entryOf(cStandardizedPatient patient)
	{
		PatientEntry entry = new PatientEntry(patient.firstNameSav, patient.lastNameSav,
				patient.HasRealPhoto() ? patient.photoBmp : null, patient.photoUri);
		entry.visible = patient.visibleInList;
		return entry;
	}

	private void showPatients(int selected)
	{
		List<PatientEntry> entries = new ArrayList<>();
		for (cStandardizedPatient patient : patients) entries.add(entryOf(patient));
		PopupItemAdapter adapter = new PopupItemAdapter(this, android.R.layout.simple_spinner_item, entries, PopupItemAdapter.emptyList(entries.size()));
		adapter.setCalibrateEnabled(true);
		adapter.setMenuListener(new PopupItemAdapter.OnMenuActionListener()
		{
			public void onMenuItemSelected(int position, int itemId)
			{
				if (itemId == R.id.action_stan_pats_edit) openPatient(patients.get(position).fileName, position);
				else if (itemId == R.id.action_stan_pats_delete) deletePatient(position);
			}
		});
		patientSpinner.setAdapter(adapter);
		if (selected < patients.size()) patientSpinner.setSelection(selected);
	}

	private void deletePatient(int position)
	{
		cStandardizedPatient patient = patients.get(position);
		if (!patient.canBeDeleted) return;
		patient.Erase(patientsDir);
		patients.remove(position);
		showPatients(0);
	}

	/**
	 * Opens the patient editor on a saved patient, or on a new one when fileName is null.
	 */
	private void openPatient(String fileName, int position)
	{
		Intent intent = new Intent(this, StanPatsActivity.class);
		intent.putExtra("spDirPath", patientsDir);
		intent.putExtra("edit", fileName != null);
		intent.putExtra("spFileName", fileName);
		intent.putExtra("spPosition", position);
		intent.putExtra("compactUI", getResources().getConfiguration().screenHeightDp < 600);
		startActivityForResult(intent, REQUEST_PATIENT);
	}

	/**
	 * Lists the rooms; with none saved, a default exam bed is written first so there is always one.
	 */
	private void loadRooms()
	{
		rooms = cRoomExamTable.LoadAvailableRoomTables(roomsDir);
		if (rooms.isEmpty())
		{
			new cRoomExamTable(cRoomExamTable.TYPE_BED).ToFile(roomsDir);
			rooms = cRoomExamTable.LoadAvailableRoomTables(roomsDir);
		}
		List<PatientEntry> entries = new ArrayList<>();
		for (cRoomExamTable room : rooms)
		{
			PatientEntry entry = new PatientEntry("", room.DisplayName, null, room.photoUri);
			entry.menuEnabled = false;
			entries.add(entry);
		}
		roomSpinner.setAdapter(new PopupItemAdapter(this, android.R.layout.simple_spinner_item, entries, PopupItemAdapter.emptyList(entries.size())));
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
		if (item.getItemId() == R.id.action_new_patient)
		{
			openPatient(null, -1);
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
		if (requestCode == REQUEST_PATIENT && resultCode == RESULT_OK)
		{
			// The editor saved the patient under fileName: an edit replaces its row, a new one is added.
			cStandardizedPatient patient = cStandardizedPatient.FromFile(patientsDir, data.getStringExtra("fileName"));
			int position = data.getIntExtra("spPosition", -1);
			if (data.getBooleanExtra("wasEdit", false) && position >= 0) patients.set(position, patient);
			else
			{
				patients.add(patient);
				position = patients.size() - 1;
			}
			showPatients(position);
		}
		if (requestCode != REQUEST_SETTINGS) return;
		if (resultCode == RESULT_OK)
		{
			settings = cSettings.FromFile(settingsFilePath);
			senseNowVal = -1;
			startLink();
		}
		else if (resultCode == RESULT_TOUCH_TEST)
		{
			senseNowVal = data.getIntExtra("senseNowVal", -1);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (deviceConnection != null)
		{
			deviceConnection.disconnect();
			deviceConnection.unregister();
		}
		stopSensing();
		super.onDestroy();
	}

	/**
	 * Links to the host in the settings (or, in the emulator mode, this phone when none is set):
	 * the name is resolved off the main thread, then the link connects, or reconnects to a new
	 * address. Frames from the host acknowledge the frame of their type code.
	 */
	private void startLink()
	{
		if (settings.serverIpSav.isEmpty() && !settings.UsingEmulator()) return;
		if (deviceConnection == null)
		{
			deviceConnection = new DeviceConnection(this);
			deviceConnection.addPacketHandler(new StreamConnection.StateListener()
			{
				public void onStateChanged(final ConnectionState state)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							linkText.setText(getString(R.string.main_link, deviceConnection.getHost(), deviceConnection.getPort(), state));
						}
					});
				}
			});
			deviceConnection.addFrameListener(new StreamConnection.IncomingDataListener()
			{
				public void onBytesReceived(byte[] data)
				{
					if (data.length > 2 && data[0] == 62) deviceConnection.sendMode(data[2]);
				}
			});
			deviceConnection.setConnectionListener(new DeviceConnection.ConnectionListener()
			{
				public void onConnectionChanged(boolean isConnected)
				{
					if (isConnected) deviceConnection.connect2();
				}
			});
		}
		final String host = settings.serverIpSav;
		final int port = settings.serverPortSav;
		new Thread(new Runnable()
		{
			public void run()
			{
				if (!deviceConnection.setAddress(host, port)) return;
				deviceConnection.requestReconnect();
				deviceConnection.connect2();
			}
		}).start();
	}

	/**
	 * Sends the tracker's posture, site and point to the host. The reflector's body site stays
	 * NONE until the regions under the point are known.
	 */
	void sendTrackerState()
	{
		if (deviceConnection != null) deviceConnection.sendState(postureTracker.getPosture2(), postureTracker.getAspect(), BodySite.NONE, postureTracker.getTarget());
	}

	/**
	 * Shows the breath phase, the pulse indicator and the motion gesture on the main screen; with
	 * the settings asking for pulse detection, a lift of the phone starts a pulse capture.
	 */
	private void startSensing()
	{
		breathText = (TextView)findViewById(R.id.txtBreath);
		pulseText = (TextView)findViewById(R.id.txtPulse);
		motionText = (TextView)findViewById(R.id.txtMotion);
		sequenceTimer.setLogFile(settings.debugModeSav, getFilesDir().getAbsolutePath() + "/breathLog.txt");
		sequenceTimer.setPhaseListener(new SequenceTimer.PhaseListener()
		{
			public void onPhase(int phaseState)
			{
				breathText.setText(getResources().getStringArray(R.array.breath_phases)[phaseState]);
			}
		});
		if (settings.usePulseDetectSav)
		{
			pulseMonitor = new PulseMonitor(this, player, deviceModelOf(Build.MODEL));
			pulseMonitor.showOn(pulseText);
			pulseMonitor.setSensorListening(true);
		}
		motionDetector = new MotionDetector(this, deviceModelOf(Build.MODEL));
		motionDetector.setStateListener(new MotionDetector.StateListener()
		{
			public void onStateChanged(boolean settling)
			{
				motionText.setText(settling ? R.string.motion_still : R.string.motion_moving);
			}
		});
		motionDetector.setCountListener(new MotionDetector.CountListener()
		{
			public void onCountReady(int count)
			{
				motionText.setText(getString(R.string.motion_count, count));
			}
		});
		motionDetector.setListening(true);
	}

	/**
	 * A case starts playing: breath cues are paced at the case's rate, or, with the settings asking
	 * for it, follow the breathing detected from the accelerometer; the pulse monitor plays heart
	 * cues at the case's rate until it measures a pulse.
	 */
	void startPlaying()
	{
		sequenceTimer.setBreathRate(displayConfig.step, false);
		if (settings.useRespDetectSav)
		{
			sequenceTimer.setAnalysis(true);
			sequenceTimer.setListening(true);
		}
		sequenceTimer.resume();
		if (pulseMonitor == null) return;
		pulseMonitor.setRate(displayConfig.minLevel, displayConfig.maxLevel);
		pulseMonitor.start();
		pulseRetry.run();
	}

	void stopPlaying()
	{
		sequenceTimer.pause();
		sequenceTimer.setListening(false);
		if (pulseMonitor == null) return;
		pulseMonitor.stop();
		pulseText.removeCallbacks(pulseRetry);
	}

	private void stopSensing()
	{
		stopPlaying();
		if (pulseMonitor != null) pulseMonitor.release(true);
		motionDetector.stop();
	}
}
