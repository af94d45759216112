package com.mimelio.dxbat;

import android.content.Context;
import java.util.ArrayList;

/**
 * Holds the sensor readings, the magnetic offsets and a ring of sectors. Sector indices wrap
 * modulo sectors.length throughout, so a range may run past the end of the array back to 0.
 */
class CalibrationController
{

    private static int blockSize = 4;
    ArrayList<BatteryRecord> calibSteps;
    private cStandardizedPatient patient;
    private SensorSettings settings;
    cRoomExamTable examTable;
    float[] rawMag;
    float[] accelSample;
    float[] magVector;
    float[] accelSnapshot;
    private int[] lanes;
    private Listener listener = null;
    float[] filteredFirst;
    float[] filteredSecond;
    float[] filteredThird;
    float[] filteredFourth;
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private boolean rotationReady;
    private boolean accelerometerReady;
    private boolean fieldReady;
    private boolean updated;
    boolean offsetsSet;
    boolean updateRequested;
    public float level;
    private int side;
    private boolean started;
    private boolean calibrating;
    private boolean dualSensor;
    private boolean finished;
    private Recorder recorder;
    float[] workVector;
    Sector[] sectors;
    public ArrayList<Sector> candidates;
    public ArrayList<Sector> peakSectors;
    public ArrayList<Sector> sectorList;
    public ArrayList<Sector> matches;
    private int turnCount;
    private int segmentCount;
    private int resultCode;
    private ArrayList<TouchZone> completedSteps;
    private ArrayList<Long> timestamps;
    private ArrayList<float[]> accelSamples; //we have x, y, z;
    private ArrayList<Integer> indexHistory;
    ArrayList<Segment> segments;
    ArrayList<Segment> candidateSegments;
    ArrayList<Segment> mergedSegments;
    private int testStep;
    private Analyzer analyzer;
    AxisFilter[] firstFilters;
    AxisFilter[] secondFilters;
    private boolean[] axisFlags;
    boolean postureMode;
    int stepNumber;
    String statusText;
    boolean resultReady;
    double resultScore;
    private boolean locked;
    private boolean paused;
    private boolean sideDetected;
    private int referenceCount;
    private boolean offsetsFresh;
    /**
     * These per-axis values are subtracted from magVector on every processed reading.
     */
    float[] offsets;
    private Context context;

    // Brings an angle back into the range -pi..pi after a single wrap.
    static float wrapAngle(float angle) {
        // Only one correction is made, so inputs must lie within about -3pi..3pi. For example, 4.0
        // becomes -2.28319.
        if (angle > 3.14159F) {
            angle -= 6.28319F;
        } else if (angle < -3.14159F) {
            angle += 6.28319F;
        }
        return angle;
    }

