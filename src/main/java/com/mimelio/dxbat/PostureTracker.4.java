package com.mimelio.dxbat;

import android.content.Context;
import java.util.ArrayList;

class PostureTracker {
    static final int IC_SIZE = 35;
    private AccuracyCallback listener = null;
    private PostureCallback postureListener = null;
    ArrayList<BatteryRecord> candidatesW; 
    ArrayList<BatteryRecord> candidatesZ; 
    float scaleFactor;
    ArrayList<BatteryRecord> lateralSteps;
    ArrayList<BatteryRecord> allSteps;

    final private int sampleCount;
    private cStandardizedPatient patient;
    MovingAverage[] canalSets;
   
    final private double lowLimit;
    final private double highLimit;
    
    private int currentStep;
    private int mainIndex;
    private String label; 
    MotionTracker fitA;
    private int[] pointIndices = new int[IC_SIZE];

    private ArrayList<TouchZone>[] pathsB;
    private ArrayList<TouchZone>[] altPointsByPosture;
    private ArrayList<TouchZone> activeTests; 
    private ArrayList<TouchZone> completedSteps;
    
    private boolean accuracyKnown; 
    private ArrayList<float[]> rawSamples;
    private ArrayList<Long> timestamps;
    private ArrayList<Integer> indexHistory;
    private boolean flipSide;
    private boolean filterInit;

    private float[] baseline;
    private float[] calLeftBase;
    SensorChannel[] sensorChannels;

    private Context context;

