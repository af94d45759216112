package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import java.util.ArrayList;

// =============================================
// CALIBRATION CONTROLLER
// =============================================

class CalibrationController {

    ArrayList<BatteryRecord> activeRecords;
    ArrayList<BatteryRecord> accRefCandidates;
    ArrayList<BatteryRecord> lateralSteps;
    ArrayList<BatteryRecord> allSteps;
    ArrayList<BatteryRecord> candidatesW;
    ArrayList<BatteryRecord> candidatesZ;

    // Slot indices
    private int checkpointA;
    private int checkpointB;

    private ArrayList<TouchZone> completedSteps;

    private ArrayList<CalibrationSample> calibrationSamples;
    boolean calibrating;
    private int mainIndex;
    /**
     * auxTable, historyG and centerRawCounts are indexed [slot][channel]. recordSample needs 8
     * rows and a column for each sensor channel.
     */
    private int[][] auxTable;
    private int[][] historyG;
    private int[][] centerRawCounts;
    /**
     * Bit n is set once recordSample has written slot n.
     */
    private int cachedHeight;
    /**
     * This is the row recordSample writes channel 0 into; the later channels go to the rows before
     * it.
     */
    private int cachedWidth;
    private int bestIndex;
    private Context context;

    private ArrayList<Integer> indexHistory;
    private int countN = 0;
    private boolean active3;
    private static int defaultDelay = 165;

    private cStandardizedPatient patient;

    private DeviceModel deviceModel;

    private boolean active2;

    cRoomExamTable examTable;

    float scaleFactor;
    float[] angles;
    float[] calibAngles;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    // Arc segments, strongest first
    ArrayList<ArcSector> segments;

    // --- Sensor references ---
    private Sensor accelSensor;
    private Sensor magnetometer;

    private AccuracyCallback listener = null;

    private PostureCallback postureListener = null;


    /**
     * Stores the seated angles in either mode, then the supine ones only when ModeIsSeated is
     * false, and writes the patient to FileName. With activeRecords null nothing changes and no
     * file is written.
     */
    private void saveCalibration(String FileName, boolean ModeIsSeated)
    {
        BatteryRecord thisStep;

        float NewPos;
        float AngleSaver;

        if (activeRecords != null) {

            patient.zCalibDebugInfoSav = "";

            // This roll table is reset to the same fixed values on every save, in both modes.
            patient.cpuRollsRawSav = new float[] {0.0f, 0.524f, 1.4f, 1.573f, 1.67f};

            // The seated angles are taken in both modes
            NewPos = -5f;

            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplUp_RT));

