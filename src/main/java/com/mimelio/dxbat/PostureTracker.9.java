package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import java.util.ArrayList;

class PostureTracker {
    private static int DEFAULT_DELAY = 165;
    private static int SMOOTHING_FACTOR = 4;
    private float[] maxRaw;
    private cStandardizedPatient patient;
    private MonitorState calibOffset;
    cRoomExamTable examTable;
    private Sensor magnetometer;
    float[] accelVector;
    private Sensor accelSensor;
    float[] filteredAccel;
    float[] accelSamples;
    float[] accelVector2;
    private Listener listener = null;
    float[] inclinationMatrix;
    private boolean gotFirstSample;
    private boolean calibrating;
    boolean fitted;
    boolean headsUp;
    private Posture posture;
    float angleOffset;
    private int mainIndex;
    private int currentStep;
    float[] currentAngles;
    float[] angles;
    float[] calibAngles;
    float[] lastRot;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    public ArrayList<Tracker> rightSegments;
    private int countS;
    private int countT;
    private int countU;
    private ArrayList<Long> timestamps;
    private ArrayList<float[]> rawSamples;
    private ArrayList<Integer> indexHistory;
    ArrayList<ArcSector> segments;
    ArrayList<ArcSector> findings;
    private DeviceModel deviceModel;
    MovingAverage[] canalSets;
    boolean hasRoll;
    int accuracyLevel;
    private int stepIndex;
    private int cycle;
    private boolean isFilled;
    private boolean initialized;
    private boolean active3;
    private Context context;

    // Derives the body posture from the current orientation and returns the computed azimuth.
    private float updatePosture() {
        // Copies go to the first computeAzimuth call, but the recompute further down passes
        // accelSamples and accelVector2 themselves.
        float[] accel = accelSamples.clone();
        float[] magnet = accelVector2.clone();
        updateSpeedFlags(magnet[2]);
        boolean recompute = true;
        float azimuth = computeAzimuth(accel, magnet, !fitted);
        computeOrientation();
        // This is the default roll index. Branches that accept only a nearest index of 3 or more
        // leave it at 3 when the match is smaller.
        int lPCU = 3;
        Posture newPosture;
        if (examTable.LocTypeSav == 1) {
            if (!patient.hasSeatedCPUrollPlus) {
                patient.PlusUpdateCPUroll(true, currentAngles[2]);
            } else {
                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                if (n >= 3) {
                    lPCU = n;
                }
            }
            newPosture = cStandardizedPatient.GetCorrespondingRollBodyPos(lPCU);
        } else {
            // When currentAngles[1] is beyond ±0.5236 rad (about 30 degrees), a lateral posture is
            // chosen before any roll matching.
            if (currentAngles[1] > 0.5236f) {
                newPosture = Posture.LATERAL_LEFT;
            } else if (currentAngles[1] < -0.5236f) {
                newPosture = Posture.LATERAL_RIGHT;
            } else {
                if (fitted) {
                    int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                    // Nearest indices above 1 collapse to 0 before being checked and saved.
                    int candidate = n <= 1 ? n : 0;
                    lPCU = patient.PlusCheckSaveCPUrolls(candidate, currentAngles[2]);
                } else {
                    BodyPart angle = classifyPosition(angles[0]);
                    BodyPart angle1 = normalizePosition(classifyPosition(currentAngles[0]));

                    switch (angle) {
                        case RIGHT:
                        case LEFT:
                            if (angle1 == BodyPart.FEET) {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                lPCU = patient.PlusCheckSaveCPUrolls(n, currentAngles[2]);
                                // Breaking here leaves recompute true. Only a result of 2 or more,
                                // or headsUp, avoids the second azimuth computation.
                                if (lPCU < 2 && !headsUp) {
                                    break;
                                }
                                recompute = false;
                                break;
                            }
                            if (!patient.hasSeatedCPUrollPlus) {
                                patient.PlusUpdateCPUroll(true, currentAngles[2]);
                            } else {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                if (n >= 3) {
                                    lPCU = n;
                                }
                            }
                            recompute = false;
                            break;
                        case HEAD:
                            if (angle1 == BodyPart.FEET && angles[1] < 0.0f) {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                // Index 1 folds into 0. A checked result of 0 breaks with
                                // recompute still true.
                                int candidate = n == 1 ? 0 : n;
                                lPCU = patient.PlusCheckSaveCPUrolls(candidate, currentAngles[2]);
                                if (lPCU == 0) {
                                    break;
                                }
                                recompute = false;
                                break;
                            }
                            if (!patient.hasSeatedCPUrollPlus) {
                                patient.PlusUpdateCPUroll(true, currentAngles[2]);
                            } else {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                if (n >= 3) {
                                    lPCU = n;
                                }
                            }
                            recompute = false;
                            break;
                        case FEET:
                            if (!headsUp && !angle1.isLateral()) {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                lPCU = patient.PlusCheckSaveCPUrolls(n, currentAngles[2]);
                                if (lPCU < 2) {
                                    break;
                                }
                                recompute = false;
                                break;
                            }
                            if (!patient.hasSeatedCPUrollPlus) {
                                patient.PlusUpdateCPUroll(true, currentAngles[2]);
                            } else {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                if (n >= 3) {
                                    lPCU = n;
                                }
                            }
                            recompute = false;
                            break;
                        default:
                            recompute = false;
                            break;
                    }

                    // recompute is still true only where a roll check above broke out early. Every
                    // other path, including default, clears it.
                    if (recompute) {
                        azimuth = computeAzimuth(accelSamples, accelVector2, false);
                    }
                }
                newPosture = cStandardizedPatient.GetCorrespondingRollBodyPos(lPCU);
            }
        }
        posture = newPosture;
        return azimuth;
    }

