/*
 * Holds one standardized patient's profile (name, gender, photo) and calibration values (axial and
 * ventral angles, IR thresholds, CPU roll and magnetic references), which are saved to and loaded
 * from a ".spa" settings file through DataFiles. Both constructors set the same defaults, and
 * unmeasured calibration values start at -100, a sentinel that UpdateMissingCalibVarNames finds by
 * reflection. FromFile loads the fields, decodes the Base64 photo, derives posture thresholds with
 * CalAngAxialLimits, and, only for calibrated patients, lists the missing points. The Plus methods
 * and UpdateSeatedCPUrollsForCase fill cpuRollsRawCase, a per-session roll table, keeping supine
 * and seated rolls apart by fixed offsets.
 */
package com.mimelio.dxbat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.ArrayList;

@Keep
public class cStandardizedPatient {

	/**
	 * Gender codes held in genderSav; UpdatePhotoUriToDefault picks the default avatar from them.
	 */
	static final int GENDER_FEMALE = 0;
	static final int GENDER_MALE = 1;
	static final int GENDER_MNK = 2;

	/**
	 * Abdomen types set by CalAngAxialLimits: A when the upper abdomen angle exceeds the xiphoid
	 * angle, B otherwise.
	 */
	static final int ABD_A = 0;
	static final int ABD_B = 1;

	static final int MNK_SENSITIVITY_EXTRA = 2;

	private static final Uri uriDefaultPicMale = Uri.parse("android.resource://com.mimelio.dxbat/"
			+ R.drawable.jpeg_avatar_2_stent_boy_128x128);
	private static final Uri uriDefaultPicFemale = Uri.parse("android.resource://com.mimelio.dxbat/"
			+ R.drawable.jpeg_avatar_2_stent_girl_128x128);

	private static final Uri uriDefaultPicMnk = Uri.parse("android.resource://com.mimelio.dxbat/"
			+ R.drawable.jpeg_avatar_8_stent_ninja_128x128);

	ArrayList<Object>[] batCalibData;
	// patient physiological and identification saved information:
	String firstNameSav; // 1: stored and displayed
	String lastNameSav; // 2: stored and displayed
	int genderSav; // 3: stored and displayed
	int mnkTchOnSav;
	int mnkTchOffSav;
	int mnkTchThlRelSav;

	int postureTypeSav;

	/**
	 * Default ABD_A; recomputed on every CalAngAxialLimits call.
	 */
	int abdomenType;

	int IRantUp_loMaxSav;
	int IRantLow_loMinSav;
	int IRposLow_upLimPcSav;
	int IRantUpLPF_loMaxSav;
	int IRantLowLPF_loMinSav;
	int IRantUpLPF_loMax30Sav;
	int IRantLowLPF_loMin30Sav;
	int IRposUpLPF_upMinSav;
	int IRposMidLPF_upMaxSav;
	int IRposLPF_upLimSav;
	int irLim_lpfPeak_seated_pendantCaudal;

	/**
	 * Thresholds that CalAngAxialLimits overwrites, mostly as midpoints between saved calibration
	 * angles; the values set in the constructors only last until that call.
	 */
	float angAxLim_seated_posUpMid;
	float angAxLim_seated_posMidLo;
	float angAxLim_supine_UpLo;
	float angAxLim_supine_LoAbd;
	float angAxLim_supine_abdUpLo;
	float angAxLim_supine_abdMax;
	float angVnLim_sup30_mclvLatLo;
	float cpuRoll_seated_fwd_diff;

	/**
	 * -100 marks a point not yet calibrated; any "Sav" float below -99 is reported as missing.
	 */
	float angAx_seated_posUpSav;
	float angAx_seated_posMidSav;
	float angAx_seated_posLoSav;
	float angVn_sup30_mclvLoRtSav;
	float angVn_sup30_mclvLoLfSav;
	float angVn_sup30_antAxLoSav;

	float angAx_supine_CtrAPSav;
	float angAx_supine_XyphSav;
	float angAx_supine_mclvLoRtSav;
	float angVn_supine_mclvLoRtSav;
	float angAx_supine_mclvLoLfSav;
	float angVn_supine_mclvLoLfSav;
	float angAx_supine_AbdUpSav;
	float angAx_supine_AbdLoSav;

