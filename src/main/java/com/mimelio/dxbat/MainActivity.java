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
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start: loads the settings from the app's files folder, lists the standardized patients and
 * exam rooms kept there, hands the chosen ones to the PostureTracker, and opens the other screens.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity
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
	ServerClient serverClient;
	/**
	 * The session ID of the last accepted login; case starts and position logs carry it.
	 */
	private String sessionId = "";
	private TextView serverText;
	BreathSoundPlayer player;
	SequenceTimer sequenceTimer;
	String casesDir;
	/**
	 * The chosen case's regions, indexed by AuscultationSite ordinal (DataFiles.loadRegions).
	 */
	ArrayList<SoundRegion>[] regions;
	private ArrayList<String> cases = new ArrayList<>();
	private Spinner caseSpinner;
	private TextView caseStatus;
	private boolean playing = false;
	/**
	 * Set once the chosen case is started on the case server; positions are logged from then on.
	 */
	private boolean caseStarted = false;
	BluetoothAutoConnector btConnector;
	/**
	 * BT_OFF while the Bluetooth adapter is off, else null; handed to the settings screen.
	 */
	private AppState appState;
	/**
	 * Bytes from the device that do not yet make up a whole frame.
	 */
	private byte[] btPending = new byte[0];
	PulseMonitor pulseMonitor;
	MotionDetector motionDetector;
	/**
	 * Rhythm mode, heart rate and breath rate of the case.
	 */
	VitalSigns vitalSigns = new VitalSigns();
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
	 * Pings the host every 5 s while the link is connected, so the link's 10 s idle cut-off never
	 * comes.
	 */
	private final Runnable linkPing = new Runnable()
	{
		public void run()
		{
			deviceConnection.sendPing();
			linkText.postDelayed(this, 5000);
		}
	};
	/**
	 * Asks the device's RSSI every 2 s while it is connected; the answer shows on the device line.
	 */
	private final Runnable rssiRequest = new Runnable()
	{
		public void run()
		{
			btConnector.requestRssi();
			findViewById(R.id.txtDevice).postDelayed(this, 2000);
		}
	};
	/**
	 * Posture, site and point after the last device reading that passed to the tracker.
	 */
	private String deviceState = "";
	/**
	 * The PostureTracker export mode of the calibration walking its steps on the main screen, and
	 * the patient being calibrated.
	 */
	private int calibMode;
	private int calibPatient;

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
		casesDir = getFilesDir().getAbsolutePath() + "/cases/";
		DataFiles.ensureDirectory(casesDir);
		startServerClient();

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
		loadRooms(0);
		linkText = (TextView)findViewById(R.id.txtLink);
		player = new BreathSoundPlayer(this);
		sequenceTimer = new SequenceTimer(this, player, deviceModelOf(Build.MODEL));
		caseStatus = (TextView)findViewById(R.id.txtCaseStatus);
		caseSpinner = (Spinner)findViewById(R.id.spnCases);
		caseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				loadCase(cases.get(pos));
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		postureTracker.setPostureListener(new PostureTracker.PostureCallback()
		{
			public void onPostureChanged(Posture posture)
			{
				onTrackerChanged();
			}
		});
		startLink();
		loadCases();
		if (settings.NeedBTcommSPP()) startBluetooth();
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
				else if (itemId == R.id.action_stan_pats_calibrate) calibratePatient(position);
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
	 * Lists the rooms and chooses the given one; with none saved, a default exam bed is written
	 * first so there is always one.
	 */
	private void loadRooms(int selected)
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
		if (selected < rooms.size()) roomSpinner.setSelection(selected);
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
		if (calibrateFromMenu(item.getItemId())) return true;
		return super.onOptionsItemSelected(item);
	}

	private void openSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("settingsFilePath", settingsFilePath);
		intent.putStringArrayListExtra("BTaudioDevices", btConnector != null ? btConnector.getConnectedDevices() : new ArrayList<String>());
		intent.putExtra("touchRange", postureTracker.getCalibrationOffset());
		intent.putExtra("btState", appState);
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
			if (btConnector != null && settings.NeedBTcommSPP()) btConnector.setAddress(settings.BTdxbatMACSav);
		}
		else if (resultCode == RESULT_TOUCH_TEST)
		{
			senseNowVal = data.getIntExtra("senseNowVal", -1);
			if (btConnector != null) btConnector.bluetoothCommander.setLevel(touchSensitivity(senseNowVal));
		}
	}

	/**
	 * Joins the DxBAT, the bonded device with the saved MAC: an A2DP link for its sound and an SPP
	 * stream for its commands and readings, whose state shows on the main screen; its connects and
	 * disconnects are noted in the device's event file.
	 */
	private void startBluetooth()
	{
		btConnector = new BluetoothAutoConnector(this, settings.BTdxbatMACSav, true, true);
		btConnector.setConnectionListener(new BluetoothAutoConnector.ConnectionListener()
		{
			public void onConnectionChanged(boolean status)
			{
				if (status) btConnector.startCommander();
				showDeviceState();
			}
		});
		btConnector.setRssiListener(new BluetoothAutoConnector.RssiListener()
		{
			public void onRssiRead(int rssi)
			{
				btConnector.rssi = rssi;
				runOnUiThread(() -> showDeviceState());
			}
		});
		btConnector.bluetoothCommander.setStateListener(new StreamConnection.StateListener()
		{
			public void onStateChanged(ConnectionState state)
			{
				if (state == ConnectionState.CONNECTED) onDeviceConnected();
				else if (state == ConnectionState.NOT_CONNECTED && settings.debugModeSav) postureTracker.saveLogs();
				if (state != ConnectionState.CONNECTING) postureTracker.logDeviceEvent(getFilesDir().getAbsolutePath() + "/", state.toString());
				runOnUiThread(() -> showDeviceState());
			}
		});
		btConnector.bluetoothCommander.setIncomingListener(new StreamConnection.IncomingDataListener()
		{
			public void onBytesReceived(byte[] data)
			{
				readFrames(data);
			}
		});
		showDeviceState();
		btConnector.connect(true);
		rssiRequest.run();
	}

	private void showDeviceState()
	{
		appState = btConnector.isBluetoothEnabled() ? null : AppState.BT_OFF;
		String state = appState != null ? getString(R.string.bt_off) : btConnector.bluetoothCommander.getState().toString();
		((TextView)findViewById(R.id.txtDevice)).setText(getString(R.string.bt_device, state, btConnector.rssi));
	}

	/**
	 * On connect the device starts a session in the tracker (in debug mode with a log of its field
	 * readings, written when the link drops) and is asked its version; it is sent
	 * the range the tracker holds and the saved touch sensitivity. This and what the device sends
	 * run on the link's thread, as StreamConnection's acknowledgements need.
	 */
	private void onDeviceConnected()
	{
		BluetoothCommander commander = btConnector.bluetoothCommander;
		postureTracker.updateSession(settings.BTdxbatNameSav, settings.BTdxbatMACSav, settings.BTdxbatNameSav);
		postureTracker.setLogging(settings.debugModeSav, getFilesDir().getAbsolutePath() + "/");
		postureTracker.setStep(postureTracker.getMode());
		commander.sendVersionQuery();
		commander.setRange(postureTracker.getPrimaryCode(), postureTracker.getCalibrationOffset());
		commander.setLevel((byte)(postureTracker.getCalibrationOffset() == 0 ? settings.touchSensitivitySav : settings.touchRelativeSav));
	}

	/**
	 * The sensitivity of a touch bar position, as the settings screen saves it: the absolute scale
	 * while the device gives no touch range, else the relative one.
	 */
	private byte touchSensitivity(int position)
	{
		if (postureTracker.getCalibrationOffset() != 0) return (byte)(position - 1);
		return (byte)(position < 8 ? 31 - position : 27 - position);
	}

	/**
	 * Puts the bytes that arrive back into frames as BluetoothCommander builds them (0x3E, length
	 * of the whole frame, command byte, payload). Bytes where a frame should start and does not
	 * are dropped; a frame cut short waits for the next read.
	 */
	void readFrames(byte[] data)
	{
		byte[] bytes = Arrays.copyOf(btPending, btPending.length + data.length);
		System.arraycopy(data, 0, bytes, btPending.length, data.length);
		int i = 0;
		while (i < bytes.length)
		{
			int size = i + 1 < bytes.length ? bytes[i + 1] & 0xff : 3;
			if (bytes[i] != 0x3E || size < 3) i++;
			else if (i + size > bytes.length) break;
			else
			{
				onDeviceFrame(Arrays.copyOfRange(bytes, i, i + size));
				i += size;
			}
		}
		btPending = Arrays.copyOfRange(bytes, i, bytes.length);
	}

	/**
	 * One frame from the device. A frame without payload acknowledges the command with its command
	 * byte; the others answer a command or carry readings, handed to the PostureTracker.
	 */
	void onDeviceFrame(byte[] f)
	{
		BluetoothCommander commander = btConnector.bluetoothCommander;
		if (f.length == 3)
		{
			commander.onAck(f[2]);
			return;
		}
		switch (f[2])
		{
			case 0x0C: // version: major, minor, mode (255: none); the device is then set to the mode
				postureTracker.setDeviceVersion(f[3] & 0xff, f[4] & 0xff);
				postureTracker.setDeviceMode(f[5] & 0xff);
				commander.setMode((byte)postureTracker.getRecordCount());
				break;
			case 0x0F: // range: low, high
				postureTracker.setDeviceRange(f[3] & 0xff, f[4] & 0xff);
				break;
			case 0x0E: // blocks: 0 right or 1 left, one byte each
				postureTracker.readDeviceBlocks(Arrays.copyOfRange(f, 4, f.length), f[3] == 0);
				break;
			case 0x20: // the nine setting bytes, hyst first
				float[] params = new float[f.length - 3];
				for (int i = 0; i < params.length; i++) params[i] = f[3 + i] & 0xff;
				postureTracker.setDeviceParams(params);
				break;
			case 0x10: // readings: 3 gravity (starts a reading), 1 raw counts, 2 magnetic field (ends it); x10, big-endian shorts
				int[] values = new int[(f.length - 4) / 2];
				for (int i = 0; i < values.length; i++) values[i] = (short)((f[4 + 2 * i] << 8) | (f[5 + 2 * i] & 0xff));
				if (f[3] == 1) postureTracker.onRawCounts(values);
				else if (f[3] == 3) postureTracker.onSensorSample(new float[]{values[0] / 10f, values[1] / 10f, values[2] / 10f}, true);
				else if (postureTracker.onMagneticSample(new float[]{values[0] / 10f, values[1] / 10f, values[2] / 10f})) onDeviceReading();
				break;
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
		if (btConnector != null)
		{
			findViewById(R.id.txtDevice).removeCallbacks(rssiRequest);
			btConnector.close();
		}
		serverClient.unregisterReceiver();
		postureTracker.setSensorsActive(false);
		stopSensing();
		player.release();
		super.onDestroy();
	}

	/**
	 * Links to the host in the settings (or, in the emulator mode, this phone when none is set):
	 * the name is resolved off the main thread, then the link connects, or reconnects to a new
	 * address; with no host left in the settings, a running link closes. Frames from the host
	 * acknowledge the frame of their type code.
	 */
	private void startLink()
	{
		if (settings.serverIpSav.isEmpty() && !settings.UsingEmulator())
		{
			if (deviceConnection != null) deviceConnection.disconnect();
			return;
		}
		if (deviceConnection == null)
		{
			deviceConnection = new DeviceConnection(this);
			deviceConnection.setStateListener(new StreamConnection.StateListener()
			{
				public void onStateChanged(final ConnectionState state)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							linkText.setText(getString(R.string.main_link, deviceConnection.getHost(), deviceConnection.getPort(), state));
							linkText.removeCallbacks(linkPing);
							if (state == ConnectionState.CONNECTED) linkText.postDelayed(linkPing, 5000);
						}
					});
				}
			});
			deviceConnection.setIncomingListener(new StreamConnection.IncomingDataListener()
			{
				public void onBytesReceived(byte[] data)
				{
					if (data.length > 2 && data[0] == 62) deviceConnection.onAck(data[2]);
				}
			});
			deviceConnection.setConnectionListener(new DeviceConnection.ConnectionListener()
			{
				public void onConnectionChanged(boolean isConnected)
				{
					if (isConnected) deviceConnection.connect();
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
				deviceConnection.connect();
			}
		}).start();
	}

	/**
	 * Sends the tracker's posture, site and point to the host, with the reflector's body site of the
	 * region under the point (NONE outside every region); nothing before the tracker has a point.
	 */
	void sendTrackerState(BodySite reflector)
	{
		if (deviceConnection != null && postureTracker.getTarget() != null) deviceConnection.sendState(postureTracker.getPosture(), postureTracker.getAspect(), reflector, postureTracker.getTarget());
	}

	/**
	 * Replies and errors of the case server show under the buttons; a downloaded case is unzipped
	 * into its own folder of the cases folder.
	 */
	private void startServerClient()
	{
		serverText = (TextView)findViewById(R.id.txtServerReply);
		serverClient = new ServerClient(this);
		serverClient.setResultListener(new ServerClient.ResultListener()
		{
			public void onResult(String result, int kind)
			{
				// a login's reply is the session ID
				if (kind == 1) sessionId = result;
				serverText.setText(result);
			}
		});
		serverClient.setErrorListener(new ServerClient.ErrorListener()
		{
			public void onError(String message, int kind)
			{
				serverText.setText(getString(R.string.server_error, message));
			}
		});
		serverClient.setDownloadListener(new ServerClient.DownloadListener()
		{
			public void onDownloaded(String destFileName)
			{
				installCase(casesDir + destFileName);
			}
		});
	}

	private String textOf(int id)
	{
		return ((EditText)findViewById(id)).getText().toString();
	}

	public void btnLogin_click(View view)
	{
		serverClient.login(textOf(R.id.txtUser), textOf(R.id.txtPassword), settings.BTdxbatNameSav, settings.casesVersionSav, "");
	}

	public void btnVersion_click(View view)
	{
		serverClient.checkVersion(Build.MODEL);
	}

	public void btnDownloadCase_click(View view)
	{
		String caseId = textOf(R.id.txtCaseId);
		serverClient.downloadFile(serverClient.caseUrl + "&case=" + caseId, casesDir, caseId + ".zip");
	}

	public void btnStartCase_click(View view)
	{
		serverClient.uploadCaseData(sessionId, textOf(R.id.txtCaseId), null, vitalSigns, settings.ampsSav, "", "");
		caseStarted = true;
	}

	/**
	 * Logs the tracker's posture, site and point to the case server while a case plays; with no
	 * point yet only the posture goes out.
	 */
	void logTrackerPosition()
	{
		PolarPoint point = postureTracker.getTarget();
		if (point == null) serverClient.sendPosture();
		else serverClient.sendPositionRecord(postureTracker.getPosture(), postureTracker.getAspect(), point);
	}

	/**
	 * Unzips a case (a folder of .rgn regions, audioKey.txt and its sounds) into the cases folder,
	 * under the zip's name, deletes the zip and lists the cases again.
	 */
	void installCase(String zipPath)
	{
		String name = new File(zipPath).getName().replaceFirst("\\.zip$", "");
		DataFiles.unzipAll(zipPath, casesDir + name + "/");
		DataFiles.deleteFile(zipPath);
		loadCases();
	}

	/**
	 * Lists the installed cases (the folders under casesDir) on the main screen.
	 */
	void loadCases()
	{
		cases.clear();
		String[] names = new File(casesDir).list();
		if (names != null) cases.addAll(Arrays.asList(names));
		java.util.Collections.sort(cases);
		caseSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cases));
	}

	/**
	 * Loads the case's regions and every cue of them into the player.
	 */
	private void loadCase(String name)
	{
		regions = DataFiles.loadRegions(casesDir + name + "/");
		player.clearCues(true, true);
		player.reset();
		if (regions == null) return;
		for (ArrayList<SoundRegion> site : regions)
			if (site != null)
				for (SoundRegion region : site)
					if (!region.hasNoGroups())
						for (MediaCue cue : region.groups) player.loadCue(cue);
		onTrackerChanged();
	}

	/**
	 * Play starts tracking and the case's sounds, Stop ends them; with no patient chosen there is
	 * nothing to track, and Play only says so.
	 */
	public void btnPlay_click(View view)
	{
		if (!playing && patients.isEmpty())
		{
			caseStatus.setText(R.string.main_no_patient);
			return;
		}
		playing = !playing;
		((Button)view).setText(playing ? R.string.main_stop : R.string.main_play);
		if (playing)
		{
			postureTracker.loadCpuMag(getFilesDir().getAbsolutePath() + "/");
			postureTracker.setSensorsActive(true);
			postureTracker.requestAdvance();
			startPlaying();
		}
		else
		{
			postureTracker.setSensorsActive(false);
			stopPlaying();
		}
		onTrackerChanged();
	}

	/**
	 * Called on each posture, site or point change of the tracker: shows them, and while a case
	 * plays hands the cues of the site's regions that hold the point to the player. Heart cues
	 * repeat at the case's rate until a pulse measurement finds a beat, OTHER cues each time their
	 * sound (and the player's second after it) ends; breath cues follow the breath phases.
	 */
	void onTrackerChanged()
	{
		Posture posture = postureTracker.getPosture();
		AuscultationSite site = postureTracker.getAspect();
		PolarPoint point = postureTracker.getTarget();
		caseStatus.setText(posture + " " + site + (point == null ? "" : " " + point.getX() + "," + point.getY()));
		player.clearCues(true, true);
		ArrayList<SoundRegion> matching = playing && regions != null ? postureTracker.filterMatching(regions[site.ordinal()], settings.ampsSav) : null;
		sendTrackerState(matching == null || matching.isEmpty() ? BodySite.NONE : matching.get(0).reflectorType);
		if (playing && caseStarted) logTrackerPosition();
		if (matching == null) return;
		for (SoundRegion region : matching)
			for (MediaCue cue : region.groups)
				if (cue.isMatched())
				{
					player.addCue(cue);
					if (cue.getPhaseType() == BreathPhase.HEART && (pulseMonitor == null || !pulseMonitor.measuring || pulseMonitor.lastBeatTime == 0)) player.schedule(BreathPhase.HEART, 0, 60000 / vitalSigns.heartRate);
					else if (cue.getPhaseType() == BreathPhase.OTHER) player.schedule(BreathPhase.OTHER, 0, cue.durationMs);
				}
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
		startPulseMonitor();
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
	 * Builds the pulse monitor once the settings ask for pulse detection: at start, or at the next
	 * Play after they were switched on; at the next Play after they were switched off, it is
	 * released.
	 */
	private void startPulseMonitor()
	{
		if (!settings.usePulseDetectSav && pulseMonitor != null)
		{
			pulseMonitor.release(true);
			pulseMonitor = null;
		}
		if (!settings.usePulseDetectSav || pulseMonitor != null) return;
		pulseMonitor = new PulseMonitor(this, player, deviceModelOf(Build.MODEL));
		pulseMonitor.showOn(pulseText);
		pulseMonitor.setSensorListening(true);
	}

	/**
	 * A case starts playing: breath cues are paced at the case's rate, or, with the settings asking
	 * for it, follow the breathing detected from the accelerometer; the pulse monitor plays heart
	 * cues at the case's rate until it measures a pulse.
	 */
	void startPlaying()
	{
		sequenceTimer.setBreathRate(vitalSigns.breathRate, false);
		if (settings.useRespDetectSav)
		{
			sequenceTimer.setAnalysis(true);
			sequenceTimer.setListening(true);
		}
		sequenceTimer.resume();
		startPulseMonitor();
		if (pulseMonitor == null) return;
		pulseMonitor.setRate(vitalSigns.rhythm, vitalSigns.heartRate);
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

	/**
	 * A device reading passed to the tracker (on the link's thread): when it changed the tracker's
	 * posture, site or point, onTrackerChanged runs on the main thread.
	 */
	private void onDeviceReading()
	{
		PolarPoint point = postureTracker.getTarget();
		String state = postureTracker.getPosture() + " " + postureTracker.getAspect() + (point == null ? "" : " " + point.getX() + "," + point.getY());
		if (state.equals(deviceState)) return;
		deviceState = state;
		runOnUiThread(() -> onTrackerChanged());
	}

	/**
	 * The patient row's Calibrate: every step (1), or for a calibrated patient missing some points
	 * only theirs (5); the angles are saved into the patient's .spa.
	 */
	private void calibratePatient(int position)
	{
		calibPatient = position;
		postureTracker.setPatient(patients.get(position));
		startCalibration(patients.get(position).missingCalibPts ? 5 : 1);
	}

	/**
	 * The menu's calibrations: the chosen room's table or chair references, then its magnetic
	 * reference; the phone magnetometer; the DxBAT's channel levels, then gains.
	 */
	private boolean calibrateFromMenu(int id)
	{
		if (id == R.id.action_calib_room) startCalibration(rooms.get(roomSpinner.getSelectedItemPosition()).LocTypeSav == cRoomExamTable.TYPE_CHAIR ? 6 : 2);
		else if (id == R.id.action_calib_mag)
		{
			postureTracker.resetRanges(false);
			startCalibration(8);
		}
		else if (id == R.id.action_calib_device)
		{
			postureTracker.startLevelCalibration();
			findViewById(R.id.calibPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.btnCalib).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.imgCalib)).setImageResource(R.drawable.calib_dxbat_calibscope);
			((Button)findViewById(R.id.btnCalib)).setText(R.string.calib2_btnOK_OK);
			showDeviceCalibration();
		}
		else return false;
		return true;
	}

	private void startCalibration(int mode)
	{
		calibMode = mode;
		postureTracker.startExport(mode, 1);
		postureTracker.updateRequested = false;
		postureTracker.loadCpuMag(getFilesDir().getAbsolutePath() + "/");
		postureTracker.setSensorsActive(true);
		findViewById(R.id.calibPanel).setVisibility(View.VISIBLE);
		findViewById(R.id.btnCalib).setVisibility(View.VISIBLE);
		showCalibStep(postureTracker.nextItem());
	}

	private void showCalibStep(CalibrationStep step)
	{
		((ImageView)findViewById(R.id.imgCalib)).setImageResource(step.imageId);
		((TextView)findViewById(R.id.txtCalib)).setText(step.name + "\n" + step.instructions);
		((Button)findViewById(R.id.btnCalib)).setText(step.buttonText.isEmpty() ? getString(R.string.calib2_btnOK_OK) : step.buttonText);
	}

	/**
	 * The step's button: the walk moves on once the step is done. A placing step is done once the
	 * DxBAT's pose matches, or, asked for by this button, with its next reading; past the last step
	 * the results are written.
	 */
	public void btnCalib_click(View view)
	{
		if (postureTracker.getCurrentStep() != 0)
		{
			deviceCalibrationStep();
			return;
		}
		CalibrationStep current = postureTracker.getCurrentItem();
		if (current != null && !current.isActive()) postureTracker.updateRequested = true;
		CalibrationStep step = postureTracker.nextItem();
		if (step != null) showCalibStep(step);
		else endCalibration();
	}

	private void endCalibration()
	{
		String files = getFilesDir().getAbsolutePath() + "/";
		postureTracker.exportData(patientsDir, roomsDir, files, files);
		postureTracker.stopCapture();
		postureTracker.clearOutputState();
		postureTracker.updateRequested = false;
		findViewById(R.id.btnCalib).setVisibility(View.GONE);
		if (calibMode == 5 || calibMode == 1)
		{
			patients.set(calibPatient, cStandardizedPatient.FromFile(patientsDir, patients.get(calibPatient).fileName));
			showPatients(calibPatient);
		}
		else if (calibMode == 8)
		{
			postureTracker.loadCpuMag(files);
			((TextView)findViewById(R.id.txtCalib)).setText(getString(R.string.calib_mag_done, postureTracker.formatRange(0), postureTracker.formatRange(1), postureTracker.formatRange(2)));
		}
		else if (calibMode == 3) loadRooms(roomSpinner.getSelectedItemPosition());
		else startCalibration(3);
	}

	/**
	 * Levels: once enough readings are in, they go to the device (side 0 right, 1 left) and the
	 * gain rows start; once the eight rows are filled, gains within the limit go to the device
	 * (2 right, 3 left), are written with the rows to the app's files folder (after the factors in
	 * use) and then applied, the channels' last levels beside them under the same time tag.
	 */
	private void deviceCalibrationStep()
	{
		BluetoothCommander commander = btConnector.bluetoothCommander;
		if (postureTracker.getCurrentStep() == 1 && postureTracker.hasEnoughSamples())
		{
			commander.sendPayloadWithId((byte)0, postureTracker.getLevelBytes(true));
			commander.sendPayloadWithId((byte)1, postureTracker.getLevelBytes(false));
			postureTracker.startFactorCalibration();
		}
		else if (postureTracker.getCurrentStep() == 2 && postureTracker.isCalibrationDone())
		{
			if (!postureTracker.computeFactors())
			{
				postureTracker.startFactorCalibration();
				return;
			}
			commander.sendPayloadWithId((byte)2, postureTracker.getFactorBytes(true));
			commander.sendPayloadWithId((byte)3, postureTracker.getFactorBytes(false));
			String tag = DataFiles.currentTimeTag();
			postureTracker.saveCalibration(getFilesDir().getAbsolutePath() + "/", tag);
			postureTracker.applyCalibration();
			postureTracker.saveData(getFilesDir().getAbsolutePath() + "/", tag);
			postureTracker.clearCalibration();
			findViewById(R.id.btnCalib).setVisibility(View.GONE);
		}
		showDeviceCalibration();
	}

	private void showDeviceCalibration()
	{
		int step = postureTracker.getCurrentStep();
		((TextView)findViewById(R.id.txtCalib)).setText(step == 1 ? getString(R.string.calib_levels, postureTracker.getLevelText(true), postureTracker.getLevelText(false))
				: step == 2 ? getString(R.string.calib_factors, postureTracker.getHistoryIndex()) : postureTracker.getFactorsText());
	}
}