    // Looks for the peak sector between two candidate sectors on the ring.
    // Returns its index, -1 when there is none and -2 when no positive sector follows the first one.
    private int findPeak(int first, int last, float angle, boolean relaxed) {
        int distance;
        // Distance runs forward from first to last round the ring. For example, with 16 sectors,
        // first 14 and last 2 give 16 - 14 + 2 = 4. Only distances 2 to 7 are examined; anything
        // else returns -1.
        if (last >= first) {
            distance = last - first;
        } else {
            distance = sectors.length - first + last;
        }
        if (distance > 1 && distance < 8) {
            int maxSteps;
            // Neighbours two sectors apart may move only one sector inwards from each end. Wider
            // pairs may move up to three.
            if (distance < 3) {
                maxSteps = 1;
            } else {
                maxSteps = 3;
            }
            int start = first;
            int step = 0;
            while (true) {
                // If no positive sector is found within maxSteps after first, the method returns
                // -2. The caller takes that as the end of pairing for this candidate.
                if (step >= maxSteps) {
                    start = -1;
                    break;
                }
                start++;
                if (start >= sectors.length) {
                    start = 0;
                }
                if (sectors[start].counts[2] > 0) {
                    break;
                }
                step++;
            }
            if (start > -1) {
                // This is the magnitude of the summed third counts of both ends. The rules below
                // compare it with the negative total inside the run.
                int depth = Math.abs(sectors[first].counts[2] + sectors[last].counts[2]);
                int backStep = 0;
                while (true) {
                    if (backStep >= maxSteps) {
                        last = -1;
                        break;
                    }
                    if (--last < 0) {
                        last += sectors.length;
                    }
                    if (sectors[last].counts[2] > 0) {
                        break;
                    }
                    backStep++;
                }
                if (last < 0) {
                    return -1;
                }
                // This is the inclusive width of the positive run, wrapping round the ring. For
                // example, start 15 and last 1 on 16 sectors give 3. Each width has its own
                // thresholds.
                int width = (last >= start ? last - start : sectors.length - start + last) + 1;
                if (width != 1) {
                    if (width != 2) {
                        if (width != 3 && width != 4) {
                            return -1;
                        }
                        // Three or four sectors need a total of 6 to 125, and at most 45 for four.
                        // They also need a negative total above 2 that depth matches or nearly
                        // matches. For three sectors the window sum must also reach 20% of the
                        // total, which is never zero here.
                        int[] positive = countN(1, start, last);
                        int total = positive[1];
                        if (total >= 6 && total <= 125 && (width != 4 || total <= 45)) {
                            int peak = positive[0];
                            int negativeTotal = countN(2, start, last)[1];
                            if (negativeTotal > 2 && (depth >= negativeTotal || negativeTotal < 12 && depth > negativeTotal - 2)
                                    && (width != 3 || sumWindow(2, start, last, true) * 100 / total >= 20)) {
                                return peak;
                            }
                        }
                        return -1;
                    }
                    // Outside relaxed mode, a midpoint below pi/4 is rejected once referenceCount
                    // exceeds the patient limit. referenceCount therefore has to be computed
                    // before this call.
                    if (!relaxed && angle < 0.7854F && referenceCount > patient.irLim_lpfPeak_seated_pendantCaudal) {
                        return -1;
                    }
                    // Two sectors need a total of 41 to 179. Relaxed mode accepts at that point.
                    // Otherwise the negative total must exceed 13, and either the window sum must
                    // exceed 47% of the total or depth must exceed the negative total.
                    int[] positive = countN(1, start, last);
                    int total = positive[1];
                    if (total > 40 && total < 180) {
                        if (relaxed) {
                            return positive[0];
                        }
                        int windowSum = sumWindow(2, start, last, true);
                        int negativeTotal = countN(2, start, last)[1];
                        if (negativeTotal > 13 && (windowSum * 100 / positive[1] > 47 || depth > negativeTotal)) {
                            return positive[0];
                        }
                    }
                    return -1;
                }
                // One sector needs counts[1] of 86 to 179 with counts[2] at least half of it. For
                // example, 100 and 50 pass, but 100 and 49 fail.
                int[] counts = sectors[start].counts;
                int total = counts[1];
                if (total > 85 && total < 180 && counts[2] * 100 / total >= 50) {
                    return start;
                }
                return -1;
            }
            return -2;
        }
        return -1;
    }