    private void filterCandidates() {
        rightSegments.clear();
        for (int i = 0; i < bins.length; i++) {
            Tracker cur = bins[i];

            // Only bins scoring -5 or lower on key 1 are kept. Clearing first means no entries
            // carry over from an earlier pass.
            if (cur.scores[1] <= -5) {
                rightSegments.add(cur);
            }
        }
    }

    // Index of the roll angle closest to the given angle; index 2 is skipped.
    private int closestIndex(float angle, float[] cpuRolls) {
        // A roll must lie within 5 after normalizeAngle to win. With no such roll, or an empty
        // array, the result is 0. Ties keep the earlier index.
        float minDistance = 5;
        int foundAt = 0;

        for (int i1 = 0; i1 < cpuRolls.length; i1++) {
            if (i1 == 2) {
                continue;
            }
            float distance = Math.abs(normalizeAngle(angle - cpuRolls[i1]));
            if (distance < minDistance) {
                minDistance = distance;
                foundAt = i1;
            }
        }
        return foundAt;
    }

    private void splitSegments(int i, int j) {
        int k;

        // k counts the forward steps from i to j round the circular list. For example, size 10
        // with i = 8 and j = 2 gives k = 10 - 8 + 2 = 4.
        if (j >= i) {
            k = j - i;
        }
        else {
            k = findings.size() - i + j;
        }

        // When the ends are equal or adjacent, they become one segment from i's start sector to
        // j's end sector.
        if (k <= 1) {
            addSegment(findings.get(i).startSector, findings.get(j).endSector, findings.get(i).innerRadius, findings.get(j).outerRadius, findings.get(i).rightOffset, findings.get(j).leftOffset);
            return;
        }

        int farthest;
        int hitCount = 0;
        int candidateIndex = i;
        farthest = -1;
        // This scans k entries from i, wrapping at the end. The largest baseOffset wins, and ties
        // keep the first seen.
        for (int counter = 0; counter < k; counter++) {
            if (findings.get(candidateIndex).baseOffset > hitCount) {
                hitCount = findings.get(candidateIndex).baseOffset;
                farthest = candidateIndex;
            }
            candidateIndex++;
            if (candidateIndex >= findings.size()) {
                candidateIndex -= findings.size();
            }
        }

        int splitPoint;
        if (findings.get(farthest).leftOffset < findings.get(farthest).rightOffset) {
            if (farthest == j) {
                splitPoint = farthest - 2;
            }
            else {
                splitPoint = farthest;
            }
        }
        else {
            if (farthest == i) {
                splitPoint = farthest + 1;
            }
            else {
                splitPoint = farthest - 1;
            }
        }
        // Brings the adjusted split point back into 0..size-1.
        if (splitPoint >= findings.size()) {
            splitPoint -= findings.size();
        }
        else if (splitPoint < 0) {
            splitPoint += findings.size();
        }

        int startRight = splitPoint + 1;
        if (startRight >= findings.size()) startRight -= findings.size();

        splitSegments(i, splitPoint);
        splitSegments(startRight, j);
    }