    private void buildSetupSteps() {
        // Built only once; strings are resolved from context at that time and kept on later calls.
        if (candidatesZ == null) {
            candidatesZ = new ArrayList<>();

            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2id_tbl_DxBAT_case),
                    context.getString(R.string.calib2name_tbl_DxBAT_case),
                    context.getString(R.string.calib2_tbl_DxBAT_placeCase),
                    0, R.drawable.calib_dxbat_case_v1, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));

            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2id_chr_DxBAT_front),
                    context.getString(R.string.calib2name_tbl_DxBAT_feet),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_front, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2id_chr_DxBAT_RT),
                    context.getString(R.string.calib2name_tbl_DxBAT_RT),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_rt, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2id_chr_DxBAT_back),
                    context.getString(R.string.calib2name_tbl_DxBAT_head),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_back, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2id_chr_DxBAT_LF),
                    context.getString(R.string.calib2name_tbl_DxBAT_LF),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_lf, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            // The closing step uses the shorter constructor, with no placement text.
            candidatesZ.add(new BatteryRecord(context.getString(R.string.calib2_name_done),
                    context.getString(R.string.calib2_done),
                    0, R.drawable.calib_chr_done, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));
        }
    }

    // Queues the calibration steps needed to record one missing calibration value.
    private boolean addMissingStep(String missingKey, int flaggedFlag, boolean cpuAdded) {
        int nameId = -1;

        switch (missingKey) {
            case "cpuRollsRawSav":
                // cpuAdded is threaded through every call, so across one buildSelectedSteps pass
                // the CPU belt step is queued at most once. It is returned because the parameter
                // is a copy.
                if (!cpuAdded) {
                    addStepIfMissing(R.string.calib2SP_name_CPU_belt);
                    cpuAdded = true;
                }

                switch (flaggedFlag) {
                    case 0:
                        nameId = R.string.calib2SP_name_supine_ant_center;
                        break; 
                    case 1:
                        nameId = R.string.calib2SP_name_supine30_ant_center;
                        break; 
                    case 3:
                        nameId = R.string.calib2SP_name_seated_ant_center;
                        break; 
                    case 4:
                        nameId = R.string.calib2SP_name_seatedFwd_ant_center;
                        break;
                    // Flag values 2 and above 4 queue no posture step. The CPU belt step may still
                    // have been added above.
                    default:
                        nameId = -1;
                        break;
                }
                break;

            case "angVn_supine_mclvLoRtSav":
            case "angAx_supine_mclvLoRtSav":
                nameId = R.string.calib2SP_name_supine_ant_midClvLow_RT;
                break;

            case "angVn_supine_mclvLoLfSav":
            case "angAx_supine_mclvLoLfSav":
                nameId = R.string.calib2SP_name_supine_ant_midClvLow_LF;
                break;

            case "angVn_sup30_antAxLoSav":
                // For paired sites the companion step is queued first, so it comes before the
                // named step.
                addStepIfMissing(R.string.calib2SP_name_supine30_ant_antAxLow_LF);
                nameId = R.string.calib2SP_name_supine30_ant_antAxLow_RT;
                break;

            case "angVn_sup30_mclvLoRtSav":
                nameId = R.string.calib2SP_name_supine30_ant_midClvLow_RT;
                break;

             case "angVn_sup30_mclvLoLfSav":
                nameId = R.string.calib2SP_name_supine30_ant_midClvLow_LF;
                break;

            case "angAx_supine_CtrAPSav":
                addStepIfMissing(R.string.calib2SP_name_supine_ant_A);
                nameId = R.string.calib2SP_name_supine_ant_P;
                break;

            case "angAx_supine_XyphSav":
                if (!cpuAdded) {
                    addStepIfMissing(R.string.calib2SP_name_CPU_belt);
                    cpuAdded = true;
                }
                nameId = R.string.calib2SP_name_supine_ant_center;
                break;

            case "angAx_supine_AbdLoSav":
                addStepIfMissing(R.string.calib2SP_name_supine_ant_abdLow_RT);
                nameId = R.string.calib2SP_name_supine_ant_abdLow_LF;
                break;

           case "angAx_supine_AbdUpSav":
                addStepIfMissing(R.string.calib2SP_name_supine_ant_abdUp_RT);
                nameId = R.string.calib2SP_name_supine_ant_abdUp_LF;
                break;

            case "angAx_seated_posMidSav":
                addStepIfMissing(R.string.calib2SP_name_seated_pos_midScplMid_LF);
                nameId = R.string.calib2SP_name_seated_pos_midScplMid_RT;
                break;

            case "angAx_seated_posUpSav":
                addStepIfMissing(R.string.calib2SP_name_seated_pos_midScplUp_LF);
                nameId = R.string.calib2SP_name_seated_pos_midScplUp_RT;
                break;

            case "angAx_seated_posLoSav":
               addStepIfMissing(R.string.calib2SP_name_seated_pos_midScplLow_LF);
                nameId = R.string.calib2SP_name_seated_pos_midScplLow_RT;
                break;
        }

        // A key that matches no case leaves nameId at -1, so nothing is queued and cpuAdded comes
        // back unchanged.
        if (nameId != -1) {
            addStepIfMissing(nameId);
        }
        return cpuAdded;
    }

    private void buildScanRefSteps() {
        // Built only once, like the setup steps.
        if (lateralSteps == null) {
            lateralSteps = new ArrayList<>();


            lateralSteps.add(new BatteryRecord(context.getString(R.string.calib2name_scRef_case_placeInPos),
                    context.getString(R.string.calib2_scRef_case_placeInPos),
                    0, R.drawable.calib_case_desk,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)));

            lateralSteps.add(new BatteryRecord(context.getString(R.string.calib2name_tbl_magRef),
                    context.getString(R.string.calib2_tbl_DxBAT_placeCradle),
                    0, R.drawable.calib_dxbat_ref_v1,
                    R.drawable.calib_cpu_hand, R.drawable.none, R.drawable.calib_dxbat_ref_lift_v1));
        }
    }

    private void buildSelectedSteps() {
        candidatesW.clear();
        
        // Uses the first two and the last entry of allSteps to bracket the selected steps. This
        // needs loadStepNames to have run with at least two names.
        candidatesW.add(allSteps.get(0));
        candidatesW.add(allSteps.get(1));


        boolean cpuAdded = false;

        // missingCalibVarIndices is read in step with missingCalibVarNames, so it must be at least
        // as long.
        for (int i = 0; i < patient.missingCalibVarNames.length; i++) {
            cpuAdded = addMissingStep(patient.missingCalibVarNames[i],
                    patient.missingCalibVarIndices[i], cpuAdded);
        }

        candidatesW.add(allSteps.get(allSteps.size()-1));

        // Clears samples on every selected step so that a rebuild does not carry over earlier
        // readings.
        for (BatteryRecord tstep : candidatesW) {
            tstep.clearSamples();
        }
    }

    private void buildSeatedPoints() {
        // Sized by Posture.count(), but only the SEATED slot is filled; every other posture slot
        // stays null.
        pathsB = new ArrayList[Posture.count()];

        int idx = Posture.SEATED.ordinal();
        pathsB[idx] = new ArrayList<>();

        // Added directly, not through addPoint, so its phase index 34 gets no entry in
        // pointIndices. It still takes list slot 0, which shifts every later point up by one.
        pathsB[idx].add(new TouchZone("CRADLE", AuscultationSite.ANTERIOR, 0, 0, 34));

        addPoint(pathsB[idx], new TouchZone("A", AuscultationSite.ANTERIOR, 35, 67, 0));
        addPoint(pathsB[idx], new TouchZone("P", AuscultationSite.ANTERIOR, -35, 67, 1));

        addPoint(pathsB[idx], new TouchZone("RtMidMed", AuscultationSite.ANTERIOR, 35, 120, 6));
        addPoint(pathsB[idx], new TouchZone("LfMidMed", AuscultationSite.ANTERIOR, -35, 120, 7));

        addPoint(pathsB[idx], new TouchZone("RtUpMidClv", AuscultationSite.ANTERIOR, 85, 50, 2));
        addPoint(pathsB[idx], new TouchZone("LfUpMidClv", AuscultationSite.ANTERIOR, -85, 50, 3));

        addPoint(pathsB[idx], new TouchZone("RtUpLat", AuscultationSite.ANTERIOR, 100, 50, 4));
        addPoint(pathsB[idx], new TouchZone("LfUpLat", AuscultationSite.ANTERIOR, -100, 50, 5));

        // Phase 9 is added before phase 8, so list order differs from phase order here. Look
        // positions up through pointIndices instead of assuming they match.
        addPoint(pathsB[idx], new TouchZone("LfLowMed (T)", AuscultationSite.ANTERIOR, -35, 190, 9));
        addPoint(pathsB[idx], new TouchZone("RtLowMed", AuscultationSite.ANTERIOR, 35, 190, 8));

        addPoint(pathsB[idx], new TouchZone("RtLowMidClv", AuscultationSite.ANTERIOR, 90, 190, 10));
        addPoint(pathsB[idx], new TouchZone("LfLowMidClv (M)", AuscultationSite.ANTERIOR, -90, 190, 11));

        addPoint(pathsB[idx], new TouchZone("RtLowLat", AuscultationSite.ANTERIOR, 130, 195, 12));
        addPoint(pathsB[idx], new TouchZone("LfLowLat", AuscultationSite.ANTERIOR, -130, 195, 13));

        // On POSTERIOR sites the right-side points use negative x and the left-side points
        // positive x, the opposite of the ANTERIOR entries above.
        addPoint(pathsB[idx], new TouchZone("RtUpMed", AuscultationSite.POSTERIOR, -40, 65, 14));
        addPoint(pathsB[idx], new TouchZone("LfUpMed", AuscultationSite.POSTERIOR, 40, 65, 15));

        addPoint(pathsB[idx], new TouchZone("RtMidMed", AuscultationSite.POSTERIOR, -40, 120, 16));
        addPoint(pathsB[idx], new TouchZone("LfMidMed", AuscultationSite.POSTERIOR, 40, 120, 17));

        addPoint(pathsB[idx], new TouchZone("RtLowMed", AuscultationSite.POSTERIOR, -40, 190, 18));
        addPoint(pathsB[idx], new TouchZone("LfLowMed", AuscultationSite.POSTERIOR, 40, 190, 19));

        addPoint(pathsB[idx], new TouchZone("RtLowLat", AuscultationSite.POSTERIOR, -100, 220, 20));
        addPoint(pathsB[idx], new TouchZone("LfLowLat", AuscultationSite.POSTERIOR, 100, 220, 21));

        addPoint(pathsB[idx], new TouchZone("RtLatLungUp", AuscultationSite.RIGHT, -15, 65, 22));
        addPoint(pathsB[idx], new TouchZone("LfLatLungUp", AuscultationSite.LEFT, 15, 65, 24));

        addPoint(pathsB[idx], new TouchZone("RtLatLungLow", AuscultationSite.RIGHT, -20, 165, 23));
        addPoint(pathsB[idx], new TouchZone("LfLatLungLow", AuscultationSite.LEFT, 20, 165, 25));

    }

    private void addPoint(ArrayList<TouchZone> target, TouchZone ip) {
        target.add(ip);
        // Records where each phase index landed in the list, so pointIndices[phaseIndex] gives the
        // list position. In the seated list CRADLE takes slot 0, "A" (phase 0) lands at 1,
        // LfLowMed (phase 9) at 9 and RtLowMed (phase 8) at 10. Every phaseIndex must be below
        // IC_SIZE, or this store throws.
        pointIndices[ip.phaseIndex] = target.size() - 1;
    }

    private void initSensorAngles() {
        // All eight angles are odd multiples of π/8 (0.3927 ≈ π/8, 1.1781 ≈ 3π/8, 1.9635 ≈ 5π/8,
        // 2.7489 ≈ 7π/8), with both signs, so neighbours are π/4 apart. sensorChannels needs at
        // least eight slots.
        sensorChannels[0] = new SensorChannel("D6", -1.9635F);
        sensorChannels[1] = new SensorChannel("D4", -2.7489F);
        sensorChannels[2] = new SensorChannel("D5", 2.7489F);
        sensorChannels[3] = new SensorChannel("D10", 1.9635F);
        sensorChannels[4] = new SensorChannel("D11", 1.1781F);
        sensorChannels[5] = new SensorChannel("D12", 0.3927F);
        sensorChannels[6] = new SensorChannel("D15", -0.3927F);
        sensorChannels[7] = new SensorChannel("D16", -1.1781F);
    }

    private void saveCalibration(String sessionPath) {
        // With no timestamps, nothing is recomputed, written or cleared.
        if (!timestamps.isEmpty()) {

            // Resets the ranges first so that the extremes come only from the samples below.
            resetRanges(false);

            int rc = rawSamples.size();
            int ic = 0;
            while (ic < rc) {
                updateExtremes(rawSamples.get(ic++));
            }

            // Copies the first three values into a new array, so later writes to calLeftBase do
            // not change the saved baseline.
            baseline = new float[]{calLeftBase[0], calLeftBase[1], calLeftBase[2]};

            DataFiles.overwriteText(sessionPath + context.getString(R.string.cpumag_file),
                    DataFiles.formatFloats(baseline));


            // History is cleared only after the file is written.
            clearHistory();

            filterInit = true;

            // Status 3 is reported only when accuracy is already known.
            if (accuracyKnown) {

                listener.onStatus(3);
            }
        }
    }

    private BatteryRecord findStep(String stepID) {
        return findRecord(allSteps, stepID);
    }

    private void loadStepNames() {
        // Rebuilds the list from the resource array, whose order fixes the first and last steps
        // used by buildSelectedSteps.
        allSteps.clear();

        String[] stepArr = context.getResources().getStringArray(R.array.calibSP_allNames);

        for (int i = 0; i < stepArr.length; i++) {
            allSteps.add(new BatteryRecord(stepArr[i]));
        }
    }

    private BodyPart normalizePosition(BodyPart position) {
        // A quarter turn: RIGHT→HEAD→LEFT→FEET→RIGHT. Any other value maps to FEET, and a null
        // position throws on the switch.
        switch (position) {
            case RIGHT: return BodyPart.HEAD;
            case LEFT:  return BodyPart.FEET;
            case HEAD:  return BodyPart.LEFT;
            case FEET:  return BodyPart.RIGHT;
            default:    return BodyPart.FEET;
        }
    }
}
