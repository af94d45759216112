package com.mimelio.dxbat;
import java.util.ArrayList;

/**
 * Keeps the touch zones of each posture, built from the patient's calibrated angles, and a cached
 * orientation class derived from bin counts.
 */
class PostureTracker {
	int[][] binCounts;
	private cStandardizedPatient patient;
	private String label;
	private boolean hasPoints;
	private int countN;

	// touch zones, indexed by posture ordinal
	private java.util.ArrayList<TouchZone> altPointsByPosture[];
	ArrayList<ArcSector> findings;

	// Builds the touch zones of each posture from the patient's calibrated angles.
	private void buildPointTable() {
		// Java cannot create an array of ArrayList<TouchZone>, so the array is raw.
		// Posture.count() must exceed every ordinal used below, or the stores throw
		// ArrayIndexOutOfBoundsException. Each call replaces the whole table, and a posture given
		// no list here stays null.
		altPointsByPosture = new ArrayList[Posture.count()];
		Posture seated = Posture.SEATED;
		int seatedIndex = seated.ordinal();
		altPointsByPosture[seatedIndex] = new ArrayList<TouchZone>();
		AuscultationSite anterior = AuscultationSite.ANTERIOR;
		altPointsByPosture[seatedIndex].add(new TouchZone("AntPendantHPF", seated, anterior, 0, 30, 200, -0.65f, -0.1f, 0f, 0.6f));
		altPointsByPosture[seatedIndex].add(new TouchZone("T", seated, anterior, -35, 190, 3, -0.25f, 0.5f, 0.15f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLowMed", seated, anterior, 35, 190, 3, -0.25f, 0.5f, -0.15f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLowMidClv", seated, anterior, -90, 190, 4, -0.7854f, 0.7854f, -0.45f, 0.25f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLowMidClv", seated, anterior, 90, 190, 4, -0.7854f, 0.7854f, 0.45f, 0.25f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLowLat", seated, anterior, 130, 195, 5, -0.4f, 0.7854f, 1f, 0.3f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLowLat", seated, anterior, -130, 195, 5, -0.4f, 0.7854f, -1f, 0.3f));
		// Left and right zones come in mirrored pairs. They share the third integer and the
		// limits, and flip the sign of the first integer and of the second-to-last float, as in
		// 35/-0.5 here against -35/0.5 below. Change both sides together.
		altPointsByPosture[seatedIndex].add(new TouchZone("RtMidMed", seated, anterior, 35, 120, 2, -0.6f, -0.1f, -0.5f, 0.6f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtMidMed", seated, anterior, -35, 120, 2, -0.6f, -0.1f, 0.5f, 0.6f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtApex", seated, anterior, 75, -40, 16, -1.3f, -0.6f, 0.4f, 0.5f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtApex", seated, anterior, -75, -40, 16, -1.3f, -0.6f, -0.4f, 0.5f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtCarotid", seated, anterior, 33, -75, 17, -0.05f, 0.75f, 0.925f, 0.675f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtCarotid", seated, anterior, -33, -75, 17, -0.05f, 0.75f, -0.925f, 0.675f));
		// Same values as AntPendantHPF above except the third integer, 0 instead of 200. Both
		// entries are kept.
		altPointsByPosture[seatedIndex].add(new TouchZone("AntPendant", seated, anterior, 0, 30, 0, -0.65f, -0.1f, 0f, 0.6f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtUpLat", seated, anterior, 100, 50, 255, -0.65f, -0.2f, 0.575f, 0.425f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtUpLat", seated, anterior, -100, 50, 255, -0.65f, -0.2f, -0.575f, 0.425f));
		AuscultationSite posterior1 = AuscultationSite.POSTERIOR;
		altPointsByPosture[seatedIndex].add(new TouchZone("PosPendant", seated, posterior1, 0, 30, 22, 0f, 0f, 3.14159f, 0.6f));
		// The limits read patient fields from here on, so patient must be set before this method
		// runs. A null patient throws NullPointerException at this line.
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungMidMed", seated, posterior1, -40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungMidMed", seated, posterior1, 40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, 3.1f, 0.45f));
		// The bands chain: upper zones end at angAxLim_seated_posUpMid, where mid zones start, and
		// mid zones end at angAxLim_seated_posMidLo, where lower zones start. Lower zones end at
		// angAx_seated_posLoSav plus 0.7854 rather than at a limit.
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowMed", seated, posterior1, -45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowMed", seated, posterior1, 45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowLat", seated, posterior1, -100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 2.3f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowLat", seated, posterior1, 100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -2.3f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungUpMed", seated, posterior1, -40, 65, 10, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungUpMed", seated, posterior1, 40, 65, 10, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, 3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungUpMidSplr", seated, posterior1, -62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungUpMidSplr", seated, posterior1, 62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, -2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungMidMidSplr", seated, posterior1, -62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungMidMidSplr", seated, posterior1, 62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, -2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowMidSplr", seated, posterior1, -72, 200, 19, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowMidSplr", seated, posterior1, 72, 200, 19, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -2.7f, 0.4f));
		AuscultationSite right = AuscultationSite.RIGHT;
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLatLungLow", seated, right, -20, 165, 9, 0f, 0f, 1.4f, 0.5f));
		AuscultationSite left1 = AuscultationSite.LEFT;
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLatLungLow", seated, left1, 20, 165, 9, 0f, 0f, -1.4f, 0.5f));
		Posture seatedFwd = Posture.SEATED_FWD;
		int seatedFwdIndex = seatedFwd.ordinal();
		altPointsByPosture[seatedFwdIndex] = new ArrayList<TouchZone>();
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("AntPendantHPF", seatedFwd, anterior, 0, 30, 200, -0.35f, 0.7854f, 0f, 0.6f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtMidMed", seatedFwd, anterior, 35, 120, 2, -0.1f, 0.9f, -0.5f, 0.6f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtMidMed", seatedFwd, anterior, -35, 120, 2, -0.1f, 0.9f, 0.5f, 0.6f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("T", seatedFwd, anterior, -35, 190, 3, 0.35f, 1.5708f, 0f, 0.6f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLowMed", seatedFwd, anterior, 35, 190, 3, 0.35f, 1.5708f, -0.15f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLowMidClv", seatedFwd, anterior, -90, 190, 4, 0.35f, 1.5708f, -0.225f, 0.525f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLowMidClv", seatedFwd, anterior, 90, 190, 4, 0.35f, 1.5708f, 0.225f, 0.525f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLowLat", seatedFwd, anterior, 130, 195, 5, 0.35f, 1.5708f, 0.75f, 0.55f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLowLat", seatedFwd, anterior, -130, 195, 5, 0.35f, 1.5708f, -0.75f, 0.55f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtUpLat", seatedFwd, anterior, 100, 50, 7, -0.65f, -0.2f, 0.575f, 0.425f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtUpLat", seatedFwd, anterior, -100, 50, 7, -0.65f, -0.2f, -0.575f, 0.425f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("PosPendant", seatedFwd, posterior1, 0, 30, 22, 0f, 0f, 3.14159f, 0.6f));
		// Example: cpuRoll_seated_fwd_diff 0.1 gives -0.3, so a limit of 0.5 becomes 0.2. Lower
		// zones add it only to their start; their end, angAx_seated_posLoSav plus 0.7854, is left
		// unshifted.
		float rollShiftFwd = -patient.cpuRoll_seated_fwd_diff - 0.2f; // roll shift applied to the forward-seated posterior limits
		// Upper zones start 0.2 below angAx_seated_posUpSav here, against 0.4 in the seated table.
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungUp", seatedFwd, posterior1, -40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungUp", seatedFwd, posterior1, 40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungMid", seatedFwd, posterior1, -40, 125, 11, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(
				new TouchZone("LtLungMid", seatedFwd, posterior1, 40, 125, 11, patient.angAxLim_seated_posUpMid + rollShiftFwd, patient.angAxLim_seated_posMidLo + rollShiftFwd, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowMed", seatedFwd, posterior1, -45, 200, 12, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowMed", seatedFwd, posterior1, 45, 200, 12, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowLat", seatedFwd, posterior1, -100, 220, 13, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 2.3f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowLat", seatedFwd, posterior1, 100, 220, 13, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -2.3f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungUpMidSplr", seatedFwd, posterior1, -62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungUpMidSplr", seatedFwd, posterior1, 62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungMidMidSplr", seatedFwd, posterior1, -62, 125, 18, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungMidMidSplr", seatedFwd, posterior1, 62, 125, 18, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowMidSplr", seatedFwd, posterior1, -72, 200, 18, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowMidSplr", seatedFwd, posterior1, 72, 200, 18, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLatLungUp", seatedFwd, right, -15, 65, 8, 0f, 0f, 1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLatLungUp", seatedFwd, left1, 15, 65, 8, 0f, 0f, -1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLatLungLow", seatedFwd, right, -20, 165, 9, 0f, 0f, 1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLatLungLow", seatedFwd, left1, 20, 165, 9, 0f, 0f, -1.4f, 0.5f));
		Posture supine30 = Posture.SUPINE_30DEG;
		int supine30Index = supine30.ordinal();
		altPointsByPosture[supine30Index] = new ArrayList<TouchZone>();
		// SUPINE_30DEG zones pass 0 for both axial limits. A two-element array takes the place of
		// the two trailing floats. This pair differs from the one used by T and RtLowMed by +0.05
		// and -0.05.
		altPointsByPosture[supine30Index].add(new TouchZone("AntPendant", supine30, anterior, 0, 30, 200, 0f, 0f,
				new float[] {patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));
		altPointsByPosture[supine30Index].add(new TouchZone("T", supine30, anterior, -35, 190, 3, 0f, 0f,
				new float[] {patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
		altPointsByPosture[supine30Index].add(new TouchZone("RtLowMed", supine30, anterior, 35, 190, 3, 0f, 0f,
				new float[] {patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
		// The left zone is built from negated left values and the right zone from right values, so
		// the two match only if the calibration is symmetric. Example: angVn_sup30_mclvLoLfSav 0.6
		// gives -0.3 as the first element.
		altPointsByPosture[supine30Index].add(new TouchZone("LtLowMidClv", supine30, anterior, -90, 190, 4, 0f, 0f,
				new float[] {-patient.angVn_sup30_mclvLoLfSav / 2, -patient.angVnLim_sup30_mclvLatLo}));
		altPointsByPosture[supine30Index].add(new TouchZone("RtLowMidClv", supine30, anterior, 90, 190, 4, 0f, 0f,
				new float[] {patient.angVnLim_sup30_mclvLatLo, patient.angVn_sup30_mclvLoRtSav / 2}));
		altPointsByPosture[supine30Index].add(new TouchZone("RtMidMed", supine30, anterior, 35, 120, 2, 0f, 0f, -0.4f, 0.6f));
		altPointsByPosture[supine30Index].add(new TouchZone("LtMidMed", supine30, anterior, -35, 120, 2, 0f, 0f, 0.4f, 0.6f));
		altPointsByPosture[supine30Index].add(new TouchZone("RtCarotid", supine30, anterior, 33, -75, 17, 0f, 0f, 0.75f, 0.5f));
		altPointsByPosture[supine30Index].add(new TouchZone("LtCarotid", supine30, anterior, -33, -75, 17, 0f, 0f, -0.75f, 0.5f));
		altPointsByPosture[supine30Index].add(new TouchZone("LtLowLat", supine30, anterior, -130, 195, 5, 0f, 0f,
				new float[] {-patient.angVnLim_sup30_mclvLatLo, -patient.angVn_sup30_antAxLoSav - 0.2f}));
		altPointsByPosture[supine30Index].add(new TouchZone("RtLowLat", supine30, anterior, 130, 195, 5, 0f, 0f,
				new float[] {patient.angVn_sup30_antAxLoSav + 0.2f, patient.angVnLim_sup30_mclvLatLo}));
		altPointsByPosture[supine30Index].add(new TouchZone("RtLatLungLow", supine30, right, -20, 165, 9, 0f, 0f, 1.5f, 0.1f));
		altPointsByPosture[supine30Index].add(new TouchZone("LtLatLungLow", supine30, left1, 20, 165, 9, 0f, 0f, -1.5f, 0.1f));
		// Same values as the first AntPendant of this posture except the third integer, 0 instead
		// of 200. Both entries are kept.
		altPointsByPosture[supine30Index].add(new TouchZone("AntPendant", supine30, anterior, 0, 30, 0, 0f, 0f,
				new float[] {patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));
		Posture supine = Posture.SUPINE;
		int supineIndex = supine.ordinal();
		altPointsByPosture[supineIndex] = new ArrayList<TouchZone>();
		// The apex zones alone take an eleventh argument, 1.57.
		altPointsByPosture[supineIndex].add(new TouchZone("RtApex", supine, anterior, 75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.2f, 0f, 0.9f, 1.57f));
		altPointsByPosture[supineIndex].add(new TouchZone("LtApex", supine, anterior, -75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.2f, 0f, 0.9f, 1.57f));
		altPointsByPosture[supineIndex].add(new TouchZone("AntPendant", supine, anterior, 0, 30, 200, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0f, 0.35f));
		altPointsByPosture[supineIndex].add(new TouchZone("RtLungMid", supine, anterior, 35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, -0.2f, 0.3f));
		altPointsByPosture[supineIndex].add(new TouchZone("LtLungMid", supine, anterior, -35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, 0.2f, 0.3f));
		altPointsByPosture[supineIndex].add(new TouchZone("T", supine, anterior, -35, 190, 3, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
		altPointsByPosture[supineIndex].add(new TouchZone("RtLowMed", supine, anterior, 35, 190, 3, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
		altPointsByPosture[supineIndex].add(new TouchZone("RtLowLat", supine, anterior, 130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {1.5f, patient.angVn_supine_mclvLoRtSav + 0.25f}));
		altPointsByPosture[supineIndex].add(new TouchZone("LtLowLat", supine, anterior, -130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {patient.angVn_supine_mclvLoLfSav - 0.25f, -1.5f}));
		altPointsByPosture[supineIndex].add(new TouchZone("RtLowMidClv", supine, anterior, 90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {patient.angVn_supine_mclvLoRtSav + 0.25f, 0f}));
		altPointsByPosture[supineIndex].add(new TouchZone("LtLowMidClv", supine, anterior, -90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd + 0.2f,
				new float[] {0f, patient.angVn_supine_mclvLoLfSav - 0.25f}));
		// Same values as AntPendant above except the third integer, 0 instead of 200.
		altPointsByPosture[supineIndex].add(
				new TouchZone("AntPendantSimple", supine, anterior, 0, 30, 0, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0f, 0.35f));
		// abdomenType 0 gives the upper and lower abdominal zones the same range,
		// angAxLim_supine_LoAbd minus 0.1 to angAxLim_supine_abdMax. Any other value splits them
		// at angAxLim_supine_abdUpLo, which ends the upper range and starts the lower.
		if (patient.abdomenType == 0) {
			altPointsByPosture[supineIndex].add(new TouchZone("RtUpAbd", supine, anterior, 65, 300, 14, patient.angAxLim_supine_LoAbd - 0.1f, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(new TouchZone("LtUpAbd", supine, anterior, -65, 300, 14, patient.angAxLim_supine_LoAbd - 0.1f, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(new TouchZone("RtLowAbd", supine, anterior, 65, 415, 15, patient.angAxLim_supine_LoAbd - 0.1f, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(new TouchZone("LtLowAbd", supine, anterior, -65, 415, 15, patient.angAxLim_supine_LoAbd - 0.1f, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
		} else {
			altPointsByPosture[supineIndex].add(
					new TouchZone("RtUpAbd", supine, anterior, 65, 300, 14, patient.angAx_supine_AbdUpSav - 0.2f, patient.angAxLim_supine_abdUpLo, 0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(
					new TouchZone("LtUpAbd", supine, anterior, -65, 300, 14, patient.angAx_supine_AbdUpSav - 0.2f, patient.angAxLim_supine_abdUpLo, -0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(
					new TouchZone("RtLowAbd", supine, anterior, 65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.1f, 0.38f, 0.4f));
			altPointsByPosture[supineIndex].add(
					new TouchZone("LtLowAbd", supine, anterior, -65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.1f, -0.38f, 0.4f));
		}
		altPointsByPosture[supineIndex].add(new TouchZone("RtLatLungLow", supine, right, -20, 165, 9, 0f, 0f, 1.5708f, 0.3f));
		altPointsByPosture[supineIndex].add(new TouchZone("LtLatLungLow", supine, left1, 20, 165, 9, 0f, 0f, -1.5708f, 0.3f));
		Posture latLeft = Posture.LATERAL_LEFT;
		int latLeftIndex = latLeft.ordinal();
		altPointsByPosture[latLeftIndex] = new ArrayList<TouchZone>();
		// LATERAL_LEFT holds only this zone.
		altPointsByPosture[latLeftIndex].add(new TouchZone("M", latLeft, anterior, -90, 190, 4, 0f, 0f, -0.5f, 0.5f));
		// LATERAL_RIGHT gets an empty list rather than null, so callers that iterate find no zones
		// instead of failing.
		int latRightIndex = Posture.LATERAL_RIGHT.ordinal();
		altPointsByPosture[latRightIndex] = new ArrayList<TouchZone>();
	}

	/**
	 * Cache for classifyOrientation. Once hasCachedX is true, batchIndex (0, 1 or 2) is returned
	 * without reading the bins again.
	 */
	private boolean hasCachedX;
	private int batchIndex;

	/**
	 * Returns 2 when bins 11 to 13 clearly outvote bins 3 to 5, 1 for the reverse, and 0
	 * otherwise, including ties and near ties.
	 */
	private int classifyOrientation() {
		// if we already done this point then return
		if (hasCachedX) {
			return batchIndex;
		}

		// Only element 1 of findMaxBin's result is used.
		int maxModeBinL = findMaxBin(1, 11, 13)[1];
		int totalVotesL = getBinCount(1, 11, 13);

		int maxModeBinR = findMaxBin(1, 3, 5)[1];
		int totalVotesR = getBinCount(1, 3, 5);

		// A side wins only if its peak is more than 3 above the other side's peak and its total is
		// at least the other side's peak. Example: peaks 9 and 5 with a total of 12 give 2. Peaks
		// 8 and 5 give 0, since 8 is not above 8. The two branches cannot both hold, so their
		// order does not change the result.
		if (totalVotesL >= maxModeBinR && maxModeBinL > maxModeBinR + 3) {
			batchIndex = 2;
		} else if (totalVotesR >= maxModeBinL && maxModeBinR > maxModeBinL + 3) {
			batchIndex = 1;
		} else {
			batchIndex = 0;
		}

		// Set only after batchIndex is written. While it stays true, later changes to the bin
		// counts are not seen.
		hasCachedX = true;
		return batchIndex;
	}
}