    private boolean applyAngleCorrection(BatteryRecord record, float noiseLimit) {
        // If record, batteryAwake or batteryMaster is null, nothing is written and false is
        // returned.
        if (record != null && record.batteryAwake != null) {
            float[] gyro = record.batteryMaster;
            if (gyro != null) {
                float[] accel = record.batteryAwake.clone();
                float[] gyroCopy = gyro.clone();
                // This pass only refreshes angles[0], from which the corrected heading s is
                // derived.
                computeAzimuth(gyroCopy, accel, false);
                float s = normalizeAngle(angles[0] - noiseLimit);
                // The second pass takes fresh copies instead of reusing the arrays given to
                // computeAzimuth.
                gyroCopy = record.batteryMaster.clone();
                accel = record.batteryAwake.clone();
                computeCorrectedOrientation(s, gyroCopy, accel);
                record.batteryOnline = calibAngles.clone();
                return true;
            }
        }

        return false;
    }

    // Walks the ring of trackers and propagates scores between neighbours whose hit counts match within the tolerance.
    private int traceEdge(int key, Tracker[] entries, int index, int hits) {
        // Neighbours wrap round the ring, so index 0 takes the last entry as previous.
        int prev = index - 1;
        int k = index + 1;
        if (prev < 0) prev += entries.length;

        // The walk wraps from the last entry to 0 once. After isFilled is set, reaching the end
        // returns the stored score, which ends the recursion. This method never clears isFilled.
        if (k == entries.length) {
            if (isFilled) {
                return entries[index].scores[key];
            }
            k = 0;
            isFilled = true;
        }

        Tracker entry = entries[index];
        int range = entry.hitCounts[key];
        Tracker previous = entries[prev];
        int range1 = previous.hitCounts[key];

        if (range <= range1 + hits) {
            // For a drop below the previous entry: level with the next locks and takes its score,
            // and a higher next gets a penalty.
            if (range < range1 - hits) {
                int nextRange = entries[k].hitCounts[key];
                if (range >= nextRange - hits) {
                    if (range <= nextRange + hits) {
                        entry.locked = true;
                        // Recursion moves forward while neighbours stay level, so its depth can
                        // reach the ring length.
                        entry.setScore(key, traceEdge(key, entries, k, hits));
                    }
                }
                else {
                    entry.setPenalty(key);
                }
            }
            else {
                // For an entry level with the previous one: a fall to the next scores from the
                // count if previous is ready. Level with the next copies its flags and score. A
                // rise gets a penalty only after a locked previous.
                int nextRange = entries[k].hitCounts[key];
                if (range > nextRange + hits) {
                    if (previous.ready) {
                        entry.setScoreFromCount(key);
                    }
                }
                else if (range >= nextRange - hits) {
                    entry.ready = previous.ready;
                    entry.locked = previous.locked;
                    entry.setScore(key, traceEdge(key, entries, k, hits));
                }
                else {
                    if (previous.locked) {
                        entry.setPenalty(key);
                    }
                }
            }
        }
        else {
            // For a rise above the previous entry: level with the next marks it ready and takes
            // its score, and a lower next scores from the count. A further rise leaves it
            // unchanged.
            int nextRange = entries[k].hitCounts[key];
            if (range <= nextRange + hits) {
                if (range >= nextRange - hits) {
                    entry.ready = true;
                    entry.setScore(key, traceEdge(key, entries, k, hits));
                }
            }
            else {
                entry.setScoreFromCount(key);
            }
        }

        if (index > cycle) {
            cycle = index;
        }
        return entries[index].scores[key];
    }