            // Each read of angles[1] follows the applyFilter call for the same step, so a read has
            // to stay directly after its own filter call.
            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplUp_LF));

            if (applyFilter(thisStep, true)) {
                if (angles[1] > NewPos) {
                    NewPos = angles[1]; // max of RT and LF
                }
            }
            // -5 is a sentinel. The angle is saved only if at least one side passed and the larger
            // reading is above -4; otherwise the stored value is left as it was.
            if (NewPos > -4f) {
                patient.angAx_seated_posUpSav = NewPos;
            }

            NewPos = -5f;

            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplMid_RT));

            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplMid_LF));

            if (applyFilter(thisStep, true)) {
                if (angles[1] > NewPos) {
                    NewPos = angles[1]; // max of RT and LF
                }
            }
            if (NewPos > -4f) {
                patient.angAx_seated_posMidSav = NewPos;
            }

            // The low position takes the minimum of the two sides, so the sentinel flips to 5 and
            // the test flips to below 4.
            NewPos = 5f;

            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplLow_RT));

            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplLow_LF));

            if (applyFilter(thisStep, true)) {
                if (angles[1] < NewPos) {
                    NewPos = angles[1]; // min of RT and LF
                }
            }
            if (NewPos < 4f) {
                patient.angAx_seated_posLoSav = NewPos;
            }

            if (ModeIsSeated)
            {
                patient.calibSeatedSav=true;
                // Limits are recalculated before ToFile, so the file is written after the update.
                patient.CalAngAxialLimits();
                patient.ToFile(FileName);
            }
            else    // calibrate supine
            {
                // XIPHOID
                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_center));
                // Every supine and supine-30 step is checked against the same azimuth reference,
                // element 2 of DxBATsupineAzRefSav. The stored angles are negated calibAngles
                // readings.
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_XyphSav = -calibAngles[1];
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_midClvLow_RT));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_mclvLoRtSav = -calibAngles[1];
                    patient.angVn_supine_mclvLoRtSav = -calibAngles[2];
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_midClvLow_LF));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_mclvLoLfSav = -calibAngles[1];
                    patient.angVn_supine_mclvLoLfSav = -calibAngles[2];
                }

                // AXIAL POS ANT
                AngleSaver = 5f; // stays invalid unless the A step passes
                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_A));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1];
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_P));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    if ((-calibAngles[1]) > AngleSaver)
                    {
                        AngleSaver =   -calibAngles[1];
                    }
                }


                // P can only raise the value, so when A fails the result stays at or above 5 and
                // nothing is saved. When A passes, the larger of A and P is saved if it is below
                // 4.
                if (AngleSaver < 4f) {
                    patient.angAx_supine_CtrAPSav = AngleSaver;
                }

                // AXIAL POS ABD UP
                AngleSaver = 5f; // min, invalid if no step passes
                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdUp_RT));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1];
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdUp_LF));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    // Both abdomen positions keep the smaller of the two sides, unlike the A/P
                    // pair, which keeps the larger.
                    if ((-calibAngles[1]) < AngleSaver)
                    {
                        AngleSaver =   -calibAngles[1];
                    }
                }
                if (AngleSaver < 4f) {
                    patient.angAx_supine_AbdUpSav = AngleSaver;
                }

                // AXIAL POS ABD LOW
                AngleSaver = 5f; // min, invalid if no step passes
                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdLow_RT));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1] ;
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdLow_LF));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    if ((-calibAngles[1] ) < AngleSaver)
                    {
                        AngleSaver =   - calibAngles[1] ;
                    }
                }

                if (AngleSaver < 4f) {
                    patient.angAx_supine_AbdLoSav = AngleSaver;
                }


                // SUPINE 30

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_RT));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angVn_sup30_mclvLoRtSav = - calibAngles[2];
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_LF));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angVn_sup30_mclvLoLfSav = - calibAngles[2];
                }

                // VN ANTER AXLAR
                AngleSaver = -5f; // max, invalid if no step passes
                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_RT));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    // The absolute value drops the sign and is never below 0, so any passing step
                    // beats the -5 sentinel and gets saved.
                    AngleSaver =  Math.abs(calibAngles[2]);
                }

                thisStep = findStepInList(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_LF));
                if (applyAzimuthFilter(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    if (Math.abs(calibAngles[2]) > AngleSaver)
                    {
                        AngleSaver =   Math.abs(calibAngles[2]);
                    }
                }

                if (AngleSaver > -4f) {
                    patient.angVn_sup30_antAxLoSav = AngleSaver;
                }

                // This flag is set only on the supine path; the seated path sets calibSeatedSav
                // instead.
                patient.calibratedSav=true;

                patient.CalAngAxialLimits();
                patient.ToFile(FileName);
            }
        }
    }

    // Decide which posture the patient is in from the roll angle;
    // outside CPU roll mode a lateral tilt is checked first.
    private Posture getBodyPosition(float[] angles, int rawCaseRoll)
    {
        Posture result = Posture.ANY;
        int bestCase;

        if (examTable.LocTypeSav == 1)
        {
            // In CPU roll mode only a bestCase above 2 maps to a posture; 0, 1 and 2 leave the
            // result as ANY.
            bestCase = closestIndex(angles[2], patient.cpuRollsRawCase);
            if (bestCase > 2)
            {
                result = cStandardizedPatient.
                                GetCorrespondingRollBodyPos(bestCase);
            }
        }
        else { // NOT CPU roll mode
            // Check for lateral tilt (beyond +/-30deg)
            if (angles[1] > (0.5236f)) {
                return Posture.LATERAL_LEFT;
            }
            // This is written as a negated comparison, so a NaN at angles[1] also counts as
            // lateral right. Exactly +0.5236 is not lateral left, while exactly -0.5236 is lateral
            // right.
            if (!(angles[1] > (-0.5236f))) {
                return Posture.LATERAL_RIGHT;
            }
            bestCase = closestIndex(angles[2], patient.cpuRollsRawCase);
            result = cStandardizedPatient.
                            GetCorrespondingRollBodyPos(bestCase);
        }
        return result;
    }

    // Writes current channel readings into the circular buffers at the
    // current write slot, then marks the slot as filled.
    private void recordSample() {
        // Write circular buffer slot locations
        int idx = cachedWidth;
        for (int i = 0; i < sensorChannels.length; i++) {
            historyG[idx][i] = sensorChannels[i].getHistoryValue();
            centerRawCounts[idx][i] = sensorChannels[i].getCenterRawCount();
            auxTable[idx][i] = sensorChannels[i].getAuxValue();
            // Rows are stepped backwards and wrapped by adding 8, so channel i lands in row
            // (cachedWidth - i) mod 8. With cachedWidth 2 and four channels the rows are 2, 1, 0,
            // 7. One addition is enough because idx only drops by one per channel.
            if (--idx < 0) {
                idx += 8;
            }
        }
        // This marks the slot using cachedWidth as it was on entry. It must stay ahead of
        // advanceRotation so the bit names the slot just written.
        cachedHeight |= (1 << cachedWidth);
        advanceRotation();
    }

    // Builds the hardcoded timed protocol table.
    // Each entry: [name, ms, ms, type]; the last entry fills the rest of 900000 ms.
    private void buildProtocol() {
        calibrationSamples = new ArrayList<>();

        calibrationSamples.add(new CalibrationSample("start case", 0, 1000, 4));
        calibrationSamples.add(new CalibrationSample("A", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("P", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("T", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("M", 3000, 3000, 1));
        calibrationSamples.add(new CalibrationSample("T fwd", 3000, 3000, 1));
        calibrationSamples.add(new CalibrationSample("ant RUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant RML", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LML", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant RLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("R RLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("L LLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos RUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos LUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos uRLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos uLLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos mRLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos mLLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos lRLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("pos lLLL", 4000, 1000, 2));
        calibrationSamples.add(new CalibrationSample("move supine", 0, 29000, 0));
        calibrationSamples.add(new CalibrationSample("abd RU", 5000, 1500, 3));
        calibrationSamples.add(new CalibrationSample("abd LU", 5000, 1500, 3));
        calibrationSamples.add(new CalibrationSample("abd RL", 5000, 1500, 3));
        calibrationSamples.add(new CalibrationSample("abd LL", 5000, 3000, 3));
        calibrationSamples.add(new CalibrationSample("ant RUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LUL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant RML", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LM", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant RLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("ant LLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("R RLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("L LLL", 4000, 1500, 2));
        calibrationSamples.add(new CalibrationSample("A", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("P", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("T", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("M", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("move supine 30deg", 0, 29000, 0));
        calibrationSamples.add(new CalibrationSample("A", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("P", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("T", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("M", 3000, 3000, 1));
        calibrationSamples.add(new CalibrationSample("Ab", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("Pb", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("Tb", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("Mb", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("RC", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("LC", 3000, 1500, 1));
        calibrationSamples.add(new CalibrationSample("move L lat", 0, 9000, 0));
        calibrationSamples.add(new CalibrationSample("M", 3000, 3000, 1));


        // The sum is taken before the wrap-up entry is added, so the wrap-up is not counted in its
        // own length.
        int totalTime = 0;
        for (CalibrationSample segment : calibrationSamples) {
            totalTime += segment.delayMs + segment.durationMs;
        }
        // With the entries above the total is 323000 ms, so the wrap-up lasts 577000 ms and the
        // whole protocol spans exactly 900000 ms. If added entries push the total past 900000,
        // this duration goes negative.
        calibrationSamples.add(new CalibrationSample("wrap up", 0, 900000-totalTime, 0));
    }

    // === ARC SEGMENT MANAGEMENT ===

    // Builds a segment over bins startIdx..endIdx (wrapping around) and, if it is
    // strong enough, inserts it into segments ordered by strength.
    private void addSegment(int startIdx, int endIdx, int segLocA, int segLocB, int rightWidth, int leftWidth) {
        ArcSector entry = new ArcSector(startIdx, endIdx, segLocA, segLocB);
        entry.rightOffset = rightWidth;
        entry.leftOffset = leftWidth;
        entry.updateCenter(bins);

        entry.strength = countInRange(1, startIdx, endIdx)[1];
        // Segments with strength 3 or less are dropped before any of the remaining fields are
        // computed.
        if(entry.strength>3) {

            entry.rank = countInRange(0, startIdx, endIdx)[1];

            entry.baseOffset = countInRange(2, startIdx, endIdx)[1];

            // Length counts both ends and wraps around: with 36 bins, start 34 and end 1 give 1 -
            // 34 + 1 + 36 = 4.
            int segmentLength = endIdx - startIdx + 1;
            if (endIdx < startIdx) {
                segmentLength += bins.length;
            }
            boolean isEvenLength = segmentLength % 2 == 0;
            // For an odd length this is the middle bin. For an even length it is the bin just
            // after the middle, so the two middle bins are centerIdx - 1 and centerIdx. In the
            // 34..1 example centerIdx is 36, giving bins 35 and 0 after wrapping.
            int centerIdx = segmentLength / 2 + startIdx;
            if (isEvenLength) {
                int idxBefore = centerIdx - 1;
                if (idxBefore >= bins.length) {
                    idxBefore -= bins.length;
                }
                int idxAfter = idxBefore + 1;
                if (idxAfter >= bins.length) {
                    idxAfter -= bins.length;
                }
                float avgDist = bins[idxBefore].distances[1] + bins[idxAfter].distances[1];
                entry.velocity = avgDist / 2.0f;
            } else {
                // One subtraction is enough as long as the segment is no longer than bins.
                if (centerIdx >= bins.length) {
                    centerIdx -= bins.length;
                }
                entry.velocity = bins[centerIdx].distances[1];
            }

            entry.radius = maxOverRange(2,startIdx, endIdx);

            // decay averages distances[2] of the two location bins, not of the whole segment.
            float avgPi2 = bins[segLocA].distances[2] + bins[segLocB].distances[2];
            avgPi2 /= 2.0f;
            entry.decay = avgPi2;

            // The offset search widens the segment by two bins on each side and wraps once at
            // either end. With 36 bins, start 1 and end 35 become 35 and 1.
            int pi1 = startIdx - 2;
            if (pi1 < 0) {
                pi1 += bins.length;
            }
            int pi2 = endIdx + 2;
            if (pi2 >= bins.length) {
                pi2 -= bins.length;
            }
            entry.offset = minOverRange(2, pi1, pi2);

            entry.computeRatios();
            entry.evaluate(bins);
            int insertPos = 0;
            // The entry goes before the first one with strictly lower strength. The list stays
            // strongest first, and a new entry lands after existing ones of equal strength.
            while (insertPos < segments.size()) {
                ArcSector listItem = (ArcSector) segments.get(insertPos);
                if (listItem.strength < entry.strength) {
                    segments.add(insertPos, entry);
                    break;
                }
                insertPos++;
            }
            // This is reached only when nothing was inserted, because an insert leaves insertPos
            // below the grown size. It also covers an empty list.
            if (insertPos == segments.size()) {
                segments.add(entry);
            }
        }
    }

    /**
     * Builds the magnetometer steps once. While accRefCandidates is non-null, later calls change
     * nothing, even if deviceModel has changed. context must be set before the first call.
     */
    private void buildCalibSteps() {
        if (accRefCandidates == null)
        {
            accRefCandidates = new ArrayList<>();

            // [0], [1]: main image per model; [2], [3]: second image per model
            int[] images = new int[4];
            int modelIndex;

            modelIndex = 0;
            // modelIndex picks the image variant: 1 for UH_JELLY2, 0 for any other model.
            // images[modelIndex + 2] is the matching second image.
            if (deviceModel == DeviceModel.UH_JELLY2)
                modelIndex = 1;

            images[0] = R.drawable.phone_mag_calib_init_j3;
            images[1] = R.drawable.phone_mag_calib_init_jelly2;

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2name_mag_cpu_init),
                            context.getString(R.string.calib2_mag_cpu_init),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            images[0] = R.drawable.phone_mag_calib_nomag_j3;
            images[1] = R.drawable.phone_mag_calib_nomag_jelly2;

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2name_mag_cpu_init),
                            context.getString(R.string.calib2_mag_cpu_init2),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            // checkpointA is 2, the index of the first orientation step, since two entries precede
            // it.
            checkpointA = accRefCandidates.size();

            images[0] = R.drawable.j3_spin_x_pre;
            images[1] = R.drawable.jelly2_spin_x_pre;

            images[2] = R.drawable.j3spin_x0;
            images[3] = R.drawable.jelly2spin_x0;


            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2name_mag_cpu_ntop),
                            context.getString(R.string.calib2_mag_cpu_orient),
                            0,
                            R.drawable.phone_mag_calib_ntop, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            // These fields are set on the entry just added through get(size - 1), so each block
            // must follow its own add.
            accRefCandidates.get(accRefCandidates.size() - 1).batteryOnCount = images[modelIndex];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuMasterCount = images[modelIndex + 2];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuAwakeCount = 36;
            accRefCandidates.get(accRefCandidates.size() - 1).batteryMasterCount = 0;

            images[0] = R.drawable.j3_spin_x;
            images[1] = R.drawable.jelly2_spin_x;

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2id_mag_cpu_spin3x),
                            context.getString(R.string.calib2name_mag_cpu_ntop),
                            context.getString(R.string.calib2_mag_cpu_spin),
                            0,
                            R.drawable.phone_mag_calib_ntop, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_OK)));

            // images[2] and images[3] are not reassigned for this spin step, so it reuses the
            // second image of the orientation step before it.
            accRefCandidates.get(accRefCandidates.size() - 1).batteryOnCount = images[modelIndex];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuMasterCount = images[modelIndex + 2];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuAwakeCount = 36;
            accRefCandidates.get(accRefCandidates.size() - 1).batteryMasterCount = 0;


            images[0] = R.drawable.j3_spin_y_pre;
            images[1] = R.drawable.jelly2_spin_y_pre;

            images[2] = R.drawable.j3spin0;
            images[3] = R.drawable.jelly2spin0;

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2name_mag_cpu_nside),
                            context.getString(R.string.calib2_mag_cpu_orient),
                            0,
                            R.drawable.phone_mag_calib_nside, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            accRefCandidates.get(accRefCandidates.size() - 1).batteryOnCount = images[modelIndex];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuMasterCount = images[modelIndex + 2];
            accRefCandidates.get(accRefCandidates.size() - 1).batteryMasterCount = 42;
            accRefCandidates.get(accRefCandidates.size() - 1).cpuAwakeCount = 10;

            images[0] = R.drawable.j3_spin_y;
            images[1] = R.drawable.jelly2_spin_y;

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2id_mag_cpu_spin3x),
                            context.getString(R.string.calib2name_mag_cpu_nside),
                            context.getString(R.string.calib2_mag_cpu_spin),
                            0,
                            R.drawable.phone_mag_calib_nside, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_OK)));

            // As with the first spin step, cpuMasterCount reuses the second image set for the
            // preceding orientation step.
            accRefCandidates.get(accRefCandidates.size() - 1).batteryOnCount = images[modelIndex];
            accRefCandidates.get(accRefCandidates.size() - 1).cpuMasterCount = images[modelIndex + 2];
            accRefCandidates.get(accRefCandidates.size() - 1).batteryMasterCount = 42;
            accRefCandidates.get(accRefCandidates.size() - 1).cpuAwakeCount = 10;

            images[0] = R.drawable.phone_mag_calib_done_j3;
            images[1] = R.drawable.phone_mag_calib_done_jelly2;

            // checkpointB is 6, the index of the done step added next; the list then holds seven
            // entries.
            checkpointB = accRefCandidates.size();

            accRefCandidates.add(
                    new BatteryRecord(context.getString(R.string.calib2_name_done),
                            context.getString(R.string.calib2_done),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));
        }
    }

    // Adds the named step to candidatesW unless present, keeping the order of allSteps.
    private void addStepIfMissing(int calibStepStringID) {

        String calibStepName = context.getString(calibStepStringID);

        BatteryRecord calibRec = findStep(calibStepName);

        // A name that findStep does not resolve leaves candidatesW unchanged.
        if (calibRec != null) {
            if (candidatesW.indexOf(calibRec) > -1) {
            } else {
                // calibRec goes before the first candidate that sits later in allSteps, so
                // candidatesW keeps allSteps order if it already had it. A step absent from
                // allSteps gets -1 and goes before the first candidate found there. Candidates
                // absent from allSteps never have anything inserted before them.
                int activeRounds = allSteps.indexOf(calibRec);
                int i = 0;
                while ( i<candidatesW.size()) {

                    if (allSteps.indexOf(candidatesW.get(i)) > activeRounds) {
                        candidatesW.add(i, calibRec);
                        break;
                    }
                    i++;
                }
                // This is reached when no later candidate was found, including an empty
                // candidatesW, and the step is appended.
                if (i==candidatesW.size()) {
                    candidatesW.add(calibRec);
                }
            }
        }
    }

}