    /**
     * This builds the seven step records once; later calls keep the existing list and its state.
     * Context must be set, since every label comes from resources. The final completion entry uses
     * the shorter constructor.
     */
    private void buildCalibSteps2(){
        if (calibSteps == null){
            calibSteps = new ArrayList<>();
           calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_case), context.getString(R.string.calib2name_tbl_DxBAT_case), context.getString(R.string.calib2_tbl_DxBAT_placeCase), 0, R.drawable.calib_dxbat_case_v1, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_Next) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_feet), context.getString(R.string.calib2name_tbl_DxBAT_feet), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_feet, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_RT), context.getString(R.string.calib2name_tbl_DxBAT_RT), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_rt, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_head), context.getString(R.string.calib2name_tbl_DxBAT_head), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_head, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_LF), context.getString(R.string.calib2name_tbl_DxBAT_LF), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_lf, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2id_tbl_DxBAT_sup_head), context.getString(R.string.calib2name_tbl_DxBAT_sup_head), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_sup_ant, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            calibSteps.add( new BatteryRecord( context.getString(R.string.calib2_name_done), context.getString(R.string.calib2_done), 0, R.drawable.calib_table_done, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_Next) ) );
        }
    }

    // Pairs each candidate with its next neighbours and keeps the peak sectors found between them.
    private void matchCandidates(boolean relaxed) {
        matches.clear();
        // This is set before any findPeak call, which reads it for two-sector peaks.
        referenceCount = countN(1, 5, 10)[1];
        if (candidates.size() > 1) {
            for (int first = 0; first < candidates.size(); first++) {
                boolean searching = true;
                int second = first;
                // Each candidate is tried against its next neighbour and, if that gives nothing,
                // the one after. Indices wrap to the start of the list.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (searching) {
                        second++;
                        if (second >= candidates.size()) {
                            second -= candidates.size();
                        }
                        float halfSpan;
                        Sector base;
                        // This finds the midpoint of the shorter arc between the two angles. For
                        // example, 0.2 and 1.0 give halfSpan -0.4 from base 1.0, so middle is 0.6.
                        if (candidates.get(first).angle < candidates.get(second).angle) {
                            halfSpan = wrapAngle(candidates.get(first).angle - candidates.get(second).angle) / 2.0F;
                            base = candidates.get(second);
                        } else {
                            halfSpan = wrapAngle(candidates.get(second).angle - candidates.get(first).angle) / 2.0F;
                            base = candidates.get(first);
                        }
                        float middle = wrapAngle(base.angle + halfSpan);
                        // Only midpoints within plus or minus pi/2 are examined; otherwise the
                        // next neighbour is tried.
                        if (Math.abs(middle) <= 1.5708F) {
                            int peak = findPeak(candidates.get(first).index, candidates.get(second).index, Math.abs(middle), relaxed);
                            if (peak > -1) {
                                Sector sector = sectors[peak];
                                sector.bearing = middle;
                                // Strength is the same end-sum magnitude that findPeak tested as
                                // depth.
                                sector.strength = Math.abs(candidates.get(first).counts[2] + candidates.get(second).counts[2]);
                                matches.add(sectors[peak]);
                            } else if (peak >= -1) {
                                continue;
                            }
                            searching = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Below 6 the range is fixed at 10. From 6 upwards it follows a falling power curve, about
     * 10.85 at 6 and about 1 at 60.
     */
    static float guessAngleRange(float value) {
        if (value < 6.0F) {
            return 10.0F;
        }
        return (float) (Math.pow(value, -1.032) * 68.947);
    }

    // True when the angle lies between lower and upper going counter-clockwise.
    static boolean isBetween(float angle, float upper, float lower) {
        // Both comparisons are strict, so an angle equal to either bound does not count as
        // between.
        return wrapAngle(upper - angle) > 0.0F && wrapAngle(angle - lower) > 0.0F;
    }

    /**
     * This runs only when field, accelerometer and rotation readings are all ready. It returns
     * true when the reading was stored for a calibration step or passed on to the posture or test
     * step.
     */
    private boolean processReadings() {
        if (fieldReady && accelerometerReady && rotationReady) {
            this.magVector = subtractOffset(rawMag);
            accelSnapshot = (float[]) accelSample.clone();
            boolean[] results;
            evaluation: {
                if (calibrating) {
                    int step = this.testStep;
                    // Calibration steps 2 and 6 skip matching. The offsets stay as they are, and
                    // the reading goes on with both results false.
                    if (step == 2 || step == 6) {
                        results = new boolean[]{false, false};
                        break evaluation;
                    }
                }
                updateLanes(lanes);
                boolean strict;
                // Calibration step 3 matches loosely, and a loose match never replaces the
                // offsets.
                if (calibrating && this.testStep == 3) {
                    strict = false;
                } else {
                    strict = true;
                }
                if (settings.mode == 2) {
                    results = evaluateZones(strict);
                } else {
                    results = scoreSeatedPose(strict);
                }
                boolean found = results[0];
                // In the unmirrored case the offset is the current value minus the saved
                // reference. For example, current 30 and reference 25 give offset 5, and the
                // corrected value is 25.
                if (found && strict) {
                    if (results[1]) {
                        // mirrored placement: x and y are taken with the opposite sign
                        float[] current = this.magVector;
                        float[] reference = examTable.DxBATmagRefSav;
                        offsets[0] = -current[0] - reference[0];
                        offsets[1] = -current[1] - reference[1];
                        offsets[2] = current[2] - reference[2];
                    } else {
                        for (int axis = 0; axis < 3; axis++) {
                            offsets[axis] = this.magVector[axis] - examTable.DxBATmagRefSav[axis];
                        }
                    }
                    if (!calibrating) {
                        offsetsFresh = true;
                    } else {
                        BatteryRecord item = currentPrimaryItem();
                        if (item != null) {
                            item.update();
                        }
                    }
                    offsetsSet = true;
                } else if (!found && !offsetsSet && !updateRequested) {
                    return false;
                }
            }
            // When this reading did not match, the offsets set by an earlier reading are applied.
            for (int axis = 0; axis < 3; axis++) {
                this.magVector[axis] -= offsets[axis];
                filteredFirst[axis] = firstFilters[axis].value();
                filteredSecond[axis] = secondFilters[axis].value();
            }
            this.updated = true;
            if (calibrating) {
                // In step 3, a reading without a match still corrects magVector and the filtered
                // values but is not recorded.
                if (this.testStep == 3 && !results[0]) {
                    return false;
                }
                BatteryRecord item = currentPrimaryItem();
                if (item != null) {
                    // These copies keep the stored record apart from the arrays this controller
                    // reuses for later readings.
                    item.firstValues = (float[]) filteredFirst.clone();
                    item.secondValues = (float[]) filteredSecond.clone();
                    item.accelValues = (float[]) accelSnapshot.clone();
                    item.fieldValues = (float[]) this.magVector.clone();
                    item.lanes = (int[]) lanes.clone();
                    boolean[] flags = item.flags;
                    flags[0] = results[0];
                    flags[1] = results[1];
                    item.update();
                }
                computeOrientation();
                return true;
            }
            // Outside calibration, a reading is passed on only when offsets exist but were not
            // just set here, or when an update was requested. The request is used once and then
            // cleared.
            if (!offsetsFresh && offsetsSet || updateRequested) {
                if (!postureMode) {
                    if (patient.genderSav != 0) {
                        advanceTests();
                    } else {
                        applyPostureFiltered();
                    }
                } else {
                    applyPosture();
                }
                updateRequested = false;
                return true;
            }
        }
        return false;
    }

    // Marks two neighbouring segments as linked when they lie close enough to count as one.
    private void linkSegments(Segment next, Segment current) {
        int leftBound = next.leftBound;
        int rightBound = current.rightBound;
        // The gap runs forward from current's right bound to next's left bound, wrapping. For
        // example, with 16 sectors, right bound 15 and left bound 1 give 2.
        int gap = (leftBound <= rightBound ? leftBound + sectors.length : leftBound) - rightBound;
        boolean linked = true;
        // Segments link only for a gap of 2 or 3 whose combined span stays within 4; gap 2 with
        // widths 1 and 1 gives 3. They do not link when next's left value is below both next's
        // right value and current's left value.
        if ((gap == 2 || gap == 3) && gap + next.width() + current.width() - 1 <= 4) {
            int leftValue = next.leftValue;
            if (leftValue < next.rightValue && leftValue < current.leftValue) {
                linked = false;
            }
        } else {
            linked = false;
        }
        // Both segments get the same flag, so runs can be followed in either direction.
        next.linkedPrevious = linked;
        current.linkedNext = linked;
    }

    private void clearHistory() {
        timestamps.clear();
        accelSamples.clear();
        indexHistory.clear();
    }

    // Works out the side code once (0 none, 1 to 4 by segment shape and direction) and keeps it.
    private int detectSide(float direction) {
        // After the first call the stored side is returned, including 0, until sideDetected is
        // cleared.
        if (sideDetected) {
            return side;
        }
        // The side is 0 when there are no segments, when the first segment's angle is at least
        // pi/3, or when turnCount has reached 30.
        if (!segments.isEmpty() && Math.abs(segments.get(0).angle()) < 1.0472F && turnCount < 30) {
            if (segments.get(0).rightValue > segments.get(0).leftValue) {
                // A direction of exactly zero gives 3 here and 4 in the other branch.
                if (direction > 0.0F) {
                    side = 1;
                } else {
                    side = 3;
                }
            } else {
                side = direction < 0.0F ? 2 : 4;
            }
        } else {
            side = 0;
        }
        sideDetected = true;
        return side;
    }

    private float maxValue(int column, int from, int to) {
        // The range is inclusive on the ring, so 14 to 1 with 16 sectors reads 14, 15, 0 and 1. At
        // least one sector is always read, so -1000 comes back only when no value exceeds it.
        int count = to >= from ? to - from + 1 : sectors.length - from + to + 1;
        float max = -1000.0F;
        for (int step = 0; step < count; step++) {
            float value = sectors[from].values[column];
            if (value > max) {
                max = value;
            }
            from++;
            if (from >= sectors.length) {
                from = 0;
            }
        }
        return max;
    }

    // Builds segments around the peak sectors, bounded by the nearest negative sectors on each side.
    private void buildSegments() {
        segments.clear();
        candidateSegments.clear();
        peakSectors.clear();
        // Peaks are collected in index order, and the forward spans below rely on that order.
        for (int index = 0; index < sectors.length; index++) {
            Sector sector = sectors[index];
            if (sector.flags[2] >= 1) {
                peakSectors.add(sector);
            }
        }
        if (peakSectors.size() > 1) {
            int right = 0;
            for (int peak = 0; peak < peakSectors.size(); peak++) {
                int origin = peakSectors.get(peak).index;
                int span;
                // The last peak's span wraps round to the first peak.
                if (peak == peakSectors.size() - 1) {
                    int firstIndex = peakSectors.get(0).index;
                    span = sectors.length - origin + firstIndex;
                } else {
                    span = peakSectors.get(peak + 1).index - origin;
                }
                int end = -1;
                // The search stops before the next peak, so a peak with no negative sector before
                // it gets no segment. A sector flagged -5 ends the search at once.
                for (int offset = 1; offset < span; offset++) {
                    right = origin + offset;
                    if (right >= sectors.length) {
                        right -= sectors.length;
                    }
                    if (end >= 0) {
                        break;
                    }
                    Sector sector = sectors[right];
                    if (sector.counts[2] < 0) {
                        if (sector.flags[2] == -5) {
                            end = right;
                            break;
                        }
                        end = right;
                    }
                }
                if (end >= 0) {
                    int rightValue = sectors[right].counts[2];
                    if (--end < 0) {
                        end += sectors.length;
                    }
                    int back = 1;
                    int left = right;
                    int start = -1;
                    while (true) {
                        if (back >= sectors.length) {
                            break;
                        }
                        left = origin - back;
                        if (left < 0) {
                            left += sectors.length;
                        }
                        if (start >= 0) {
                            break;
                        }
                        Sector sector = sectors[left];
                        if (sector.counts[2] < 0) {
                            int flag = sector.flags[2];
                            start = left;
                            if (flag == -5) {
                                break;
                            }
                        }
                        back++;
                    }
                    if (start >= 0) {
                        start++;
                        if (start >= sectors.length) {
                            start = 0;
                        }
                        Segment segment = new Segment(start, end, left, right);
                        segment.leftValue = sectors[left].counts[2];
                        segment.rightValue = rightValue;
                        segment.span = countN(2, start, end)[1];
                        candidateSegments.add(segment);
                    }
                    right = left;
                }
            }
            // Because spans wrap, the last peak can give the same segment as the first one.
            // Matching left bounds mark that duplicate, and it is dropped.
            if (candidateSegments.size() > 1) {
                int firstLeft = candidateSegments.get(0).leftBound;
                if (firstLeft == candidateSegments.get(candidateSegments.size() - 1).leftBound) {
                    candidateSegments.remove(candidateSegments.size() - 1);
                }
            }
            // Each segment is linked with the one after it, and the last with the first.
            for (int current = 0; current < candidateSegments.size(); current++) {
                int next = current + 1 >= candidateSegments.size() ? 0 : current + 1;
                linkSegments(candidateSegments.get(next), candidateSegments.get(current));
            }
            boolean looping = !candidateSegments.isEmpty();
            int current = 0;
            int runStart = -1;
            int stop = -1;
            // This walks the ring once, from the first run start round to just before it. A run
            // that wraps past the end of the list is therefore handed to splitSegments whole.
            while (looping) {
                if (runStart < 0 && !candidateSegments.get(current).linkedPrevious) {
                    if (stop < 0) {
                        stop = current - 1;
                        if (stop < 0) {
                            stop += candidateSegments.size();
                        }
                    }
                    runStart = current;
                }
                if (runStart >= 0 && !candidateSegments.get(current).linkedNext) {
                    splitSegments(runStart, current);
                    runStart = -1;
                }
                looping = current != stop;
                if (++current >= candidateSegments.size()) {
                    current -= candidateSegments.size();
                }
            }
        } else if (!peakSectors.isEmpty()) {
            int origin = peakSectors.get(0).index;
            int right = 0;
            int offset = 1;
            int end = -1;
            while (true) {
                if (offset >= sectors.length) {
                    break;
                }
                right = origin + offset;
                if (right >= sectors.length) {
                    right -= sectors.length;
                }
                if (end >= 0) {
                    break;
                }
                Sector sector = sectors[right];
                if (sector.counts[2] < 0) {
                    if (sector.flags[2] == -5) {
                        end = right;
                        break;
                    }
                    end = right;
                }
                offset++;
            }
            int rightValue = sectors[right].counts[2];
            int last = end - 1;
            if (last < 0) {
                last += sectors.length;
            }
            int back = 1;
            int left = right;
            int start = -1;
            while (true) {
                if (back >= sectors.length) {
                    break;
                }
                left = origin - back;
                if (left < 0) {
                    left += sectors.length;
                }
                if (start >= 0) {
                    break;
                }
                Sector sector = sectors[left];
                if (sector.counts[2] < 0) {
                    if (sector.flags[2] == -5) {
                        start = left;
                        break;
                    }
                    start = left;
                }
                back++;
            }
            if (start >= 0) {
                int first = start + 1;
                addSegment(first >= sectors.length ? 0 : first, last, left, right, sectors[left].counts[2], rightValue);
            }
        }
    }

    private float minValue(int column, int from, int to) {
        // The range is inclusive on the ring, as in maxValue. 10000 comes back only when no value
        // is below it.
        int count = to >= from ? to - from + 1 : sectors.length - from + to + 1;
        float min = 10000.0F;
        for (int step = 0; step < count; step++) {
            float value = sectors[from].values[column];
            if (value < min) {
                min = value;
            }
            from++;
            if (from >= sectors.length) {
                from = 0;
            }
        }
        return min;
    }

}