	/**
	 * Index layout matches GetCorrespondingRollBodyPos: 0 supine, 1 supine 30 degrees, 3 seated, 4
	 * seated forward; index 2 maps to Posture.ANY and defaults to 1.4, so it is never flagged as
	 * missing.
	 */
	float[] cpuRollsRawSav;
	/**
	 * Per-session roll table with the same index layout, filled by PlusInitCPUrolls,
	 * PlusUpdateCPUroll and UpdateSeatedCPUrollsForCase.
	 */
	float[] cpuRollsRawCase;
	float latLtXyphAngAxSav;

	float cpuRollRawSeatedSav;
	float cpuRollRawSupineSav;
	float cpuAzSeatedStrSav;
	float cpuAzSeatedTurnedLtSav;
	float cpuAzSeatedTurnedRtSav;

	float vtxUfctXSav;
	float vtxUfctYSav;

	float emFieldRef;

	/**
	 * Five rows, one per roll case; getSupine30degCorrectionAng reads column 0 of rows 0 and 1.
	 * Being float[][], it is not scanned by UpdateMissingCalibVarNames.
	 */
	float[][] angsAxSav;
	float[] angsLatXyphSav;
	int[] IRantUp_CalibLPFSav;
	int supineAntAbdUpIRthld;
	int seatedSidesLowIRLPFtotThldSav;

	/**
	 * The seated arrays hold four reference directions read by GetVentralAngleSeated; zero-filled
	 * defaults are never flagged as missing.
	 */
	float[] magRefSupineLatSav;
	float[] magRefSeatedStraightSav;
	float[] magRefSeatedTurnedLtSav;

	/**
	 * Parallel arrays: a field name and the element index (0 for a scalar float) for each missing
	 * value.
	 */
	String[] missingCalibVarNames;
	int[] missingCalibVarIndices;

	/**
	 * Base name only; ".spa" and ".jpg" are appended when building paths.
	 */
	String fileName;
	boolean canBeDeleted;
	boolean calibratedSav;
	boolean missingCalibPts;

	boolean calibSeatedSav;
	boolean hasSeatedCPUrollForCase;
	boolean hasSupineCPUrollPlus;
	boolean hasSeatedCPUrollPlus;

	boolean visibleInList;
	boolean hasEMinside;
	private boolean hasRealPhoto;
	private boolean isMnk;

	Uri photoUri;
	Bitmap photoBmp;
	/**
	 * Base64 image text decoded by UpdatePhotoBmp; empty means no stored photo.
	 */
	String photoSav;

	String zCalibDebugInfoSav;

	/**
	 * Used by FromFile: only fileName is meaningful here, and the defaults stand until the
	 * settings file overwrites them.
	 */
	cStandardizedPatient(String fNameString) {
		fileName = fNameString;
		zCalibDebugInfoSav = "";
		firstNameSav = "";
		lastNameSav = "";
		genderSav = GENDER_MALE;
		mnkTchOnSav = MNK_SENSITIVITY_EXTRA;
		mnkTchOffSav = 5;
		mnkTchThlRelSav = 0;
		postureTypeSav = 0;
		abdomenType = ABD_A;

		IRantUp_loMaxSav = 80;
		IRantLow_loMinSav = 250;
		IRposLow_upLimPcSav = 10;
		IRantUpLPF_loMaxSav = 35;
		IRantLowLPF_loMinSav = 15;
		IRantUpLPF_loMax30Sav = IRantUpLPF_loMaxSav;
		IRantLowLPF_loMin30Sav = IRantLowLPF_loMinSav;
		IRposUpLPF_upMinSav = 40;
		IRposMidLPF_upMaxSav = 20;
		IRposLPF_upLimSav = 5;
		irLim_lpfPeak_seated_pendantCaudal = 60;

		angAxLim_seated_posUpMid = -0.45f;
		angAxLim_seated_posMidLo = -0.1f;
		angAxLim_supine_UpLo = -0.25f;
		angAxLim_supine_LoAbd = 0.06f;
		angAxLim_supine_abdUpLo = 5.0f;
		angAxLim_supine_abdMax = 0.3f;

		angVnLim_sup30_mclvLatLo = 0.55f;
		cpuRoll_seated_fwd_diff = 0.45f;

		angAx_seated_posUpSav = -100.0f;
		angAx_seated_posMidSav = -100.0f;
		angAx_seated_posLoSav = -100.0f;
		angVn_sup30_mclvLoRtSav = -100.0f;
		angVn_sup30_mclvLoLfSav = -100.0f;
		angVn_sup30_antAxLoSav = -100.0f;

		angAx_supine_CtrAPSav = -100.0f;
		angAx_supine_XyphSav = -100.0f;
		angAx_supine_mclvLoRtSav = -100.0f;
		angVn_supine_mclvLoRtSav = -100.0f;
		angAx_supine_mclvLoLfSav = -100.0f;
		angVn_supine_mclvLoLfSav = -100.0f;
		angAx_supine_AbdUpSav = -100.0f;
		angAx_supine_AbdLoSav = -100.0f;

		cpuRollsRawSav = new float[]{-100.0f, -100.0f, +1.4f, -100.0f, -100.0f};
		cpuRollsRawCase = new float[5];
		latLtXyphAngAxSav = 1.06f;

		cpuRollRawSeatedSav = 1.57f;
		cpuRollRawSupineSav = 0.0f;
		cpuAzSeatedStrSav = 1.86f;
		cpuAzSeatedTurnedLtSav = 0.99f;
		cpuAzSeatedTurnedRtSav = -0.72f;

		vtxUfctXSav = 11.225f;
		vtxUfctYSav = 9.091f;

		emFieldRef = 20.0f;

		angsAxSav = new float[][]{
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f}
		};
		angsLatXyphSav = new float[2];
		IRantUp_CalibLPFSav = new int[]{30, 70, 20, 70, 20};
		supineAntAbdUpIRthld = 44;
		seatedSidesLowIRLPFtotThldSav = 1000;