    private boolean applyFilter(BatteryRecord record, boolean flag) {
        if (record != null && record.batteryAwake != null) {
            float[] gyro = record.batteryMaster;
            if (gyro != null) {
                float[] accel = record.batteryAwake.clone();
                float[] gyroCopy = gyro.clone();
                computeAzimuth(gyroCopy, accel, flag);
                // flag goes straight to computeAzimuth, and the record receives a copy of angles.
                record.batteryOnline = angles.clone();
                return true;
            }
        }

        return false;
    }

    private boolean findNearbyCandidate(float bearing1, float bearing2) {
        return findCandidateWithin(bearing1, bearing2, 500);
    }

    // Distributes the values over the channels in groups of three.
    private void updateLanes(int[] offsets) {
        for (int i = 0; i < offsets.length; i++) {
            // The stage follows i % 3 but the channel follows i % sensorChannels.length. With 2
            // channels and 6 values, channel 0 gets start, end, middle from 0, 2, 4, and channel 1
            // gets middle, start, end from 1, 3, 5. An empty channel array with values throws
            // ArithmeticException.
            int stage = i % 3;
            int step = i % sensorChannels.length;
            switch (stage) {
                case 0:
                    sensorChannels[step].setStart(offsets[i]);
                    break;
                case 1:
                    // countT holds countS from the previous call. When it is zero the middle value
                    // goes in directly; otherwise it goes to pending and middle is zeroed.
                    if (countT == 0) {
                        sensorChannels[step].setMiddle(offsets[i]);
                    }
                    else {
                        sensorChannels[step].setPending(offsets[i]);
                        sensorChannels[step].setMiddle(0);
                    }
                    break;
                case 2:
                    if (countT == 0) {
                        sensorChannels[step].setPending(offsets[i]);
                        sensorChannels[step].setEnd(0);
                    }
                    else {
                        sensorChannels[step].setEnd(offsets[i]);
                    }
                    break;
            }
        }

        if (calibOffset.enabled && currentStep != 2) {
            for (int i1 = 0; i1 < sensorChannels.length; i1++) {
                sensorChannels[i1].apply();
            }
        }
        // Shifts the count history one step.
        countU = countT;
        countT = countS;
    }

    private boolean findCandidateWithin(float bearing1, float bearing2, int hits) {
        // The first match in list order wins. mainIndex then indexes rightSegments, and it stays
        // unchanged when nothing matches.
        for (int i = 0; i < rightSegments.size(); i++) {

            if (isBetweenAngles(rightSegments.get(i).bearing, bearing1, bearing2)) {
                if (rightSegments.get(i).hitCounts[1] <= hits) {
                    mainIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    private void recordSample(float[] values, int label) {
        // The three lists grow together, so one index addresses the timestamp, sample copy and
        // label of the same entry.
        timestamps.add(System.currentTimeMillis());
        rawSamples.add(values.clone());
        indexHistory.add(label);
    }

    private boolean hasCandidateBelow(int key, int hits, float a1, float a2) {
        for (int i = 0; i < bins.length; i++) {
            if (isBetweenAngles(bins[i].bearing, a1, a2)) {
                // Bounds are inclusive: a count equal to hits qualifies.
                if (bins[i].hitCounts[key] <= hits) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasCandidateAbove(int key, int hits, float a1, float a2) {
        for (int i = 0; i < bins.length; i++) {

            if (isBetweenAngles(bins[i].bearing, a1, a2)) {

                if (bins[i].hitCounts[key] >= hits) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean findMatchingZone(float bearing1, float bearing2) {
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).containsAngle(bearing1, bearing2)) {
                // Here mainIndex indexes segments, not rightSegments.
                mainIndex = i;
                return true;
            }
        }
        return false;
    }

}