		magRefSupineLatSav = new float[2];
		magRefSeatedStraightSav = new float[4];
		magRefSeatedTurnedLtSav = new float[4];
		missingCalibVarNames = new String[0];
		missingCalibVarIndices = new int[0];
		visibleInList = true;
		canBeDeleted = true;
		calibratedSav = false;
		missingCalibPts = false;

		calibSeatedSav = false;
		hasSeatedCPUrollForCase = false;
		hasSupineCPUrollPlus = false;
		hasSeatedCPUrollPlus = false;

		hasEMinside = true;

		hasRealPhoto = false;
		isMnk = false;
		photoUri = uriDefaultPicMale;
		photoBmp = null;
		photoSav = "";
	}

	/**
	 * Builds a patient in code rather than from a file, so fileName is fixed to "none".
	 */
	cStandardizedPatient(String fNameString, String lNameString, int gender, boolean canBeDeleted, boolean showInList) {
		fileName = "none";
		zCalibDebugInfoSav = "";
		mnkTchOnSav = MNK_SENSITIVITY_EXTRA;
		mnkTchOffSav = 5;
		mnkTchThlRelSav = 0;

		postureTypeSav = 0;

		abdomenType = ABD_A;
		IRantUp_loMaxSav = 80;
		IRantLow_loMinSav = 250;
		IRposLow_upLimPcSav = 10;
		IRantUpLPF_loMaxSav = 35;
		IRantLowLPF_loMinSav = 15;
		IRantUpLPF_loMax30Sav = IRantUpLPF_loMaxSav;
		IRantLowLPF_loMin30Sav = IRantLowLPF_loMinSav;
		IRposUpLPF_upMinSav = 40;
		IRposMidLPF_upMaxSav = 20;
		IRposLPF_upLimSav = 5;

		irLim_lpfPeak_seated_pendantCaudal = 60;

		angAxLim_seated_posUpMid = -0.45f;
		angAxLim_seated_posMidLo = -0.1f;
		angAxLim_supine_UpLo = -0.25f;
		angAxLim_supine_LoAbd = 0.06f;
		angAxLim_supine_abdUpLo = 5.0f;
		angAxLim_supine_abdMax = 0.3f;
		angVnLim_sup30_mclvLatLo = 0.55f;
		cpuRoll_seated_fwd_diff = 0.45f;

		angAx_seated_posUpSav = -100.0f;
		angAx_seated_posMidSav = -100.0f;
		angAx_seated_posLoSav = -100.0f;
		angVn_sup30_mclvLoRtSav = -100.0f;
		angVn_sup30_mclvLoLfSav = -100.0f;
		angVn_sup30_antAxLoSav = -100.0f;

		angAx_supine_CtrAPSav = -100.0f;
		angAx_supine_XyphSav = -100.0f;
		angAx_supine_mclvLoRtSav = -100.0f;
		angVn_supine_mclvLoRtSav = -100.0f;
		angAx_supine_mclvLoLfSav = -100.0f;
		angVn_supine_mclvLoLfSav = -100.0f;
		angAx_supine_AbdUpSav = -100.0f;
		angAx_supine_AbdLoSav = -100.0f;

		cpuRollsRawSav = new float[]{-100.0f, -100.0f, +1.4f, -100.0f, -100.0f};
		cpuRollsRawCase = new float[5];
		latLtXyphAngAxSav = 1.06f;

		cpuRollRawSeatedSav = 1.57f;
		cpuRollRawSupineSav = 0.0f;
		cpuAzSeatedStrSav = 1.86f;
		cpuAzSeatedTurnedLtSav = 0.99f;
		cpuAzSeatedTurnedRtSav = -0.72f;

		vtxUfctXSav = 11.225f;
		vtxUfctYSav = 9.091f;

		emFieldRef = 20.0f;

		angsAxSav = new float[][]{
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f},
				{-0.2f, 0.0f, 0.0f}
		};
		angsLatXyphSav = new float[2];
		IRantUp_CalibLPFSav = new int[]{30, 70, 20, 70, 20};
		supineAntAbdUpIRthld = 44;
		seatedSidesLowIRLPFtotThldSav = 1000;

		magRefSupineLatSav = new float[2];
		magRefSeatedStraightSav = new float[4];
		magRefSeatedTurnedLtSav = new float[4];
		missingCalibVarNames = new String[0];
		missingCalibVarIndices = new int[0];
		calibratedSav = false;
		missingCalibPts = false;

		calibSeatedSav = false;
		hasSeatedCPUrollForCase = false;
		hasSupineCPUrollPlus = false;
		hasSeatedCPUrollPlus = false;

		visibleInList = showInList;
		hasEMinside = true;

		hasRealPhoto = false;
		isMnk = false;
		photoUri = uriDefaultPicMale;
		photoBmp = null;
		photoSav = "";

		firstNameSav = fNameString;
		lastNameSav = lNameString;
		genderSav = gender;
		this.canBeDeleted = canBeDeleted;
		// Must run after genderSav is assigned, since the default avatar is chosen from it.
		UpdatePhotoUriToDefault();
	}

	static cStandardizedPatient FromFile(String parDirName, String fileName) {
		// parDirName is joined without a separator, so it must already end in one.
		cStandardizedPatient patient = (cStandardizedPatient) DataFiles.loadSettingsInto(new cStandardizedPatient(fileName), parDirName + fileName + ".spa");
		patient.UpdatePhotoBmp();
		// Runs after loading so the thresholds follow the loaded angles rather than the
		// constructor defaults.
		patient.CalAngAxialLimits();
		if (patient.calibratedSav) {
			patient.UpdateMissingCalibVarNames();
		}
		return patient;
	}

	/**
	 * Cases 0, 1, 3 and 4 map to postures; case 2 and any other value give Posture.ANY.
	 */
	static Posture GetCorrespondingRollBodyPos(int calCase) {
		switch (calCase) {
			case 0:
				return Posture.SUPINE;
			case 1:
				return Posture.SUPINE_30DEG;
			case 3:
				return Posture.SEATED;
			case 4:
				return Posture.SEATED_FWD;
			default:
				return Posture.ANY;
		}
	}

	// maps the angle linearly between the four reference directions onto the range -pi .. +pi
	private float GetVentralAngleSeated(float magAng, float[] seatedArray) {
		// References are taken in the order 1, 3, 0, 2, and each arc between neighbours maps to a
		// quarter turn starting at -pi, -pi/2, 0 and pi/2. Example with values that need no
		// wrapping, refs {0, 3.0, 1.5, -1.5} and magAng 0.75: the first two tests fail, the third
		// passes, giving 0.75 * 1.5708 / 1.5 = 0.785.
		if (PostureTracker.normalizeAngle(magAng - seatedArray[1]) >= 0.0f
				&& PostureTracker.normalizeAngle(seatedArray[3] - magAng) >= 0.0f) {
			return PostureTracker.normalizeAngle(magAng - seatedArray[1]) * 1.5708f / Math.abs(PostureTracker.normalizeAngle(seatedArray[3] - seatedArray[1]))
					- 3.14159f;
		}
		if (PostureTracker.normalizeAngle(magAng - seatedArray[3]) >= 0.0f
				&& PostureTracker.normalizeAngle(seatedArray[0] - magAng) >= 0.0f) {
			return PostureTracker.normalizeAngle(magAng - seatedArray[3]) * 1.5708f / Math.abs(PostureTracker.normalizeAngle(seatedArray[0] - seatedArray[3]))
					- 1.5708f;
		}
		if (PostureTracker.normalizeAngle(magAng - seatedArray[0]) >= 0.0f
				&& PostureTracker.normalizeAngle(seatedArray[2] - magAng) >= 0.0f) {
			return PostureTracker.normalizeAngle(magAng - seatedArray[0]) * 1.5708f / Math.abs(PostureTracker.normalizeAngle(seatedArray[2] - seatedArray[0]));
		}
		// Reached when no earlier arc matched, so the arc from ref 2 back to ref 1 is assumed.
		return PostureTracker.normalizeAngle(magAng - seatedArray[2]) * 1.5708f / Math.abs(PostureTracker.normalizeAngle(seatedArray[1] - seatedArray[2]))
				+ 1.5708f;
	}

	/**
	 * FromFile appends ".spa" itself, so the listed names are passed on as they come.
	 */
	static ArrayList<cStandardizedPatient> LoadAvailableStanPats(String dirName) {
		ArrayList<cStandardizedPatient> availPat = new ArrayList<>();
		for (String fileName : DataFiles.listNamesWithSuffix(dirName, ".spa")) {
			availPat.add(cStandardizedPatient.FromFile(dirName, fileName));
		}
		return availPat;
	}

	/**
	 * Any other gender value leaves photoUri unchanged.
	 */
	private void UpdatePhotoUriToDefault() {
		switch (genderSav) {
			case GENDER_FEMALE:
				photoUri = uriDefaultPicFemale;
				break;
			case GENDER_MALE:
				photoUri = uriDefaultPicMale;
				break;
			case GENDER_MNK:
				photoUri = uriDefaultPicMnk;
				break;
		}
	}

	/**
	 * Example: seated up -0.76 and mid -0.15 give an up/mid limit of -0.455. abdUpLo is only
	 * recomputed for type B; for type A it keeps its previous value. The forward roll offset is
	 * reset to 0.45 on every call, replacing any loaded value.
	 */
	void CalAngAxialLimits() {
		angAxLim_seated_posUpMid = (angAx_seated_posUpSav + angAx_seated_posMidSav) / 2.0f;
		angAxLim_seated_posMidLo = (angAx_seated_posMidSav + angAx_seated_posLoSav) / 2.0f;
		cpuRoll_seated_fwd_diff = 0.45f;
		angAxLim_supine_UpLo = (angAx_supine_CtrAPSav + angAx_supine_XyphSav) / 2.0f;
		if (angAx_supine_AbdUpSav > angAx_supine_XyphSav) { // abdomen type A
			abdomenType = ABD_A;
			angAxLim_supine_LoAbd = (angAx_supine_XyphSav + angAx_supine_AbdUpSav) / 2.0f;
		} else { // abdomen type B
			abdomenType = ABD_B;
			angAxLim_supine_LoAbd = angAx_supine_XyphSav + 0.1f;
			angAxLim_supine_abdUpLo = (angAx_supine_AbdUpSav + angAx_supine_AbdLoSav) / 2.0f;
		}
		if (angAx_supine_AbdUpSav > angAx_supine_AbdLoSav) {
			angAxLim_supine_abdMax = angAx_supine_AbdUpSav + 0.25f;
		} else {
			angAxLim_supine_abdMax = angAx_supine_AbdLoSav + 0.25f;
		}
		// Takes whichever lateral value has the larger magnitude. Example: left -0.8, right 0.6,
		// anterior 0.3 gives (0.8 + 0.3) / 2 = 0.55.
		float mclvSupineInfVn = Math.abs(angVn_sup30_mclvLoLfSav) > Math.abs(angVn_sup30_mclvLoRtSav) ? angVn_sup30_mclvLoLfSav : angVn_sup30_mclvLoRtSav;
		angVnLim_sup30_mclvLatLo = (Math.abs(mclvSupineInfVn) + angVn_sup30_antAxLoSav) / 2.0f;
	}

	/**
	 * Removes both the settings file and the photo file under the same base name.
	 */
	void Erase(String parDirName) {
		DataFiles.deleteFile(parDirName + fileName + ".spa");
		DataFiles.deleteFile(parDirName + fileName + ".jpg");
	}

	String GetFullName() {
		return firstNameSav + " " + lastNameSav;
	}

	float GetVentralAngleSeatedStraight(float magAng) {
		return GetVentralAngleSeated(magAng, magRefSeatedStraightSav);
	}

	float GetVentralAngleSeatedTurnedLeft(float magAng) {
		return GetVentralAngleSeated(magAng, magRefSeatedTurnedLtSav);
	}

	boolean HasRealPhoto() {
		return hasRealPhoto;
	}

	/**
	 * Returns the case actually stored. While no seated roll exists, a case above 2 is stored as
	 * seated (returns 3); otherwise, if no supine roll exists yet, it is stored as supine (returns
	 * 0). Once a seated roll exists, only case 0 still lacking a supine roll is stored. In any
	 * other situation nothing is stored and calCase comes back unchanged.
	 */
	int PlusCheckSaveCPUrolls(int calCase, float CPUarrCalRoll) {
		if (!hasSeatedCPUrollPlus) {
			if (calCase > 2) {
				PlusUpdateCPUroll(true, CPUarrCalRoll);
				calCase = 3;
			} else if (!hasSupineCPUrollPlus) {
				PlusUpdateCPUroll(false, CPUarrCalRoll);
				calCase = 0;
			}
		} else if (!hasSupineCPUrollPlus && calCase == 0) {
			PlusUpdateCPUroll(false, CPUarrCalRoll);
		}
		return calCase;
	}

	/**
	 * Seated forward default: normalizeAngle(0.45 + 1.5708) = 2.0208.
	 */
	void PlusInitCPUrolls() {
		cpuRollsRawCase = new float[]{
				0.0f, // supine CPU roll
				0.5236f, // supine 30 degrees CPU roll
				0.0f,
				1.5708f, // seated CPU roll
				PostureTracker.normalizeAngle(cpuRoll_seated_fwd_diff + 1.5708f) // seated forward CPU roll
		};
		hasSeatedCPUrollPlus = false;
		hasSupineCPUrollPlus = false;
	}

	/**
	 * Keeps the seated roll at least 1.22 rad above the supine roll; when one side is missing or
	 * too close, it is estimated from the other and its flag cleared, so a later real reading can
	 * still replace it.
	 */
	void PlusUpdateCPUroll(boolean isSeated, float CPUarrCalRoll) {
		if (isSeated) {
			cpuRollsRawCase[3] = CPUarrCalRoll;
			cpuRollsRawCase[4] = PostureTracker.normalizeAngle(CPUarrCalRoll + cpuRoll_seated_fwd_diff);
			hasSeatedCPUrollPlus = true;
			if (!hasSupineCPUrollPlus || cpuRollsRawCase[0] > CPUarrCalRoll - 1.22f) {
				// Example: seated 1.5708 gives supine 0.3508 and 30 degrees 0.6108. Seated 1.0
				// gives -0.22, which is clamped to 0, and the 30-degree value becomes half the
				// seated roll, 0.5.
				cpuRollsRawCase[0] = PostureTracker.normalizeAngle(CPUarrCalRoll - 1.22f);
				if (cpuRollsRawCase[0] < 0.0f) {
					cpuRollsRawCase[0] = 0.0f;
					cpuRollsRawCase[1] = cpuRollsRawCase[3] / 2.0f;
				} else {
					cpuRollsRawCase[1] = PostureTracker.normalizeAngle(CPUarrCalRoll - 0.96f);
				}
				hasSupineCPUrollPlus = false;
			}
		} else { // supine
			// The supine 30-degree roll is taken as 0.35 rad above the supine roll.
			cpuRollsRawCase[0] = CPUarrCalRoll;
			cpuRollsRawCase[1] = PostureTracker.normalizeAngle(0.35f + CPUarrCalRoll);
			hasSupineCPUrollPlus = true;
			if (!hasSeatedCPUrollPlus || cpuRollsRawCase[3] < CPUarrCalRoll + 1.22f) {
				cpuRollsRawCase[3] = PostureTracker.normalizeAngle(CPUarrCalRoll + 1.22f);
				cpuRollsRawCase[4] = PostureTracker.normalizeAngle(cpuRollsRawCase[3] + cpuRoll_seated_fwd_diff);
				hasSeatedCPUrollPlus = false;
			}
		}
	}

	/**
	 * Placeholder seated angles above the -99 sentinel, so they are not reported as missing.
	 */
	void SetUncalibratedVals() {
		angAx_seated_posUpSav = -0.76f;
		angAx_seated_posMidSav = -0.15f;
		angAx_seated_posLoSav = -0.05f;
	}

	/**
	 * Returns whatever DataFiles reports for the write.
	 */
	boolean ToFile(String parDirName) {
		return DataFiles.saveSettingsFrom(this, parDirName + fileName + ".spa");
	}

	/**
	 * Only fields whose names end in "Sav" and whose type is float or float[] are checked, and
	 * each value below -99 is recorded. The entries follow getDeclaredFields order, which Java
	 * does not promise to be declaration order. An exception stops the scan but keeps what was
	 * found so far.
	 */
	void UpdateMissingCalibVarNames() {
		Field[] fields = this.getClass().getDeclaredFields();
		ArrayList<String> missingNames = new ArrayList<>();
		ArrayList<Integer> missingI = new ArrayList<>();
		boolean missingExists = false;

		try {
			for (Field field : fields) {
				String fName = field.getName();
				if (fName.endsWith("Sav")) {
					Class<?> fieldClass = field.getType();
					if (fieldClass.isAssignableFrom(float.class)) {
						if (field.getFloat(this) < -99.0f) {
							missingNames.add(field.getName());
							missingI.add(0);
						}
					} else if (fieldClass.isAssignableFrom(float[].class)) {
						float[] floatA = (float[]) field.get(this);
						for (int i = 0; i < floatA.length; i++) {
							if (floatA[i] < -99.0f) {
								missingNames.add(field.getName());
								missingI.add(i);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		missingCalibVarNames = missingNames.toArray(new String[missingNames.size()]);
		missingCalibVarIndices = new int[missingI.size()];
		for (int i = 0; i < missingCalibVarIndices.length; i++) {
			missingCalibVarIndices[i] = missingI.get(i);
		}
		if (missingNames.size() > 0) {
			missingExists = true;
		}
		missingCalibPts = missingExists;
	}

	/**
	 * With empty photoSav, photoBmp is left as it was. decodeByteArray returns null for data it
	 * cannot decode, which counts as no real photo and restores the gender's default avatar.
	 */
	void UpdatePhotoBmp() {
		boolean hasPhoto = false;
		if (!photoSav.isEmpty()) {
			try {
				byte[] decodedString = Base64.decode(photoSav, Base64.NO_WRAP);
				photoBmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

			} catch (Exception e) {
				e.printStackTrace();
				photoBmp = null;
			}
		}
		if (photoBmp != null) {
			hasPhoto = true;
		}
		hasRealPhoto = hasPhoto;
		if (!hasRealPhoto) {
			UpdatePhotoUriToDefault();
		}
	}

	/**
	 * Starts a fresh table: supine rolls come from the saved values, the seated pair from the new
	 * reading, and index 2 stays 0.
	 */
	void UpdateSeatedCPUrollsForCase(float CPUarrCalRoll) {
		cpuRollsRawCase = new float[5];
		cpuRollsRawCase[0] = cpuRollsRawSav[0];
		cpuRollsRawCase[1] = cpuRollsRawSav[1];
		cpuRollsRawCase[3] = CPUarrCalRoll;
		cpuRollsRawCase[4] = PostureTracker.normalizeAngle(CPUarrCalRoll + cpuRoll_seated_fwd_diff);
		hasSeatedCPUrollForCase = true;
	}

	/**
	 * Measured axial difference between cases 1 and 0, minus the saved roll difference. Example:
	 * rolls 0.0 and 0.5236 with axial -0.2 and 0.4 give 0.6 - 0.5236 = 0.0764.
	 */
	float getSupine30degCorrectionAng() {
		float expSupine30roll = cpuRollsRawSav[1] - cpuRollsRawSav[0];
		return (angsAxSav[1][0] - angsAxSav[0][0]) - expSupine30roll;
	}

	/**
	 * Lists or adapters that show this object display the file name.
	 */
	@Override
	public String toString() {
		return fileName;
	}
}
