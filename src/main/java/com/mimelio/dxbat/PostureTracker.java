package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the patient's posture and the current auscultation zone from orientation angles, using
 * per-posture lists of touch zones indexed by Posture ordinal.
 *
 * Tracks azimuth angles and maps them to exam coordinates.
 *
 * Keeps the touch zones of each posture, built from the patient's calibrated angles, and a cached
 * orientation class derived from bin counts.
 *
 * Builds and holds the touch-zone tables for each posture of one patient; most zone limits come
 * from that patient's saved angle fields.
 *
 * Tracks the sensor pose and picks a body zone for auscultation. Two fitted motions, fitA and
 * fitB, drive the per-slot rules; fitA goes with positive points and fitB with negative ones in
 * most slots.
 *
 * Holds the sensor readings, the magnetic offsets and a ring of bins. Bin indices wrap
 * modulo bins.length throughout, so a range may run past the end of the array back to 0.
 */
class PostureTracker {

    private static int quietLimit = 55;
    private static int lowBandMin = 150;
    private static int highBandMax = 340;
    private static int defaultDelay = 165;
    private static int lowBandMax = 285;
    private static int minFullCount = 12;
    private static int blockSize = 4;
    private float[] maxRaw;
    private float[] minRaw;
    private float[] midRaw;
    int[][] binCounts;
    float[] fieldSnapshot;
    ArrayList<CalibrationStep> scanRefSteps;
    /**
     * Must be non-null, with its angle fields already set, before setup runs, because setup reads
     * them to build the zones.
     */
    private cStandardizedPatient patient;
    private MonitorState deviceState;
    /**
     * Must be set before adjustedAzimuth runs; its DxBATseatedAzRefSav array supplies the
     * per-posture reference angles.
     */
    cRoomExamTable examTable;
    float[] accelSnapshot;
    float[] phoneGravity;
    float[] phoneField;
    float[] inclinationMatrix;
    float[] gravitySnapshot;
    private boolean busy;
    private boolean flipSide;
    private boolean initialized;
    private boolean paused;
    boolean headsUp;
    private Posture posture;
    private AuscultationSite facing;
    float heading;
    float elevation;
    float lastHeading;
    private int attempts;
    private String label;
    /**
     * Only element 0 is read, and it decides the posture that adjustedAzimuth rotates into.
     */
    float[] currentAngles;
    /**
     * Only element 0 is read. It is both the angle being adjusted and the source of the posture it
     * is rotated from.
     */
    float[] angles;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    public ArrayList<Tracker> negativePeaks;
    public ArrayList<Tracker> matchedPairs;
    private int peakNearPi;
    private int peakNearZero;
    private int peakNegativeSide;
    private int peakPositiveSide;
    private int peakOverall;
    private int bestZoneIndex;
    int[][] binCountsCopy;
    private int nextLaneStep;
    private ArrayList<TouchZone> completedSteps;
    private ArrayList<Long> timestamps;
    private ArrayList<Integer> indexHistory;
    ArrayList<ArcSector> candidateCanals;
    private int readingCount;
    MotionTracker fitA;
    boolean dualSensor;
    boolean hasRoll;
    int pointCount;
    int[] counts;
    int bestMatch;
    int activeBins;
    float errorValue;
    private boolean calibrating;
    private boolean active3;
    private boolean calibrated2;
    private boolean changed;

    private void updateExtremes(float[] samples) {
        // Reports whether any extreme moved during this call. samples must be at least as long as
        // maxRaw.
        changed = false;
        for (int i = 0; i < maxRaw.length; i++) {
            if (samples[i] > maxRaw[i]) {
                maxRaw[i] = samples[i];
                // The base is the midpoint of the extremes, for example max 10 and min 2 give 6. A
                // sample may set both the max and the min, as the first one does.
                midRaw[i] = (0.0f + maxRaw[i] + minRaw[i]) / 2.0f;

                changed = true;
            }
            if (samples[i] < minRaw[i]) {
                minRaw[i] = samples[i];
                midRaw[i] = (0.0f + maxRaw[i] + minRaw[i]) / 2.0f;

                changed = true;
            }
        }
    }

    private void applyBlocks() {
        for (int i = 0; i < sensorChannels.length; i++) {
            // deviceState arrays must be at least as long as sensorChannels.
            sensorChannels[i].setOffsets(deviceState.rightBlocks[i], deviceState.leftBlocks[i]);
        }
    }

    private boolean[] scoreSeatedPose(boolean checkAcc) {
        // Only the first element is ever set. activeBins is updated only when stage one passes.
        boolean[] result = {false, false};

        if (checkAcc) {
            if (!examTable.IsAccZcloseEnough(accelSnapshot[2])) {
                return (result);
            }
        }

        // Stage one needs both quiet channels below quietLimit and at least two in-band hits from
        // the six checks (2+2 >= minPartialCount). Bounds are exclusive: a level of exactly 165 or
        // 340 does not count.
        if ((sensorChannels[1].getZExcess() < quietLimit) && (sensorChannels[2].getXExcess() < quietLimit)) {
            int quietPair;      // the two quiet channels checked above count towards the total
            int zHits1;
            int xHits1;
            int zHits2;
            int xHits2;
            int zHits0;
            int xHits0;
            int zHits3;
            int xHits3;
            int zHits4;
            int xHits4;

            quietPair = 2;
            zHits1 = 0;
            xHits1 = 0;
            zHits2 = 0;
            xHits2 = 0;
            zHits0 = 0;
            xHits0 = 0;
            xHits3 = 0;
            zHits3 = 0;
            zHits4 = 0;
            xHits4 = 0;

            if (sensorChannels[5].getXExcess() > highBandMin) {
                if (sensorChannels[5].getXExcess() < highBandMax) xHits1++;
            }
            if (sensorChannels[5].getZExcess() > highBandMin) {
                if (sensorChannels[5].getZExcess() < highBandMax) zHits1++;
            }
            if (sensorChannels[6].getXExcess() > highBandMin) {
                if (sensorChannels[6].getXExcess() < highBandMax) xHits2++;
            }
            if (sensorChannels[6].getZExcess() > highBandMin) {
                if (sensorChannels[6].getZExcess() < highBandMax) zHits2++;
            }
            if (sensorChannels[1].getXExcess() > highBandMin) {
                if (sensorChannels[1].getXExcess() < highBandMax) xHits1++;
            }
            if (sensorChannels[2].getZExcess() > highBandMin) {
                if (sensorChannels[2].getZExcess() < highBandMax) zHits2++;
            }
            if (quietPair + xHits1 + zHits1 + xHits2 + zHits2 < minPartialCount) {
                return (result);
            } else {
                // Stage two adds the low band (150..285, exclusive) for channels 7, 0, 3 and 4.
                // The full total, at most 16, must reach minFullCount (12).
                if (sensorChannels[7].getZExcess() > lowBandMin) {
                    if (sensorChannels[7].getZExcess() < lowBandMax) zHits0++;
                }
                if (sensorChannels[7].getXExcess() > lowBandMin) {
                    if (sensorChannels[7].getXExcess() < lowBandMax) xHits0++;
                }
                if (sensorChannels[0].getXExcess() > lowBandMin) {
                    if (sensorChannels[0].getXExcess() < lowBandMax) xHits2++;
                }
                if (sensorChannels[0].getZExcess() > lowBandMin) {
                    if (sensorChannels[0].getZExcess() < lowBandMax) zHits2++;
                }
                if (sensorChannels[3].getXExcess() > lowBandMin) {
                    if (sensorChannels[3].getXExcess() < lowBandMax) xHits3++;
                }
                if (sensorChannels[3].getZExcess() > lowBandMin) {
                    if (sensorChannels[3].getZExcess() < lowBandMax) zHits3++;
                }
                if (sensorChannels[4].getZExcess() > lowBandMin) {
                    if (sensorChannels[4].getZExcess() < lowBandMax) zHits4++;
                }
                if (sensorChannels[4].getXExcess() > lowBandMin) {
                    if (sensorChannels[4].getXExcess() < lowBandMax) xHits4++;
                }
                activeBins = quietPair + zHits1 + xHits1 + zHits2 + xHits2 + zHits0 + xHits0 + zHits3 + xHits3 + zHits4 + xHits4;

                result[0] = activeBins >= minFullCount;
            }
        }
        return (result);
    }

    private void applyFactors() {
        for (int i = 0; i < sensorChannels.length; i++) {
            sensorChannels[i].setScales(deviceState.rightFactors[i], deviceState.leftFactors[i]);
        }
    }

    private float computeAzimuth(float[] geomagnetic, float[] gravity, boolean headsUp)
    {
        float azimuthRad;
        float[] rotationMatrix = new float[9];
        float pitch;

        pitch = Math.abs(gravity[2]);
        // Runs before the remap, so it sees the unremapped z.
        updateAxisAlignment(gravity[2]);

        // The field or the argument can select heads-up. Then both input arrays are remapped in
        // place (x negated, y takes z, z takes the old y), and the roll angle is returned instead
        // of azimuth.
        if (this.headsUp || headsUp) {
            int [][] axisSwap = {
                {3, 1, 0},
                {0, 0, 1},
                {1, 2, 0},
                {2, 3, 0}
            };
            remapAxes(gravity, geomagnetic, axisSwap);

            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                SensorManager.getOrientation(rotationMatrix, angles);
                azimuthRad = angles[2];
            } else azimuthRad = 0.0f;
        }
        else if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, angles);
            azimuthRad = angles[0];
        }
        else azimuthRad = 0.0f;

        return azimuthRad;
    }

    private void updateOrientation() {
        int axis = dominantAxis(phoneGravity);
        float[] rotationMatrix = new float[9];
        boolean positive;

        // An exact zero counts as not positive.
        if (phoneGravity[axis] > 0.0f)
            positive = true;
        else
            positive = false;

        // Clones keep the pre-remap vectors. The handleMode methods below remap phoneGravity and
        // phoneField in place.
        fieldSnapshot = phoneField.clone();
        gravitySnapshot = phoneGravity.clone();

        // On failure currentAngles keeps its previous values and case 0 classifies with those.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravitySnapshot, fieldSnapshot)) {
            SensorManager.getOrientation(rotationMatrix, currentAngles);
        }

        switch (attempts) {
            case 0:
                // Pitch beyond plus or minus 0.5236 rad (30 degrees) is lateral. Between the two,
                // the roll index picks the posture.
                if (currentAngles[1] > 0.5236f) posture = Posture.LATERAL_LEFT;
                else if (currentAngles[1] > -0.5236f) {
                    int tmpRoll;

                    if (dualSensor) {
                        tmpRoll = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                        tmpRoll = patient.PlusCheckSaveCPUrolls(tmpRoll, currentAngles[2]);
                    } else {
                        if (patient.hasSeatedCPUrollForCase) {
                            tmpRoll = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                        } else {
                            tmpRoll = closestIndex(currentAngles[2], patient.cpuRollsRawSav);
                            // Index values above 2 are replaced with 3 after the roll is saved.
                            if (tmpRoll > 2) {
                                patient.UpdateSeatedCPUrollsForCase(currentAngles[2]);

                                tmpRoll = 3;
                            }
                        }
                    }
                    posture = cStandardizedPatient.GetCorrespondingRollBodyPos(tmpRoll);


                } else posture = Posture.LATERAL_RIGHT;


                break;
            case 1:
                handleModeOne(axis, positive);

                break;
            case 2:
                handleModeTwo(axis, positive);

                break;
            case 3:
                handleModeThree(axis, positive);

                break;
            case 4:

                updateSideFromOrientation();
                break;

            // Other attempt values leave posture unchanged.
            default:
                break;
        }
    }

    // Each row of maps: target index, source index, 1 to negate. Index 3 stands for a temporary slot:
    // as target it saves the source value, as source it writes the saved value back.
    private void remapAxes(float[] a, float[] b, int[][] maps) {
        float negA=0, negB=0;

        for (int i = 0; i < maps.length; i++) {
            if (maps[i][0] == 3) {
                if (maps[i][2] == 1) { //negative sign for axis
                    negA = -a[maps[i][1]];
                    negB = -b[maps[i][1]];
                } else {
                    negA = a[maps[i][1]];
                    negB = b[maps[i][1]];
                }
            } else {
                if (maps[i][1] == 3) {
                    a[maps[i][0]] = negA;
                    b[maps[i][0]] = negB;
                } else {
                    if (maps[i][2] == 1) {
                        a[maps[i][0]] = - a[maps[i][1]];
                        b[maps[i][0]] = - b[maps[i][1]];
                    } else {
                        a[maps[i][0]] = a[maps[i][1]];
                        b[maps[i][0]] = b[maps[i][1]];
                    }
                }
            }
        }
    }

    private void updateRunningStats() {
        readingCount++;
        for (int i = 0; i < sensorChannels.length; i++) {
            // Running mean: (old*(n-1)+x)/n. For example, a mean of 10 over 3 samples plus 14
            // gives (30+14)/4 = 11.
            rightLevels[i] = ((rightLevels[i] * (readingCount - 1)) + sensorChannels[i].getX()) / readingCount;
            leftLevels[i] = ((leftLevels[i] * (readingCount - 1)) + sensorChannels[i].getZ()) / readingCount;
        }
    }

    private void handleModeOne(int axis, boolean positive) {
        // this mode keeps the current posture and axes
    }

    private void buildHistograms() {
        binCounts = new int[3][21];
        // In each row the odd slots 5 to 19 are centred on bins 0, 2, ... 14: each takes the centre
        // count plus half of each neighbour, with integer halves. For example, 10 with neighbours
        // 5 and 7 gives 10+2+3=15. Slot 5 wraps to bin 15, so this layout assumes sixteen bins.
        binCounts[0][5] = bins[0].hitCounts[0] + bins[1].hitCounts[0]/2 + bins[15].hitCounts[0]/2;
        for (int c = 2; c <= 14; c += 2) binCounts[0][c + 5] = sumNeighborCounts(0, c, false);
        binCounts[0][1] = binCounts[0][19] + binCounts[0][5] + binCounts[0][7];
        binCounts[0][2] = binCounts[0][7] + binCounts[0][9] + binCounts[0][11];
        binCounts[0][3] = binCounts[0][11] + binCounts[0][13] + binCounts[0][15];
        binCounts[0][4] = binCounts[0][15] + binCounts[0][17] + binCounts[0][19];
        binCounts[0][0] = sumBins(bins, 0, 0, 15);

        binCounts[1][7] = 	sumNeighborCounts(1,2,false);
        binCounts[1][11] = 	sumNeighborCounts(1,6,false);
        binCounts[1][15] = 	sumNeighborCounts(1,10,false);
        binCounts[1][19] = 	sumNeighborCounts(1,14,false);

        binCounts[1][5] = 	bins[0].hitCounts[1] + bins[1].hitCounts[1]/2 + bins[15].hitCounts[1]/2;
        binCounts[1][9] = 	sumNeighborCounts(1,4,false);
        binCounts[1][13] =  sumNeighborCounts(1,8,false);
        binCounts[1][17] =  sumNeighborCounts(1,12,false);
        // Slots 1 to 4 add three overlapping odd slots, so the odd slots must be filled first.
        // Slot 1 spans 19, 5 and 7 around bin 0.
        binCounts[1][1] = binCounts[1][19] + binCounts[1][5] + binCounts[1][7];
        binCounts[1][2] = binCounts[1][7] + binCounts[1][9] + binCounts[1][11];
        binCounts[1][3] = binCounts[1][11] + binCounts[1][13] + binCounts[1][15];
        binCounts[1][4] = binCounts[1][15] + binCounts[1][17] + binCounts[1][19];
        binCounts[1][0] = sumBins(bins, 1, 0, 15);

        binCounts[2][7] =  sumNeighborCounts(2,2,true);
        binCounts[2][11] = sumNeighborCounts(2,6,true);
        binCounts[2][15] = sumNeighborCounts(2,10,true);
        binCounts[2][19] = sumNeighborCounts(2,14,true);
        binCounts[2][9] =  sumNeighborCounts(2,4,true);
        binCounts[2][13] = sumNeighborCounts(2,8,true);
        binCounts[2][17] = sumNeighborCounts(2,12,true);

        binCounts[2][5] = (sumPositiveBins(bins, 2, 0, 0) + sumPositiveBins(bins, 2, 1, 1)/2 +
                sumPositiveBins(bins, 2, 15, 15)/2);
        binCounts[2][1] = binCounts[2][19] + binCounts[2][5] + binCounts[2][7];
        binCounts[2][2] = binCounts[2][7] + binCounts[2][9] + binCounts[2][11];
        binCounts[2][3] = binCounts[2][11] + binCounts[2][13] + binCounts[2][15];
        binCounts[2][4] = binCounts[2][15] + binCounts[2][17] + binCounts[2][19];
        binCounts[2][0] = sumPositiveBins(bins, 2, 0, 15);
    }

    private void handleModeThree(int axis, boolean positive) {
        if (axis == 1 && positive) {
            posture = Posture.SEATED;
            // Seated: y becomes -z and z the old y. The same axis in handleModeTwo maps
            // differently, and its lateral sides are the reverse of these.
            remapAxes(phoneGravity, phoneField, new int[][]{{3, 1, 0}, {1, 2, 1}, {2, 3, 0}});
        } else if (axis == 2 && !positive) {
            posture = Posture.SUPINE;
            remapAxes(phoneGravity, phoneField, new int[][]{{0, 0, 1}, {2, 2, 1}});
        } else if (axis == 0) {
            if (positive) {
                posture = Posture.LATERAL_LEFT;
                remapAxes(phoneGravity, phoneField, new int[][]{{3, 0, 0}, {0, 2, 1}, {2, 3, 0}});
            } else {
                posture = Posture.LATERAL_RIGHT;
                remapAxes(phoneGravity, phoneField, new int[][]{{3, 0, 1}, {0, 2, 0}, {2, 3, 0}});
            }
        } else {
            posture = Posture.ANY;
        }
    }

    private void assignBinAngles(float direction) {
        int h;
        int prev;
        int prev2;

        // pick the bin that faces the given angle as the starting point
        if (paused) {
            // One bin covers pi/8 (0.3927), two per channel. With direction 0, the start is
            // round(11.5)=12 when paused and round(3.5)=4 otherwise. For direction within plus or
            // minus pi the start falls in 3.5..19.5 or -4.5..11.5, so one wrap direction is enough
            // in each branch.
            h = Math.round(11.5f - direction / 0.3927f);
            if (h >= bins.length) h -= bins.length;
        } else {
            h = Math.round(3.5f - direction / 0.3927f);
            if (h < 0) h += bins.length;
        }
        prev = -2;
        prev2 = -3;

        for (int k = 0; k < bins.length; k++) {
            // h walks the sensor layout: h/2 is the channel and h%2 the side. bins[k] is filled
            // from the start bin onward, so bins is rotated relative to channels.
            int channel = h / 2;
            int side = h % 2;
            float relative = normalizeAngle(sensorChannels[channel].getMagnitude() - direction);

            if (side == 0) {
                bins[k].hitCounts[0] = sensorChannels[channel].getXExcess();
                // The two sides of a channel sit at plus and minus pi/16 (0.19635) from the
                // channel angle.
                bins[k].bearing = normalizeAngle(relative + 0.19635f);
            } else if (side == 1) {
                bins[k].hitCounts[0] = sensorChannels[channel].getZExcess();
                bins[k].bearing = normalizeAngle(relative - 0.19635f);
            }
            bins[k].reset();

            // the previous bin's angle is weighted by its two neighbours
            prev++;
            if (++prev2 >= 0) {
                // The offset goes from -pi/16 to +pi/16 with the share of the k-2 neighbour. Equal
                // neighbour counts give no offset. This loop sets the angle only for bins 1 to
                // length-2.
                bins[prev].angle = bins[prev].bearing + bins[prev2].hitCounts[0] * 0.3927f / (bins[prev2].hitCounts[0] + bins[k].hitCounts[0]) - 0.19635f;
            }
            h++;
            if (h == bins.length) h = 0;
        }

        // The first and last bins are skipped by the loop and get their angles here, with wrapped
        // neighbours.
        bins[0].angle = bins[0].bearing + bins[bins.length - 1].hitCounts[0] * 0.3927f / (bins[bins.length - 1].hitCounts[0] + bins[1].hitCounts[0]) - 0.19635f;
        bins[bins.length - 1].angle = bins[bins.length - 1].bearing + bins[bins.length - 2].hitCounts[0] * 0.3927f / (bins[bins.length - 2].hitCounts[0] + bins[0].hitCounts[0]) - 0.19635f;
    }

    /**
     * Takes center-1 to center+1 without wrapping, so center must lie between 1 and bins.length-2.
     * Bin 0 is summed by hand in buildHistograms. With skipZero, counts of zero or below are left
     * out.
     */
    private int sumNeighborCounts(int channel, int center, boolean skipZero) {
        int total = 0;
        for (int i = center - 1; i <= center + 1; i++) {
            if (!skipZero || bins[i].hitCounts[channel] > 0) {
                total += i == center ? bins[i].hitCounts[channel] : bins[i].hitCounts[channel] / 2;
            }
        }
        return total;
    }

    private void handleModeTwo(int axis, boolean positive) {
        if (axis == 1 && positive) {
            posture = Posture.SEATED;
            // Seated here: x negated, y takes z, z takes the old y. Supine needs positive z here
            // but negative z in handleModeThree, and gets no remap.
            remapAxes(phoneGravity, phoneField, new int[][]{{0, 0, 1}, {3, 1, 0}, {1, 2, 0}, {2, 3, 0}});
        } else if (axis == 2 && positive) {
            posture = Posture.SUPINE;
        } else if (axis == 0) {
            if (positive) {
                posture = Posture.LATERAL_RIGHT;
                remapAxes(phoneGravity, phoneField, new int[][]{{3, 0, 0}, {0, 2, 1}, {2, 3, 0}});
            } else {
                posture = Posture.LATERAL_LEFT;
                remapAxes(phoneGravity, phoneField, new int[][]{{3, 0, 1}, {0, 2, 0}, {2, 3, 0}});
            }
        } else {
            posture = Posture.ANY;
        }
    }

    private void computeBinStats(boolean allocate) {
        if (allocate) binCountsCopy = new int[3][bins.length + 5];
        peakNearPi = 0;
        peakNearZero = 0;
        peakNegativeSide = 0;
        peakPositiveSide = 0;
        peakOverall = 0;

        for (int i = 0; i < bins.length; i++) {
            int total = 0;

            // moving sum over the five neighbouring bins, wrapping around
            for (int n = -2; n < 3; n++) {
                int indexMinus = n + i;

                if (indexMinus < 0) indexMinus += bins.length;
                else if (indexMinus >= bins.length) {
                    indexMinus -= bins.length;
                }
                total += bins[indexMinus].hitCounts[0];
            }

            bins[i].setDistance(total / 5.0f);

            float presumedAzimuth = Math.abs(bins[i].bearing);

            // Channel 1 maxima by direction: within pi/4 of zero, beyond 3pi/4, negative side,
            // positive side, and peakOverall over all. They start at 0, so counts of zero or below
            // never register.
            if (presumedAzimuth < 0.7854f) {
                if (bins[i].hitCounts[1] > peakNearZero)
                    peakNearZero = bins[i].hitCounts[1];
            } else if (presumedAzimuth > 2.3561902f) {
                if (bins[i].hitCounts[1] > peakNearPi) peakNearPi = bins[i].hitCounts[1];
            } else if (bins[i].bearing < 0.0f) {
                if (bins[i].hitCounts[1] > peakNegativeSide) peakNegativeSide = bins[i].hitCounts[1];
            } else if (bins[i].hitCounts[1] > peakPositiveSide) peakPositiveSide = bins[i].hitCounts[1];

            if (bins[i].hitCounts[1] > peakOverall) peakOverall = bins[i].hitCounts[1];

            if (allocate) {
                // The copy is shifted by 5 slots and written only when allocate is set.
                binCountsCopy[0][i + 5] = bins[i].hitCounts[0];
                binCountsCopy[1][i + 5] = bins[i].hitCounts[1];
                binCountsCopy[2][i + 5] = bins[i].hitCounts[2];
            }
        }
    }

    private int [] findMaxBin(int channel, int first, int last){
        // Returns {index, value}. Ties keep the first bin. Values of -1000 or lower leave index 0.
        int[] maximum = new int[] {0, -1000};

        int startingPos, endingPos;
        int length;

        startingPos = first;
        endingPos = last;
        // The range is inclusive and circular. For 16 bins, 14..1 has length 16-14+1+1=4: bins 14,
        // 15, 0 and 1.
        if (endingPos >= startingPos) length = last - first + 1;
        else length = bins.length - first + last + 1;

        for (int i = 0; i < length; i++) {
            if (bins[startingPos].hitCounts[channel] > maximum[1]) {
                maximum[1] = bins[startingPos].hitCounts[channel];
                maximum[0] = startingPos;
            }
            if (++startingPos >= bins.length) startingPos = 0;
        }
        return maximum;
    }

    private void updateSideFromOrientation() {
        if (phoneGravity == null || phoneField == null) {
            return;
        }
        float[] rotationMatrix = new float[9];
        // busy is true only while this method runs. An early return on null arrays never sets it.
        busy = true;

        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, phoneGravity, phoneField)) {
            SensorManager.getOrientation(rotationMatrix, currentAngles);

            // Roll beyond 1.05 rad is lateral, and beyond 2.09 rad is treated as turned over.
            // flipSide stays set until roll returns within plus or minus 1.05. Until then the
            // lateral sides are reported swapped.
            if (currentAngles[2] > 1.05f) {
                if (currentAngles[2] > 2.0915902f) {
                    flipSide = true;
                    posture = Posture.ANY;
                } else {
                    if (flipSide) {
                        posture = Posture.LATERAL_LEFT;
                    } else posture = Posture.LATERAL_RIGHT;
                }
            } else if (currentAngles[2] < -1.05f) {
                if (currentAngles[2] < -2.0915902f) {
                    flipSide = true;
                    posture = Posture.ANY;
                } else {
                    if (flipSide) posture = Posture.LATERAL_RIGHT;
                    else posture = Posture.LATERAL_LEFT;
                }
            } else {
                flipSide = false;
                posture = Posture.ANY;
            }


            // When no side is found and pitch is below -pi/4, y and z of both arrays are swapped
            // in place (x also negated when flipped) and angles recomputed. The caller's
            // phoneGravity and phoneField are changed.
            if ((posture == Posture.ANY) && (currentAngles[1] < -0.7853975f)) {
                float tmp1, tmp2;

                if (flipSide) {
                    tmp1 = phoneField[2];
                    tmp2 = phoneGravity[2];
                    phoneField[0] = -phoneField[0];
                    phoneGravity[0] = -phoneGravity[0];
                } else {
                    tmp1 = -phoneField[2];
                    tmp2 = -phoneGravity[2];
                }
                phoneField[2] = phoneField[1];
                phoneField[1] = tmp1;
                phoneGravity[2] = phoneGravity[1];
                phoneGravity[1] = tmp2;
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, phoneGravity, phoneField)) {
                    SensorManager.getOrientation(rotationMatrix, currentAngles);
                }
            }
        }
        busy = false;
    }

    private PolarPoint locatePeak(boolean requireStrong) {

        matchCandidates(requireStrong);

        int best;

        if (matchedPairs.size() > 0) {
            if (matchedPairs.size() > 1) {

                smoothPeaks(bins, 1);

                // With several pairs only those with scores[1] >= 1 compete, and the largest
                // channel-1 count wins. If none qualifies the result is null. A single pair is
                // used without this check.
                best = -1;
                int strongest = 0;
                for (Tracker t : matchedPairs) {
                    if (t.scores[1] >= 1) {
                        if (t.hitCounts[1] > strongest) {
                            best = matchedPairs.indexOf(t);
                            strongest = t.hitCounts[1];
                        }
                    }
                }
            } else best = 0;

            if (best > -1) {
                if (!requireStrong) {
                    // peakNearPi comes from the last computeBinStats run, so that must run first.
                    if ((matchedPairs.get(best).hitCounts[1] > 70) && (peakNearPi > 150)) {
                        return null;
                    }
                }

                float[] xy = toCartesianAtIndex(matchedPairs.get(best).hitCounts[1], matchedPairs.get(best).midAngle);
                if (requireStrong) {
                    // The strong check drops peaks more than 6 off in x only when they also lie
                    // more than pi/8 from the centre.
                    if (Math.abs(xy[0]) > 6.0) {
                        if (Math.abs(matchedPairs.get(best).midAngle) > 0.3927f)
                            return null;
                    }
                }
                // Output is scaled by the patient factors, with y shifted by 1.905 before scaling.
                return new PolarPoint(Math.round(xy[0] * patient.vtxUfctXSav),
                        Math.round((xy[1] + 1.905f) * patient.vtxUfctYSav));
            }
        }
        return null;
    }

    private int [] findMinBin(int channel, int first, int last){
        // Returns {index, value}. Ties keep the first bin. Values of 10000 or higher leave index 0
        // and value 10000.
        int[] minimum = new int[] {0, 10000};
        int startingPos, endingPos;
        int length;

        startingPos = first;
        endingPos = last;
        if (endingPos >= startingPos) length = last - first + 1;
        else {
            length = bins.length - first + last + 1;
        }
        for (int i = 0; i < length; i++){
            if (bins[startingPos].hitCounts[channel] < minimum[1]) {
                minimum[1] = bins[startingPos].hitCounts[channel];
                minimum[0] = startingPos;
            }
            if (++startingPos >= bins.length) startingPos = 0;
        }
        return minimum;
    }

    private static int stepCount = 4;
    float[] accelVector;
    float[] fieldSamples;
    private boolean recording;
    float[] calib_accel_data;
    private boolean calibDone;
    boolean fitted;
    float forwardTilt;
    private int frames;
    private int mainIndex;
    private int frameIndex;
    private String status;
    private boolean auscContactPoint;
    private PolarPoint angleRange;
    float[] calibAngles;
    float[] orientationData;
    public ArrayList<Tracker> candidates;
    private ArrayList<Integer> hit_trace;
    ArrayList<ArcSector> sides;
    MovingAverage[] headAngles;
    boolean printStatus;
    String tracked_sound;
    private int call;
    private boolean is_calibrating;
    private boolean needs_calib;
    private boolean allPeaks;

    /**
     * Runs once per frame. It derives heading, forwardTilt and elevation for the current posture,
     * collects the zones containing (forwardTilt, elevation), and runs each zone's slot test in
     * list order. The first zone that hits sets posture, zone and angleRange.
     */
    private void advanceTests() {
        boolean result;
        float azimuth = updatePosture();
        // Cleared before the switch so that a posture with no branch reaches the final block with
        // no hits and changes nothing.
        this.completedSteps.clear();
        Iterator<TouchZone> it;
        switch (this.posture) {
            case SEATED:
            case SEATED_FWD:
            case SEATED_RECLINED:
                this.heading = azimuth;
                this.forwardTilt = this.angles[1];
                this.elevation = adjustedAzimuth();
                // processFrame runs with the new heading before any slot test reads sectors,
                // binCounts or head angles for this frame.
                processFrame(this.heading);
                this.activeTests.clear();
                // altPointsByPosture is indexed by posture ordinal, so SEATED_RECLINED is tested
                // against the SEATED zone list while SEATED_FWD uses its own.
                Posture refPosture = this.posture == Posture.SEATED_RECLINED ? Posture.SEATED : this.posture;
                for (TouchZone zone : this.altPointsByPosture[refPosture.ordinal()]) {
                    if (zone.contains(this.forwardTilt, this.elevation)) {
                        this.activeTests.add(zone);
                    }
                }
                it = this.activeTests.iterator();
                while (it.hasNext()) {
                    TouchZone candidate = it.next();
                    // Zones are reused across frames, so hit is reset before each test. Any case
                    // that breaks early leaves the zone as a miss.
                    candidate.hit = false;
                    switch (candidate.slot) {
                        case 0:
                            if (this.segments.size() <= 0) break;
                            // A peakNearPi of 180 or more makes this slot a miss without a search.
                            if (this.peakNearPi > 179) break;
                            PolarPoint point = findTargetPoint(false);
                            if (point == null) break;
                            // This overwrites polar on the zone object held in altPointsByPosture, so
                            // the point persists into later frames and later isPositive/isNegative
                            // tests on this zone read it.
                            candidate.polar = point;
                            candidate.hit = true;
                            break;
                        case 2:
                            if (this.segments.size() <= 0) break;
                            if (candidate.polar.isPositive()) {
                                // Angle ranges are radians, passed upper bound first. The positive
                                // side mirrors the negative side by negating and swapping the
                                // bounds, e.g. 140°..40° here and -40°..-140° below.
                                if (findMatchingZone(2.4435F, 0.6981F))
                                    candidate.hit = findCandidateWithin(-0.7854F, -1.6580999F, 6) &&
                                            !findNearbyCandidate(3.14159F, 1.5708F);
                            } else {
                                if (findMatchingZone(-0.6981F, -2.4435F))
                                    candidate.hit = findCandidateWithin(1.6580999F, 0.7854F, 6) &&
                                            !findNearbyCandidate(-1.5708F, -3.14159F);
                            }
                            break;
                        case 3:
                            if (this.segments.size() <= 0) break;
                            result = false;
                            // Hit only when the zone's side is opposite to the sign of
                            // getBinDelta. A getBinDelta of 0 never hits.
                            if (peakNearPi < 180 && this.patient.genderSav != cStandardizedPatient.GENDER_MNK) {
                                if (this.binCounts[2][3] > this.binCounts[2][1]) {
                                    if (candidate.polar.isNegative() && getBinDelta() > 0 || candidate.polar.isPositive() && getBinDelta() < 0) {
                                        result = true;
                                    }
                                }
                            } else {
                                // In this branch the side test also requires binCounts[2][5] below
                                // 11.
                                if (this.binCounts[2][5] < 11 && (candidate.polar.isNegative() && getBinDelta() > 0 || candidate.polar.isPositive() && getBinDelta() < 0)) {
                                    result = true;
                                }
                            }
                            candidate.hit = result;
                            break;
                        case 4:
                            if (this.segments.size() <= 0) break;
                            // Skipped as a miss when both head angles are within 25 and genderSav
                            // is not 2.
                            if (peakNearPi <= 25 && peakNearZero <= 25 && this.patient.genderSav != cStandardizedPatient.GENDER_MNK) {
                                break;
                            }
                            result = false;
                            if (candidate.polar.isNegative()) {
                                // && binds tighter than ||: the first range matches on its own,
                                // the second only while forwardTilt > 0. Both nearby checks must
                                // then succeed for a hit.
                                if (this.segments.get(0).containsAngle(0.7854F, -0.0873F) ||
                                        this.segments.get(0).containsAngle(-1.9634999F, -3.14159F) && (this.forwardTilt > 0)) {
                                    boolean targeted = true;
                                    if (!findNearbyCandidate(2.3562F, 1.1781F) ||
                                            !findNearbyCandidate(-0.7854F, -1.9634999F)) {
                                        targeted = false;
                                    }
                                    result = targeted;
                                }
                            } else {
                                if (this.segments.get(0).containsAngle(0.0873F, -0.7854F) ||
                                        this.segments.get(0).containsAngle(3.14159F, 1.9634999F) && (this.forwardTilt > 0)) {
                                    boolean targeted = true;
                                    if (!findNearbyCandidate(-1.1781F, -2.3562F) ||
                                            !findNearbyCandidate(1.9634999F, 0.7854F)) {
                                        targeted = false;
                                    }
                                    result = targeted;
                                }
                            }
                            candidate.hit = result;
                            break;
                        case 5:
                            if (this.segments.size() <= 0) break;
                            // Grouped as (peakNearPi > 40 and forwardTilt > 0) or
                            // peakNearZero > 25 or genderSav == 2.
                            if (peakNearPi > 40 && this.forwardTilt > 0 ||
                                    peakNearZero > 25 || this.patient.genderSav == cStandardizedPatient.GENDER_MNK) {
                                // Integer percentage with the divisor checked above zero. For
                                // example, 9 against 11 gives 900/11 = 81, which hits; 8 against
                                // 10 gives exactly 80, which does not.
                                if (this.binCounts[1][11] > 0 &&
                                        candidate.polar.isPositive() &&
                                        this.binCounts[1][19] * 100 / this.binCounts[1][11] > 80)
                                    candidate.hit = true;
                                else if (this.binCounts[1][15] > 0 &&
                                        candidate.polar.isNegative() &&
                                        this.binCounts[1][7] * 100 / this.binCounts[1][15] > 80)
                                    candidate.hit = true;
                                else
                                    candidate.hit = false;
                                break;
                            }
                            candidate.hit = false;
                            break;
                        // Slots 9, 13, 18 and 21 hit whenever the zone contains the current point.
                        case 9:
                            candidate.hit = true;
                            break;
                        case 11:
                            if (this.segments.size() > 0) {
                                // Positive-side zones hit on classification 2 and negative-side
                                // zones on 1. With no sectors, hit stays false.
                                if (candidate.polar.isPositive() && classifyOrientation() == 2 ||
                                        candidate.polar.isNegative() && classifyOrientation() == 1)
                                    candidate.hit = true;
                                else
                                    candidate.hit = false;
                            }
                            break;
                        case 12:
                            if (this.segments.size() > 0) {
                                if (candidate.polar.isPositive() && classifyOrientation() == 2 ||
                                        candidate.polar.isNegative() && classifyOrientation() == 1)
                                    candidate.hit = true;
                                else
                                    candidate.hit = false;
                            }
                            break;
                        case 13:
                            candidate.hit = true;
                            break;
                        case 16:
                            // The strongest sector must exceed strength 60, or the zone stays a
                            // miss.
                            if (this.segments.size() <= 0 || this.segments.get(0).strength <= 60) break;
                            if (candidate.polar.isNegative()) {
                                // Beyond the sector range, there must be no candidate above 40 on
                                // the opposite half. Then either a clear downward tilt (below
                                // -0.6) or a candidate below 6 on the near quarter is required.
                                if (this.segments.get(0).containsAngle(-0.6981F, -1.5708F))
                                    candidate.hit = !hasCandidateAbove(1, 40, 3.14159F, 1.5708F) &&
                                            (forwardTilt < -0.6F || hasCandidateBelow(0, 6, 0.7854F, 0.0F));
                            } else {
                                if (this.segments.get(0).containsAngle(1.5708F, 0.6981F))
                                    candidate.hit = !hasCandidateAbove(1, 40, -1.5708F, -3.14159F) &&
                                            (forwardTilt < -0.6F || hasCandidateBelow(0, 6, 0.0F, -0.7854F));
                            }
                            break;
                        case 17:
                            if (this.segments.size() > 0) {
                                if (candidate.polar.isNegative()) {
                                    // Both sector windows must match and both candidate windows
                                    // must be within 25; otherwise the zone is a miss.
                                    if (findMatchingZone(3.14159F, 1.9634999F)) {
                                        int firstStrength = this.segments.get(mainIndex).strength;
                                        if (findMatchingZone(-0.3927F, -1.4835F)) {
                                            int secondStrength = this.segments.get(mainIndex).strength;
                                            if (findCandidateWithin(-1.6580999F, -2.3561902F, 25) &&
                                                    findCandidateWithin(1.0472F, 0.5236F, 25))
                                                candidate.hit = true;
                                            else
                                                candidate.hit = false;
                                            break;
                                        }
                                    }
                                    candidate.hit = false;
                                } else {
                                    if (findMatchingZone(-1.9634999F, -3.14159F)) {
                                        int firstStrength = this.segments.get(mainIndex).strength;
                                        if (findMatchingZone(1.4835F, 0.3927F)) {
                                            int secondStrength = this.segments.get(mainIndex).strength;
                                            if (findCandidateWithin(2.3561902F, 1.6580999F, 25) &&
                                                    findCandidateWithin(-0.5236F, -1.0472F, 25))
                                                candidate.hit = true;
                                            else
                                                candidate.hit = false;
                                            break;
                                        }
                                    }
                                    candidate.hit = false;
                                }
                            }
                            break;
                        case 18:
                            candidate.hit = true;
                            break;
                        case 21:
                            candidate.hit = true;
                            break;
                        case 22:
                            if (this.segments.size() <= 0) break;
                            // Like slot 0, the peak replaces the stored polar of this zone for
                            // later frames. A null peak leaves both polar and hit unchanged.
                            PolarPoint peak = locatePeak(true);
                            if (peak == null) break;
                            candidate.polar = peak;
                            candidate.hit = true;
                            break;
                        case 23:
                            if (this.segments.size() <= 0) break;
                            // A hit on every classification except the one belonging to the
                            // opposite side.
                            if (candidate.polar.isPositive() && classifyOrientation() != 1 ||
                                    candidate.polar.isNegative() && classifyOrientation() != 2)
                                candidate.hit = true;
                            else
                                candidate.hit = false;
                            break;
                        case 200:
                            if (this.segments.size() <= 0) break;
                            if (peakNearPi < 180) {
                                for (int i = 0; i < this.segments.size(); i++)
                                    if (this.segments.get(i).getScore() > 0.0F &&
                                            this.segments.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        // A sector in the 22.5°..67.5° band is rejected when the
                                        // mirrored band has a candidate above 20, and the reverse
                                        // also holds. Sectors outside both bands always count.
                                        if (this.segments.get(i).containsAngle(1.1781F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.1781F))
                                                audibleSound = false;
                                        } else if (this.segments.get(i).containsAngle(-0.3927F, -1.1781F))
                                            if (hasCandidateAbove(0, 20, 1.1781F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            // The y offset of 1.905 is added before scaling and
                                            // each axis is rounded. For example, (0.5, -1.0) with
                                            // both factors 100 gives (50, round(90.5) = 91).
                                            float[] xy = toCartesian(this.segments.get(i).velocity, this.segments.get(i).getCenter());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(xy[0] * this.patient.vtxUfctXSav),
                                                    Math.round((xy[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            // Degrees are truncated toward zero. An angle of
                                            // 0.7854 gives "PD 45" and -0.5 gives "PD -28".
                                            candidate.name = "PD " + Integer.toString((int) (this.segments.get(i).getCenter() * 180.0F / 3.14159F));

                                            candidate.hit = true;
                                        }
                                        // only the first sector in range decides
                                        break;
                                    }
                            }
                            break;
                    }
                    // only the first matching zone is kept
                    if (candidate.hit) {
                        completedSteps.add(candidate);
                        break;
                    }
                }
                break;
            case SUPINE:
                if (!this.headsUp) {
                    // heading is the negated offset from the table's supine reference, so
                    // computeOrientation gets the unnegated value back.
                    this.heading = -normalizeAngle(this.angles[0] - examTable.DxBATsupineAzRefSav[2]);
                    computeOrientation(-this.heading, this.fieldSamples, this.accelSnapshot);
                    this.elevation = -this.calibAngles[2];
                    this.forwardTilt = -this.calibAngles[1];
                } else {
                    // The assignment inside the condition uses forwardTilt only to pick a side; it
                    // is reset to 0 below. In head-up supine, elevation is pinned to +90° or -90°
                    // and heading is rotated 90° the other way.
                    if ((this.forwardTilt =
                            -normalizeAngle(this.angles[0] - examTable.DxBATsupineAzRefSav[2])) > 0) {
                        this.elevation = 1.5708F;
                        this.heading = normalizeAngle(angles[2] + -1.5708F);
                    } else {
                        this.elevation = -1.5708F;
                        this.heading = normalizeAngle(angles[2] + 1.5708F);
                    }
                    this.forwardTilt = 0;
                }
                processFrame(this.heading);
                this.activeTests.clear();
                for (TouchZone zone : this.altPointsByPosture[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.activeTests.add(zone);
                // This clears the list a second time. It was already empty from the top of the
                // method.
                this.completedSteps.clear();
                it = this.activeTests.iterator();
                while (it.hasNext()) {
                    TouchZone candidate = it.next();
                    candidate.hit = false;
                    switch (candidate.slot) {
                        case 2:
                            // Only tested when bestZoneIndex is 2 or 4 and one of the two bins is
                            // nonzero, so the sum used as divisor is positive.
                            if (this.bestZoneIndex == 2 || this.bestZoneIndex == 4)
                                if (this.binCounts[2][2] > 0 || this.binCounts[2][4] > 0) {
                                    result = false;
                                    // Needs at least 85 percent on this side and fewer than 6 on
                                    // the other. For example, 17 and 3 give 1700/20 = 85, which
                                    // hits the positive side.
                                    if (candidate.polar.isPositive() &&
                                            (this.binCounts[2][4] * 100 / (this.binCounts[2][4] + this.binCounts[2][2])) >= 85 &&
                                            this.binCounts[2][2] < 6)
                                        result = true;
                                    else if (candidate.polar.isNegative() &&
                                            (this.binCounts[2][2] * 100 / (this.binCounts[2][2] + this.binCounts[2][4])) >= 85 &&
                                            this.binCounts[2][4] < 6)
                                        result = true;
                                    candidate.hit = result;
                                }
                            break;
                        case 3:
                            if (this.bestZoneIndex == 1 || this.bestZoneIndex == 3) {
                                boolean audibleSound = false;
                                if (this.patient.genderSav != cStandardizedPatient.GENDER_MNK || peakNearPi <= 3) {
                                    // When getBinDelta is within ±2, its sign is not used. The
                                    // comparison falls back to bins 9 and 17, and equal bins give
                                    // no hit.
                                    if (Math.abs(getBinDelta()) <= 2) {
                                        if (candidate.polar.isNegative() && this.binCounts[2][9] > this.binCounts[2][17] ||
                                                candidate.polar.isPositive() && this.binCounts[2][17] > this.binCounts[2][9])
                                            audibleSound = true;
                                    } else {
                                        if (candidate.polar.isNegative() && getBinDelta() > 0 ||
                                                candidate.polar.isPositive() && getBinDelta() < 0)
                                            audibleSound = true;
                                    }
                                }
                                candidate.hit = audibleSound;
                            }
                            break;
                        case 4:
                            // Gated on genderSav not being 2 or peakNearPi being at most 3. The
                            // same gate leaves slot 3 a miss.
                            if (this.patient.genderSav != cStandardizedPatient.GENDER_MNK || peakNearPi <= 3)
                                if (this.bestZoneIndex == 1 || this.bestZoneIndex == 3) {
                                    candidate.hit = true;
                                    break;
                                }
                            candidate.hit = false;
                            break;
                        case 5:
                            if (this.bestZoneIndex == 1 || this.bestZoneIndex == 3) {
                                candidate.hit = true;
                                break;
                            }
                            candidate.hit = false;
                            break;
                        case 9:
                            candidate.hit = true;
                            break;
                        case 14:
                            // For genderSav 2 both slots ignore side and hit only when peakNearPi
                            // exceeds 3.
                            if (this.patient.genderSav == cStandardizedPatient.GENDER_MNK) {
                                if (peakNearPi > 3) {
                                    candidate.hit = true;
                                } else {
                                    candidate.hit = false;
                                }
                            } else {
                                // Bins 15 and 7 minus bins 11 and 19. Slot 14 hits the side where
                                // this is below zero and slot 15 the other. A result of 0 hits
                                // neither.
                                int S2R_S2L = this.binCounts[2][15] + this.binCounts[2][7] -
                                        (this.binCounts[2][11] + this.binCounts[2][19]);
                                if (candidate.polar.isNegative() && S2R_S2L < 0 ||
                                        candidate.polar.isPositive() && S2R_S2L > 0) {
                                    candidate.hit = true;
                                } else {
                                    candidate.hit = false;
                                }
                            }
                            break;
                        case 15:
                            if (this.patient.genderSav == cStandardizedPatient.GENDER_MNK) {
                                if (peakNearPi > 3) {
                                    candidate.hit = true;
                                } else {
                                    candidate.hit = false;
                                }
                            } else {
                                int S2R_S2L = this.binCounts[2][15] + this.binCounts[2][7] -
                                        (this.binCounts[2][11] + this.binCounts[2][19]);
                                if (candidate.polar.isNegative() && S2R_S2L > 0 ||
                                        candidate.polar.isPositive() && S2R_S2L < 0) {
                                    candidate.hit = true;
                                } else {
                                    candidate.hit = false;
                                }
                            }
                            break;
                        case 16:
                            // Below 101 counts in binCounts[2][0] the zone stays a miss. Equal
                            // bins 2 and 4 also miss, as does x of 0.
                            if (this.binCounts[2][0] > 100) {
                                if ((candidate.polar.getX() > 0 && this.binCounts[2][2] < this.binCounts[2][4]) ||
                                        (candidate.polar.getX() < 0 && this.binCounts[2][2] > this.binCounts[2][4]))
                                    candidate.hit = true;
                                else
                                    candidate.hit = false;
                            }
                            break;
                        case 200:
                            if (this.segments.size() <= 0) break;
                            if (peakNearPi < 180) {
                                for (int i = 0; i < this.segments.size(); i++)
                                    if (this.segments.get(i).getScore() > 0.0F &&
                                            this.segments.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        // The supine bands are narrower than the seated ones:
                                        // 22.5°..60° instead of 22.5°..67.5°.
                                        if (this.segments.get(i).containsAngle(1.0472F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.0472F))
                                                audibleSound = false;
                                        } else if (this.segments.get(i).containsAngle(-0.3927F, -1.0472F))
                                            if (hasCandidateAbove(0, 20, 1.0472F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            float[] xy = toCartesian(this.segments.get(i).velocity, this.segments.get(i).getCenter());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(xy[0] * this.patient.vtxUfctXSav),
                                                    Math.round((xy[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            candidate.name = "PD " + Integer.toString((int) (this.segments.get(i).getCenter() * 180.0F / 3.14159F));

                                            candidate.hit = true;
                                        }
                                        break;
                                    }
                            }
                            break;
                    }
                    if (candidate.hit) {
                        this.completedSteps.add(candidate);
                        break;
                    }
                }
                break;
            case SUPINE_30DEG:
                // Uses the same orientation as non-head-up supine. There is no head-up handling in
                // this posture.
                this.heading = -normalizeAngle(this.angles[0] - examTable.DxBATsupineAzRefSav[2]);
                computeOrientation(-this.heading, this.fieldSamples, this.accelSnapshot);
                this.elevation = -this.calibAngles[2];
                this.forwardTilt = -this.calibAngles[1];
                processFrame(this.heading);
                this.activeTests.clear();
                this.completedSteps.clear();
                for (TouchZone zone : this.altPointsByPosture[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.activeTests.add(zone);
                it = this.activeTests.iterator();
                while (it.hasNext()) {
                    TouchZone candidate = it.next();
                    candidate.hit = false;
                    switch (candidate.slot) {
                        case 2:
                            if (this.bestZoneIndex == 2 || this.bestZoneIndex == 4)
                                if (this.binCounts[2][2] > 0 || this.binCounts[2][4] > 0) {
                                    result = false;
                                    if (candidate.polar.isPositive() &&
                                            (this.binCounts[2][4] * 100 / (this.binCounts[2][4] + this.binCounts[2][2])) >= 85 &&
                                            this.binCounts[2][2] < 6)
                                        result = true;
                                    else if (candidate.polar.isNegative() &&
                                            (this.binCounts[2][2] * 100 / (this.binCounts[2][2] + this.binCounts[2][4])) >= 85 &&
                                            this.binCounts[2][4] < 6)
                                        result = true;
                                    candidate.hit = result;
                                }
                            break;
                        case 3:
                            if (this.bestZoneIndex == 1 || this.bestZoneIndex == 3) {
                                boolean audibleSound = false;
                                // Same test as supine slot 3 with the branches reversed, but with
                                // no genderSav or peakNearPi gate.
                                if (Math.abs(getBinDelta()) > 2) {
                                    if (candidate.polar.isNegative() && getBinDelta() > 0 ||
                                            candidate.polar.isPositive() && getBinDelta() < 0)
                                        audibleSound = true;
                                } else {
                                    if (candidate.polar.isNegative() && this.binCounts[2][9] > this.binCounts[2][17] ||
                                            candidate.polar.isPositive() && this.binCounts[2][17] > this.binCounts[2][9])
                                        audibleSound = true;
                                }
                                candidate.hit = audibleSound;
                            }
                            break;
                        case 4:
                        // Slots 4 and 5 share one test. A miss leaves hit false from the reset.
                        case 5:
                            if (this.bestZoneIndex == 1 || this.bestZoneIndex == 3) {
                                candidate.hit = true;
                            }
                            break;
                        case 200:
                            if (this.segments.size() <= 0) break;
                            if (peakNearPi < 180) {
                                for (int i = 0; i < this.segments.size(); i++)
                                    if (this.segments.get(i).getScore() > 0.0F &&
                                            this.segments.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        if (this.segments.get(i).containsAngle(1.1781F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.1781F))
                                                audibleSound = false;
                                        } else if (this.segments.get(i).containsAngle(-0.3927F, -1.1781F))
                                            if (hasCandidateAbove(0, 20, 1.1781F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            float[] xy = toCartesian(this.segments.get(i).velocity, this.segments.get(i).getCenter());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(xy[0] * this.patient.vtxUfctXSav),
                                                    Math.round((xy[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            candidate.name = "PD " + Integer.toString((int) (this.segments.get(i).getCenter() * 180.0F / 3.14159F));

                                            candidate.hit = true;
                                        }
                                        break;
                                    }
                            }
                            break;
                    }
                    if (candidate.hit) {
                        this.completedSteps.add(candidate);
                        break;
                    }
                }
                break;
            case LATERAL_LEFT:
                // Lateral azimuth relative to currentAngles[0]. When fitted, heading is its negation
                // and elevation is offset by +90°.
                float lat_filter_azimuth = normalizeAngle(angles[0] - currentAngles[0]);
                if (fitted) {
                    this.heading = -lat_filter_azimuth;
                    computeOrientation(lat_filter_azimuth, this.fieldSamples, this.accelSnapshot);
                    this.elevation = this.calibAngles[2] + 1.5708F;
                    this.forwardTilt = this.calibAngles[1];
                } else {
                    if (!headsUp) {
                        azimuth = computeAzimuth(this.fieldSamples, this.accelSnapshot, true);
                        // Recomputed after computeAzimuth, so it reads angles and calibration as
                        // they stand after that call. When head-up, the azimuth from updatePosture
                        // is used instead.
                        lat_filter_azimuth = normalizeAngle(angles[0] - currentAngles[0]);
                    }
                    // Tilt is measured from the patient's stored lateral reference angle and
                    // normalized.
                    this.forwardTilt = normalizeAngle(lat_filter_azimuth - patient.angsLatXyphSav[1]);
                    this.heading = normalizeAngle(azimuth + 1.5708F);
                    this.elevation = -angles[1];
                }
                processFrame(heading);
                this.activeTests.clear();
                this.completedSteps.clear();
                for (TouchZone zone : this.altPointsByPosture[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.activeTests.add(zone);
                it = this.activeTests.iterator();
                while (it.hasNext()) {
                    TouchZone candidate = it.next();
                    candidate.hit = false;
                    switch (candidate.slot) {
                        // In the left lateral posture only slot 4 can hit; every other slot stays
                        // a miss.
                        case 4:
                            candidate.hit = true;
                            break;
                        default:
                            break;
                    }
                    if (candidate.hit) {
                        this.completedSteps.add(candidate);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // Only the first hit is applied. Posture switches to that zone's anchor, so the next call
        // takes the branch for the new posture. With no hit, posture, facing and angleRange keep
        // their previous values and frameIndex is not reset.
        if (completedSteps.size() > 0) {
            this.posture = completedSteps.get(0).anchor;
            this.facing = completedSteps.get(0).kind;
            this.angleRange = completedSteps.get(0).polar;
            this.frameIndex = 0;
        }
    }

  private ArrayList<CalibrationSample> calibrationSamples;
  private Sensor accelerometer;
  private int[] binTotals;
  private boolean hasResult;
  private boolean fieldListenerRegistered;
  float rollAngle;
  float angleOffset;
  private int currentIndex;
  private int frameCount;
  private String fileName;
  private boolean dataReady;
  public ArrayList<Tracker> trackerHistory;
  private int accuracyLevel;
  // touch zones, indexed by posture ordinal
  private ArrayList<TouchZone>[] altPointsByPosture;
  private ArrayList<TouchZone> activeTests;
  // Arc segments, strongest first
  ArrayList<ArcSector> segments;
  MotionTracker fitB;
  boolean examActive;
  double elapsedTime;
  private int sampleCount;
  boolean examStarted;
  private boolean fieldUpdated;
  private boolean dataChanged;
  String statusText;
  private boolean reportReady;
  private boolean emPointAdded;
  /**
   * Must be non-null before buildSteps runs, since every step title and text is read from its
   * string resources.
   */
  private Context context;

  private PolarPoint findTargetPoint(boolean strict) {
    // Only the first segment is examined, so k is 0 whenever match is true.
    if (segments.size() > 0) {
      ArcSector first = segments.get(0);
      if (first.velocity < 70f) {
        float c = Math.abs(first.getCenter());
        int k;
        boolean match;
        // A centre within π/8 (0.3927) of zero is taken directly. Between π/8 and 3π/8 it needs a
        // candidate in the rear band of the same sign, 2π/3 to π. Past 3π/8 no point is returned.
        if (c <= 1.5708f) {
          if (c < 0.3927f) {
            match = true;
            k = 0;
          } else if (c < 1.1781f) {
            match = (first.getCenter() > 0f && findNearbyCandidate(3.14159f, 2.0944f)) ||
                (first.getCenter() < 0f && findNearbyCandidate(-2.0944f, -3.14159f));
            k = 0;
          } else {
            // the candidate lookups still run, but the sector is not taken
            if (!(first.getCenter() > 0f && findNearbyCandidate(3.14159f, 2.0944f)) && first.getCenter() < 0f) {
              findNearbyCandidate(-2.0944f, -3.14159f);
            }
            match = false;
            k = -1;
          }
        } else {
          match = false;
          k = -1;
        }
        if (match) {
          // In non-strict mode a weak sector (strength below 35) is dropped when it covers the
          // band on the same side as the elevation sign. An elevation of exactly 0 never drops it.
          if (!strict && segments.get(k).strength < 35) {
            if (elevation < 0f) {
              if (segments.get(k).containsAngle(1.5708f, 0.3927f)) {
                return null;
              }
            } else if (elevation > 0f && segments.get(k).containsAngle(-0.3927f, -1.5708f)) {
              return null;
            }
          }
          float[] xy = toCartesian(segments.get(k).velocity, segments.get(k).getCenter());
          // The 1.905 offset is added before scaling, so the vertical shift grows with
          // vtxUfctYSav.
          return new PolarPoint(Math.round(xy[0] * patient.vtxUfctXSav), Math.round((xy[1] + 1.905f) * patient.vtxUfctYSav));
        }
      }
    }
    return null;
  }

  /**
   * Returns element 1 of the findMinBin result.
   */
  private int getMinBinCount(int a, int i, int j) {
    return findMinBin(a, i, j)[1];
  }

  private void applyPosture() {
    float az = updatePosture();
    completedSteps.clear();
    int p;
    switch (posture) {
      case SEATED:
      case SEATED_FWD:
      case SEATED_RECLINED:
        heading = az;
        forwardTilt = angles[1];
        elevation = adjustedAzimuth();
        // The forward-lean variant shifts tilt by 15° (0.2618); SUPINE_30DEG below shifts it by
        // 30°.
        if (posture == Posture.SEATED_FWD) forwardTilt = normalizeAngle(forwardTilt - 0.2618f);
        // All seated variants share the SEATED zone list, and both supine variants share the
        // SUPINE list.
        p = Posture.SEATED.ordinal();
        break;
      case SUPINE:
      case SUPINE_30DEG:
        if (!headsUp) {
          heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          computeOrientation(-heading, fieldSamples, accelSnapshot);
          elevation = -calibAngles[2];
          forwardTilt = -calibAngles[1];
        } else {
          forwardTilt = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          // With heads up, within 30° (0.5236) of the supine head reference counts as flat and
          // beyond 150° (2.618) as flipped. Anything in between counts as on a side, with
          // elevation ±90° by the sign.
          if (Math.abs(forwardTilt) < 0.5236f) {
            elevation = 0f;
            heading = normalizeAngle(angles[2] + 3.14159f);
            forwardTilt = -1.5708f;
          } else if (Math.abs(forwardTilt) > 2.618f) {
            elevation = 0f;
            heading = angles[2];
            forwardTilt = 1.5708f;
          } else {
            if (forwardTilt > 0f) {
              elevation = 1.5708f;
              heading = normalizeAngle(angles[2] + -1.5708f);
            } else {
              elevation = -1.5708f;
              heading = normalizeAngle(angles[2] + 1.5708f);
            }
            forwardTilt = 0f;
          }
        }
        if (posture == Posture.SUPINE_30DEG) forwardTilt = normalizeAngle(forwardTilt - 0.5236f);
        p = Posture.SUPINE.ordinal();
        break;
      case LATERAL_LEFT: {
        float tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
        if (fitted) {
          heading = -tiltAngle;
          computeOrientation(-heading, fieldSamples, accelSnapshot);
          elevation = calibAngles[2] + 1.5708f;
          forwardTilt = calibAngles[1];
        } else {
          if (!headsUp) {
            az = computeAzimuth(fieldSamples, accelSnapshot, true);
            tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
          }
          float roll = normalizeAngle(tiltAngle - patient.angsLatXyphSav[1]);
          heading = normalizeAngle(az + 1.5708f);
          elevation = -angles[1];
          forwardTilt = roll;
        }
        processFrame(heading);
        activeTests.clear();
        completedSteps.clear();
        p = posture.ordinal();
        break;
      }
      default:
        p = 0;
        break;
    }
    // Both fits take the final angles before any zone matching.
    fitA.updateFromAccel(elevation, forwardTilt, heading);
    fitB.updateFromAccel(elevation, forwardTilt, heading);
    if (patient.hasEMinside) {
      addEmPoint(completedSteps);
    } else {
      processFrame(heading);
      activeTests.clear();
      for (TouchZone t : altPointsByPosture[p]) {
        if (t.contains(forwardTilt, elevation)) activeTests.add(t);
      }
      collectPassingFrames(activeTests, completedSteps);
    }
    // The first completed step sets facing and angleRange, and frameCount restarts only when
    // something completed.
    if (completedSteps.size() > 0) {
      facing = completedSteps.get(0).kind;
      angleRange = completedSteps.get(0).polar;
      frameCount = 0;
    }
  }

  /**
   * Ties go to the later axis. Equal |x| and |y| fall through to the y/z test, and a tie with z
   * returns 2.
   */
  private int dominantAxis(float[] a) {
    if (Math.abs(a[0]) > Math.abs(a[1])) {
      if (Math.abs(a[0]) > Math.abs(a[2])) {
        return 0;
      } else {
        return 2;
      }
    } else {
      if (Math.abs(a[1]) > Math.abs(a[2])) {
        return 1;
      } else {
        return 2;
      }
    }
  }

  /**
   * Sums over i..j inclusive with no wrap, so a j below i gives 0.
   */
  private int sumBins(Tracker[] t, int a, int i, int j) {
    int k = 0;
    for (int p = i; p <= j; p++) {
      k += t[p].hitCounts[a];
    }
    return k;
  }

  private void applyPostureAlternate() {
    float az = updatePosture();
    completedSteps.clear();
    int p;
    switch (posture) {
      case SEATED:
      case SEATED_FWD:
      case SEATED_RECLINED:
        heading = az;
        forwardTilt = angles[1];
        elevation = adjustedAzimuth();
        if (posture == Posture.SEATED_FWD) {
          // Here the 15° lean correction depends on elevation. It is subtracted below 60°, added
          // above 120°, and left out in between.
          if (Math.abs(elevation) < 1.0472f) {
            forwardTilt = normalizeAngle(forwardTilt - 0.2618f);
          } else if (Math.abs(elevation) > 2.0944f) {
            forwardTilt = normalizeAngle(forwardTilt + 0.2618f);
          }
        }
        p = Posture.SEATED.ordinal();
        break;
      case SUPINE:
      case SUPINE_30DEG:
        if (!headsUp) {
          heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          computeOrientation(-heading, fieldSamples, accelSnapshot);
          elevation = -calibAngles[2];
          forwardTilt = -calibAngles[1];
          if (posture == Posture.SUPINE_30DEG) forwardTilt = normalizeAngle(forwardTilt - 0.5236f);
          // Unlike applyPosture, each supine variant uses its own zone list.
          p = posture.ordinal();
        } else {
          forwardTilt = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          if (Math.abs(forwardTilt) < 0.5236f) {
            elevation = 0f;
            heading = normalizeAngle(angles[2] + 3.14159f);
            forwardTilt = -1.5708f;
          } else if (Math.abs(forwardTilt) > 2.618f) {
            elevation = 0f;
            heading = angles[2];
            forwardTilt = 1.5708f;
          } else {
            if (forwardTilt > 0f) {
              elevation = 1.5708f;
              heading = normalizeAngle(angles[2] + -1.5708f);
            } else {
              elevation = -1.5708f;
              heading = normalizeAngle(angles[2] + 1.5708f);
            }
            forwardTilt = 0f;
          }
          p = posture.ordinal();
        }
        break;
      case LATERAL_LEFT: {
        float tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
        if (fitted) {
          heading = -tiltAngle;
          computeOrientation(-heading, fieldSamples, accelSnapshot);
          elevation = calibAngles[2] + 1.5708f;
          forwardTilt = calibAngles[1];
        } else {
          if (!headsUp) {
            az = computeAzimuth(fieldSamples, accelSnapshot, true);
            tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
          }
          float roll = normalizeAngle(tiltAngle - patient.angsLatXyphSav[1]);
          heading = normalizeAngle(az + 1.5708f);
          elevation = -angles[1];
          forwardTilt = roll;
        }
        processFrame(heading);
        p = posture.ordinal();
        break;
      }
      case ANY:
        heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
        computeOrientation(-heading, fieldSamples, accelSnapshot);
        elevation = -calibAngles[2];
        forwardTilt = -calibAngles[1];
        processFrame(heading);
        activeTests.clear();
        completedSteps.clear();
        p = posture.ordinal();
        for (TouchZone t : altPointsByPosture[p]) {
          if (t.contains(forwardTilt, elevation)) {
            activeTests.add(t);
          }
        }
        for (TouchZone t : activeTests) {
          t.hit = false;
          switch (t.slot) {
            case 2:
              if ((bestZoneIndex == 2 || bestZoneIndex == 4) && (binCounts[2][2] > 0 || binCounts[2][4] > 0)) {
                // Uses an integer percentage that needs at least 85 on one side and fewer than 6
                // on the other. Example: 17 against 3 gives 1700/20 = 85, and 3 < 6, so a positive
                // zone hits. With non-negative counts the guard keeps the divisor nonzero.
                t.hit = (t.polar.isPositive() && binCounts[2][4] * 100 / (binCounts[2][4] + binCounts[2][2]) >= 85 && binCounts[2][2] < 6)
                    || (t.polar.isNegative() && binCounts[2][2] * 100 / (binCounts[2][2] + binCounts[2][4]) >= 85 && binCounts[2][4] < 6);
              }
              break;
            case 3:
              if (bestZoneIndex == 3 || bestZoneIndex == 1) {
                // A clear getBinDelta (magnitude above 2) decides by its sign. Otherwise bins 9
                // and 17 are compared, and a tie hits nothing.
                t.hit = Math.abs(getBinDelta()) > 2 ?
                    (t.polar.isNegative() && getBinDelta() > 0) || (t.polar.isPositive() && getBinDelta() < 0) :
                    (t.polar.isNegative() && binCounts[2][9] > binCounts[2][17]) || (t.polar.isPositive() && binCounts[2][17] > binCounts[2][9]);
              }
              break;
            case 4:
            case 5:
              t.hit = bestZoneIndex == 3 || bestZoneIndex == 1;
              break;
            case 200: {
              if (!segments.isEmpty() && peakNearPi < 180) {
                // s is the segment index; p keeps the posture's zone list for after the switch
                for (int s = 0; s < segments.size(); s++) {
                  if (segments.get(s).getScore() > 0f && segments.get(s).containsAngle(1.5708f, -1.5708f)) {
                    // When the sector sits in one front band and a candidate shows up in the
                    // mirrored band, the search stops with no hit.
                    if (segments.get(s).containsAngle(1.1781f, 0.3927f) ? hasCandidateAbove(0, 20, -0.3927f, -1.1781f) : segments.get(s).containsAngle(-0.3927f, -1.1781f) && hasCandidateAbove(0, 20, 1.1781f, 0.3927f))
                      break;
                    float[] xy = toCartesian(segments.get(s).velocity, segments.get(s).getCenter());
                    t.polar = new PolarPoint(Math.round(xy[0] * patient.vtxUfctXSav), Math.round((xy[1] + 1.905f) * patient.vtxUfctYSav));
                    // The name carries the sector centre in whole degrees, truncated toward zero.
                    t.name = "PD " + Integer.toString((int) (segments.get(s).getCenter() * 180.0f / 3.14159f));
                    t.hit = true;
                    break;
                  }
                }
              }
            }
            break;
          }
          if (t.hit) {
            completedSteps.add(t);
            // Only the first zone that hits is kept. It is added ahead of anything
            // collectPassingTracks adds later, so it sets facing.
            break;
          }
        }
        break;
      default:
        p = 0;
        break;
    }
    processFrame(heading);
    activeTests.clear();
    for (TouchZone t : altPointsByPosture[p]) {
      if (t.contains(forwardTilt, elevation)) activeTests.add(t);
    }
    collectPassingTracks(activeTests, completedSteps);
    if (completedSteps.size() > 0) {
      facing = completedSteps.get(0).kind;
      angleRange = completedSteps.get(0).polar;
      frameCount = 0;
    }
  }

  /**
   * Returns the first record whose name matches, or null when none does.
   */
  private CalibrationStep findRecord(ArrayList<CalibrationStep> al, String name) {
    CalibrationStep result = null;
    for (CalibrationStep b : al) {
      if (b.name.equals(name)) {
        result = b;
        break;
      }
    }
    return result;
  }

  /**
   * Sums hitCounts[a] over the circular window i..j of bins, both ends inclusive. When j is
   * not above i the window wraps: with 36 bins, i=34 and j=1 give 36-34+1+1 = 4 steps, over
   * 34, 35, 0 and 1.
   */
  private int sumWindow(int a, int i, int j, boolean positional) {
    int drop;
    if (j > i) {
      drop = j - i + 1;
    } else {
      drop = bins.length - i + j + 1;
    }
    int k = 0;
    int p = i;
    // Positional mode leaves out zero and negative counts, while the other mode adds every count.
    if (positional) {
      for (int w = 0; w < drop; w++) {
        if (bins[p].hitCounts[a] > 0) {
          k += bins[p].hitCounts[a];
        }
        p++;
        if (p >= bins.length) p = 0;
      }
    } else {
      for (int w = 0; w < drop; w++) {
        k += bins[p].hitCounts[a];
        p++;
        if (p >= bins.length) p = 0;
      }
    }
    return k;
  }

  private void computeOrientation(float zRot, float[] field, float[] gravity) {
    // rotate both vectors about z, then derive the orientation from them
    float[] R = new float[9];
    float[] field2 = new float[3];
    float[] gravity2 = new float[3];
    // field2 and gravity2 are turned in the xy plane by -zRot, the same turn rotateAxisInPlace
    // gives for -zRot. z is left as it is.
    field2[0] = field[0] * (float) Math.cos(zRot) + field[1] * (float) Math.sin(zRot); //x
    field2[1] = -field[0] * (float) Math.sin(zRot) + field[1] * (float) Math.cos(zRot); //y
    field2[2] = field[2]; //z
    gravity2[0] = gravity[0] * (float) Math.cos(zRot) + gravity[1] * (float) Math.sin(zRot); //x
    gravity2[1] = -gravity[0] * (float) Math.sin(zRot) + gravity[1] * (float) Math.cos(zRot); //y
    gravity2[2] = gravity[2]; //z
    float[] fieldCopy = field.clone();
    float[] gravityCopy = gravity.clone();
    rotateAxisInPlace(fieldCopy, 2, -zRot);
    rotateAxisInPlace(gravityCopy, 2, -zRot);
    // getRotationMatrix gets gravity, then the field. calibAngles and inclinationMatrix change
    // only when getRotationMatrix succeeds. On failure they keep the last values, and callers
    // still read calibAngles[1] and [2] as tilt and elevation.
    if (SensorManager.getRotationMatrix(R, inclinationMatrix, gravity2, field2)) {
      SensorManager.getOrientation(R, calibAngles);
    }
  }

  private BodyPart classifyPosition(float posAng) {
    int p = 0;
    // Picks the nearest of the four seated references by wrapped angle, and a tie keeps the lower
    // index.
    float M = Math.abs(normalizeAngle(posAng - examTable.DxBATseatedAzRefSav[0]));
    for (int k = 1; k < 4; k++) {
      float N = Math.abs(normalizeAngle(posAng - examTable.DxBATseatedAzRefSav[k]));
      if (N < M) {
        M = N;
        p = k;
      }
    }
    return BodyPart.fromIndex(p);
  }

  private int sumPositiveBins(Tracker[] t, int a, int i, int j) {
    int k = 0;
    for (int p = i; p <= j; p++) {
      if (t[p].hitCounts[a] > 0) {
        k += t[p].hitCounts[a];
      }
    }
    return k;
  }

  /**
   * Same mapping as toCartesian, but the radius comes from scaleForCount(binIndex).
   */
  private float[] toCartesianAtIndex(int binIndex, float azimuth) {
    float[] xy = new float[2];
    double r = scaleForCount(binIndex) + 4.505f;
    double a = 1.5708f - azimuth;
    xy[0] = (float) (Math.cos(a) * r);
    xy[1] = (float) (r * Math.sin(a));
    return xy;
  }

  /**
   * Each reference takes the current angles[0] only when applyFilter accepts its record, and
   * rejected ones keep their old values. Only the supine head reference is normalized. The table
   * is marked calibrated and written even when nothing was updated.
   */
  private void saveCalibration(ArrayList<CalibrationStep> bat, String filePath) {
    CalibrationStep b;
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_feet));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[0] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_RT));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[1] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_LF));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[2] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_head));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[3] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_head));
    if (applyFilter(b, false)) {
      examTable.DxBATsupineAzRefSav[2] = normalizeAngle(angles[0]);
    }
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_RT));
    if (applyFilter(b, true)) examTable.DxBATsupineAzRefSav[0] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_LF));
    if (applyFilter(b, true)) examTable.DxBATsupineAzRefSav[1] = angles[0];
    //calibration concluded
    examTable.CalibratedSav = true;
    examTable.ToFile(filePath);
  }

  /**
   * Azimuth runs clockwise from +y, with r = guessAngleRange(velocity) + 4.505. Azimuth 0 gives (0,
   * r) and π/2 gives (r, 0).
   */
  private float[] toCartesian(float velocity, float azimuth) {
    float[] xy = new float[2];
    double r = guessAngleRange(velocity) + 4.505f;
    double a = 1.5708f - azimuth;
    xy[0] = (float) (Math.cos(a) * r);
    xy[1] = (float) (r * Math.sin(a));
    return xy;
  }

  // rotates the components of a in the plane normal to axis dim by zRotate
  static void rotateAxisInPlace(float[] a, int dim, float zRotate) {
    // dim 2 turns x,y; dim 1 turns x,z; any other dim turns y,z. Example: (1,0,0) with dim 2 and
    // π/2 becomes about (0,1,0).
    int first, second;
    int k1, k2;
    switch (dim) {
      case 2:
        first = 0;
        second = 1;
        k1 = -1;
        k2 = 1;
        break;
      case 1:
        first = 0;
        second = 2;
        k1 = 1;
        k2 = -1;
        break;
      default:
        first = 1;
        second = 2;
        k1 = -1;
        k2 = 1;
        break;
    }
    // The old a[first] stays in its slot until the rotated value in x is stored, so the next line
    // still rotates from the unrotated pair.
    float x = (float) (a[first] * Math.cos(zRotate) + k1 * a[second] * Math.sin(zRotate));
    a[second] = (float) (k2 * a[first] * Math.sin(zRotate) + a[second] * Math.cos(zRotate));
    a[first] = x;
  }

  // same rotation with float arithmetic and the opposite sense
  static void rotateAxisInverse(float[] a, int dim, float zRotate) {
    float x = 0, y;
    // Example: (1,0,0) with dim 2 and π/2 becomes about (0,-1,0), which undoes rotateAxisInPlace
    // at the same angle.
    float u = (float) Math.cos(zRotate);
    float v = (float) Math.sin(zRotate);
    int first, second;
    int k1 = 1, k2 = -1;
    switch (dim) {
      case 2:
        first = 0;
        second = 1;
        k1 = 1;
        k2 = -1;
        break;
      case 1:
        first = 0;
        second = 2;
        k1 = -1;
        k2 = 1;
        break;
      default:
        first = 1;
        second = 2;
        k1 = 1;
        k2 = -1;
        break;
    }
    x = a[first];
    y = a[second];
    // Both new values come from the saved x and y, so the order of these two writes does not
    // matter.
    a[second] = (k2 * x * v + y * u);
    a[first] = (x * u + k1 * y * v);
  }

    static final int IC_SIZE = 35;
    private AccuracyCallback listener = null;
    private PostureCallback postureListener = null;
    ArrayList<CalibrationStep> selectedSteps; 
    ArrayList<CalibrationStep> setupSteps; 
    float scaleFactor;
    ArrayList<CalibrationStep> allSteps;

    MovingAverage[] gravityFilters;
   
    
    private int currentStep;
    private int[] pointIndices = new int[IC_SIZE];

    private ArrayList<TouchZone>[] scanPointsByPosture;
    
    private boolean accuracyKnown; 
    private ArrayList<float[]> rawSamples;
    private boolean filterInit;

    private float[] baseline;


    private void buildSetupSteps() {
        // Built only once; strings are resolved from context at that time and kept on later calls.
        if (setupSteps == null) {
            setupSteps = new ArrayList<>();

            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2id_tbl_DxBAT_case),
                    context.getString(R.string.calib2name_tbl_DxBAT_case),
                    context.getString(R.string.calib2_tbl_DxBAT_placeCase),
                    0, R.drawable.calib_dxbat_case_v1, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));

            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2id_chr_DxBAT_front),
                    context.getString(R.string.calib2name_tbl_DxBAT_feet),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_front, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2id_chr_DxBAT_RT),
                    context.getString(R.string.calib2name_tbl_DxBAT_RT),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_rt, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2id_chr_DxBAT_back),
                    context.getString(R.string.calib2name_tbl_DxBAT_head),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_back, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2id_chr_DxBAT_LF),
                    context.getString(R.string.calib2name_tbl_DxBAT_LF),
                    context.getString(R.string.calib2_tbl_place),
                    0, R.drawable.calib_chair_lf, R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_OK)
            ));

            // The closing step uses the shorter constructor, with no placement text.
            setupSteps.add(new CalibrationStep(context.getString(R.string.calib2_name_done),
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
        if (scanRefSteps == null) {
            scanRefSteps = new ArrayList<>();


            scanRefSteps.add(new CalibrationStep(context.getString(R.string.calib2name_scRef_case_placeInPos),
                    context.getString(R.string.calib2_scRef_case_placeInPos),
                    0, R.drawable.calib_case_desk,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)));

            scanRefSteps.add(new CalibrationStep(context.getString(R.string.calib2name_tbl_magRef),
                    context.getString(R.string.calib2_tbl_DxBAT_placeCradle),
                    0, R.drawable.calib_dxbat_ref_v1,
                    R.drawable.calib_cpu_hand, R.drawable.none, R.drawable.calib_dxbat_ref_lift_v1));
        }
    }

    private void buildSelectedSteps() {
        selectedSteps.clear();
        
        // Uses the first two and the last entry of allSteps to bracket the selected steps. This
        // needs loadStepNames to have run with at least two names.
        selectedSteps.add(allSteps.get(0));
        selectedSteps.add(allSteps.get(1));


        boolean cpuAdded = false;

        // missingCalibVarIndices is read in step with missingCalibVarNames, so it must be at least
        // as long.
        for (int i = 0; i < patient.missingCalibVarNames.length; i++) {
            cpuAdded = addMissingStep(patient.missingCalibVarNames[i],
                    patient.missingCalibVarIndices[i], cpuAdded);
        }

        selectedSteps.add(allSteps.get(allSteps.size()-1));

        // Clears samples on every selected step so that a rebuild does not carry over earlier
        // readings.
        for (CalibrationStep tstep : selectedSteps) {
            tstep.clearSamples();
        }
    }

    private void buildSeatedPoints() {
        // Sized by Posture.count(), but only the SEATED slot is filled; every other posture slot
        // stays null.
        scanPointsByPosture = new ArrayList[Posture.getCount()];

        int idx = Posture.SEATED.ordinal();
        scanPointsByPosture[idx] = new ArrayList<>();

        // Added directly, not through addPoint, so its phase index 34 gets no entry in
        // pointIndices. It still takes list slot 0, which shifts every later point up by one.
        scanPointsByPosture[idx].add(new TouchZone("CRADLE", AuscultationSite.ANTERIOR, 0, 0, 34));

        addPoint(scanPointsByPosture[idx], new TouchZone("A", AuscultationSite.ANTERIOR, 35, 67, 0));
        addPoint(scanPointsByPosture[idx], new TouchZone("P", AuscultationSite.ANTERIOR, -35, 67, 1));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtMidMed", AuscultationSite.ANTERIOR, 35, 120, 6));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfMidMed", AuscultationSite.ANTERIOR, -35, 120, 7));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtUpMidClv", AuscultationSite.ANTERIOR, 85, 50, 2));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfUpMidClv", AuscultationSite.ANTERIOR, -85, 50, 3));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtUpLat", AuscultationSite.ANTERIOR, 100, 50, 4));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfUpLat", AuscultationSite.ANTERIOR, -100, 50, 5));

        // Phase 9 is added before phase 8, so list order differs from phase order here. Look
        // positions up through pointIndices instead of assuming they match.
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLowMed (T)", AuscultationSite.ANTERIOR, -35, 190, 9));
        addPoint(scanPointsByPosture[idx], new TouchZone("RtLowMed", AuscultationSite.ANTERIOR, 35, 190, 8));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLowMidClv", AuscultationSite.ANTERIOR, 90, 190, 10));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLowMidClv (M)", AuscultationSite.ANTERIOR, -90, 190, 11));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLowLat", AuscultationSite.ANTERIOR, 130, 195, 12));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLowLat", AuscultationSite.ANTERIOR, -130, 195, 13));

        // On POSTERIOR sites the right-side points use negative x and the left-side points
        // positive x, the opposite of the ANTERIOR entries above.
        addPoint(scanPointsByPosture[idx], new TouchZone("RtUpMed", AuscultationSite.POSTERIOR, -40, 65, 14));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfUpMed", AuscultationSite.POSTERIOR, 40, 65, 15));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtMidMed", AuscultationSite.POSTERIOR, -40, 120, 16));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfMidMed", AuscultationSite.POSTERIOR, 40, 120, 17));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLowMed", AuscultationSite.POSTERIOR, -40, 190, 18));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLowMed", AuscultationSite.POSTERIOR, 40, 190, 19));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLowLat", AuscultationSite.POSTERIOR, -100, 220, 20));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLowLat", AuscultationSite.POSTERIOR, 100, 220, 21));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLatLungUp", AuscultationSite.RIGHT, -15, 65, 22));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLatLungUp", AuscultationSite.LEFT, 15, 65, 24));

        addPoint(scanPointsByPosture[idx], new TouchZone("RtLatLungLow", AuscultationSite.RIGHT, -20, 165, 23));
        addPoint(scanPointsByPosture[idx], new TouchZone("LfLatLungLow", AuscultationSite.LEFT, 20, 165, 25));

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

            // Copies the first three values into a new array, so later writes to midRaw do
            // not change the saved baseline.
            baseline = new float[]{midRaw[0], midRaw[1], midRaw[2]};

            DataFiles.overwriteText(sessionPath + context.getString(R.string.cpumag_file),
                    DataFiles.formatFloats(baseline));


            // History is cleared only after the file is written.
            clearHistory();

            filterInit = true;

            // Status 3 is reported only when accuracy is already known.
            if (accuracyKnown) {

                listener.onAccuracyChanged(3);
            }
        }
    }

    private CalibrationStep findStep(String stepID) {
        return findRecord(allSteps, stepID);
    }

    private void loadStepNames() {
        // Rebuilds the list from the resource array, whose order fixes the first and last steps
        // used by buildSelectedSteps.
        allSteps.clear();

        String[] stepArr = context.getResources().getStringArray(R.array.calibSP_allNames);

        for (int i = 0; i < stepArr.length; i++) {
            allSteps.add(new CalibrationStep(stepArr[i]));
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

    private int state;
    private ArrayList<PlaceholderE> postureSamples;
    ArrayList<PostureCallback> observers;
    private boolean calibrated;
    private boolean active;


    /**
     * Builds the ordered list of calibration steps. detectionType selects the image set,
     * chairExperiment leaves out the supine steps. The done step always comes last.
     */
    private void buildSteps(int detectionType, boolean chairExperiment){
        // These supine defaults come from the sp image set and are changed only when detectionType
        // is 0 outside the chair experiment. In the chair experiment they are never used, because
        // the supine steps are skipped.
        int calib_sp_pstn = R.drawable.calib_sp_pstn_supine;
        int calib_sp_pstn_supine30 = R.drawable.calib_sp_pstn_supine30;
        // Both values start at 0, but every branch below assigns them, so 0 never reaches a step.
        int calib_sp_pstn_seated = 0;
        int calib_sp_done = 0;
        if (chairExperiment){
            // detectionType 0 selects the spf images; any other value falls through to the sp
            // images.
            if (detectionType==0){
                calib_sp_pstn_seated = R.drawable.calib_spf_pstn_chair;
                calib_sp_done = R.drawable.calib_spf_done_chair;
            }else{
                calib_sp_pstn_seated = R.drawable.calib_sp_pstn_chair;
                calib_sp_done = R.drawable.calib_sp_done_chair;
            }
        }else{
            if (detectionType==0){
                calib_sp_pstn_seated = R.drawable.calib_spf_pstn_seated;
                calib_sp_pstn = R.drawable.calib_spf_pstn_supine;
                calib_sp_pstn_supine30 = R.drawable.calib_spf_pstn_supine30;
                calib_sp_done = R.drawable.calib_spf_done;
            }else{
                calib_sp_pstn_seated = R.drawable.calib_sp_pstn_seated;
                calib_sp_done = R.drawable.calib_sp_done;
            }
        }
        // The existing list is cleared rather than replaced, so other holders of this reference
        // see the rebuilt steps. Calling again does not duplicate entries.
        if (allSteps==null) allSteps = new ArrayList<CalibrationStep>();
        else allSteps.clear();
        // calibration image set determined by detectionType
        CalibrationStep doneStep = new CalibrationStep(
                context.getString(R.string.calib2_name_done),
                context.getString(R.string.calib2_done),
                0,
                calib_sp_done,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
                );
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_DxBAT_scope),
                context.getString(R.string.calib2_sp_DxBAT_steth),
                0,
                R.drawable.calib_dxbat_scope_v1,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
                )
        );
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_DxBAT_calibScope),
                context.getString(R.string.calib2_sp_DxBAT_calibSteth),
                0,
                R.drawable.calib_dxbat_calibscope,
                R.drawable.calib_cpu_hand,
                R.drawable.none,
                R.drawable.calib_dxbat_calibscope_lift
                )
        );
        // This marks the scope calibration step just added as finished. It must stay directly
        // after that add because it targets whatever is last in the list.
        allSteps.get(allSteps.size()-1).finished = true;
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_sp_seated),
                context.getString(R.string.calib2_sp_body_seated),
                0,
                calib_sp_pstn_seated,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
        ));
        // The location steps pass the posture image chosen above as a second image, so a change to
        // that image applies to the posture step and all its location steps together.
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplUp_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrup_lf:R.drawable.calib_sp_loc_pos_midsplrup_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplUp_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrup_rt:R.drawable.calib_sp_loc_pos_midsplrup_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplMid_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrmid_lf:R.drawable.calib_sp_loc_pos_midsplrmid_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplMid_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrmid_rt:R.drawable.calib_sp_loc_pos_midsplrmid_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplLow_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrlo_lf:R.drawable.calib_sp_loc_pos_midsplrlo_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new CalibrationStep(
                context.getString(R.string.calib2SP_name_seated_pos_midScplLow_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrlo_rt:R.drawable.calib_sp_loc_pos_midsplrlo_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));

        // The chair experiment ends up with 9 steps plus done (10 in all). Otherwise the supine
        // group (10) and the supine 30 group (6) follow, giving 26.
        if (!chairExperiment) {
            // supine
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_sp_supine),
                    context.getString(R.string.calib2_sp_body_supine),
                    0,
                    calib_sp_pstn,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));
            // From here the location steps pass 2 where the seated ones pass 0, and they carry the
            // supine posture image instead of the seated one.
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_center),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_xyph:R.drawable.calib_sp_loc_ant_xyph,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_A),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_a:R.drawable.calib_sp_loc_ant_a,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_P),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_p:R.drawable.calib_sp_loc_ant_p,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_midClvLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_rt_drt:R.drawable.calib_sp_loc_midclvlo_rt_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_midClvLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_lf_drt:R.drawable.calib_sp_loc_midclvlo_lf_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_abdUp_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_rtup:R.drawable.calib_sp_loc_abd_rtup,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_abdUp_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_lfup:R.drawable.calib_sp_loc_abd_lfup,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_abdLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_rtlo:R.drawable.calib_sp_loc_abd_rtlo,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine_ant_abdLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_lflo:R.drawable.calib_sp_loc_abd_lflo,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            // The supine 30 posture image comes from the same detectionType branch as the supine
            // one, so both switch image sets together.
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_sp_supine30),
                    context.getString(R.string.calib2_sp_body_supine30),
                    0,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));
            // This uses the same location image as the supine centre step; only the posture image
            // (supine 30) tells the two apart.
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine30_ant_center),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_xyph:R.drawable.calib_sp_loc_ant_xyph,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_rt_drt:R.drawable.calib_sp_loc_midclvlo_rt_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_antaxl2_rt:R.drawable.calib_sp_loc_antaxl2_rt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_lf_drt:R.drawable.calib_sp_loc_midclvlo_lf_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new CalibrationStep(
                    context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_antaxl2_lf:R.drawable.calib_sp_loc_antaxl2_lf,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
        }
        // The done step is built first but appended here, so it is always the final entry. New
        // steps must be added above this line.
        allSteps.add(doneStep);
    }

    /**
     * Returns the azimuth of angles[0], measured from the seated reference saved for its own
     * posture and turned into the frame of the posture classified from currentAngles[0]. Both
     * arrays must be non-null with at least one element, and examTable must be set.
     */
    private float adjustedAzimuth(){
        BodyPart defaultPosture = BodyPart.FEET;
        BodyPart posture = normalizePosition(classifyPosition(currentAngles[0]));
        BodyPart previousPosture = classifyPosition(angles[0]);
        // The reference array is indexed by BodyPart ordinal, so it needs an entry for every
        // constant, and reordering the enum would pair postures with the wrong reference.
        float theta = normalizeAngle(angles[0]-examTable.DxBATseatedAzRefSav[previousPosture.ordinal()]);
        // don't transform if the two ends are reported to be the same
        if (posture == previousPosture) return theta;
        // rotate theta by the angle between the previous and the current posture
        switch(posture){
            // The offsets are a half turn (3.14159, about pi) or a quarter turn (1.5708, about
            // pi/2). Each pair is undone by the opposite offset in the reverse direction, e.g.
            // LEFT to FEET subtracts a quarter turn and FEET to LEFT adds it back.
            case FEET:
                switch(previousPosture){
                    case HEAD:
                        // Example: theta 1.0 with previous HEAD gives 1.0 + 3.14159 = 4.14159
                        // before normalizeAngle.
                        return normalizeAngle(theta + 3.14159F);
                    case LEFT:
                        // Example: theta 0.5 with previous LEFT gives 0.5 - 1.5708 = -1.0708
                        // before normalizeAngle.
                        return normalizeAngle(theta - 1.5708F);
                    case RIGHT:
                        return normalizeAngle(theta + 1.5708F);
                    default:
                        return theta;
                }
            case HEAD:
                switch(previousPosture){
                    case FEET:
                        return normalizeAngle(theta + 3.14159F);
                    case LEFT:
                        return normalizeAngle(theta + 1.5708F);
                    case RIGHT:
                        return normalizeAngle(theta - 1.5708F);
                    default:
                        return theta;
                }
            case LEFT:
                switch(previousPosture){
                    case FEET:
                        return normalizeAngle(theta + 1.5708F);
                    case HEAD:
                        return normalizeAngle(theta - 1.5708F);
                    case RIGHT:
                        return normalizeAngle(theta + 3.14159F);
                    default:
                        return theta;
                }
            // Any other current posture, including RIGHT, has no rotation table, so theta comes
            // back only offset by the reference and normalized.
            default:
                return theta;
        }
    }

    /**
     * Builds the listeners only once: a non-null sensorManager ends the call. context must be set
     * before this runs. Nothing is registered with the SensorManager here.
     */
    private void initSensors(){
        if(sensorManager != null) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        fieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        // Fallback on Moto E4
        if(fieldSensor == null && deviceModel == DeviceModel.MOTO_E4)
            fieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        fieldListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // skip a number of events before processing starts again
                if(finished){
                    // Once finished is set, events are dropped until pointIndex reaches maxShakes.
                    // From 0 with maxShakes 5, five events are dropped, and the fifth clears
                    // finished. pointIndex is not reset here, so a later run drops only one event
                    // unless it is reset first.
                    pointIndex++;
                    if(pointIndex >= maxShakes) finished = false;
                    return;
                }
                if(!active) return;
                // In export mode 8 with a result, raw values are recorded and the filters are not
                // fed.
                if(hasResult && activeExportMode == 8){
                    recordSample(event.values, event.accuracy);
                }else {
                    // The baseline is taken off each axis before filtering. baseline and
                    // event.values need at least three entries.
                    float field[] = new float[]{
                            event.values[0] - baseline[0],
                            event.values[1] - baseline[1],
                            event.values[2] - baseline[2]
                    };
                    // On isJellyBean the axes are turned a quarter turn about z (x' = -y, y' = x).
                    // magListener applies the same mapping, and both must stay in step
                    // so the averages share one frame.
                    if (isJellyBean) {
                        fieldFilters[0].pushFloat(-field[1]);
                        fieldFilters[1].pushFloat(field[0]);
                        fieldFilters[2].pushFloat(field[2]);
                    } else {
                        fieldFilters[0].pushFloat(field[0]);
                        fieldFilters[1].pushFloat(field[1]);
                        fieldFilters[2].pushFloat(field[2]);
                    }
                }
                if(recording) recordSample(event.values, event.accuracy);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // An accuracy change is logged as an all-zero six-value sample, marking where
                // accuracy shifted.
                if(recording) recordSample(new float[]{0,0,0,0,0,0}, accuracy);
            }
        };

        magListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if(isJellyBean){
                    gravityFilters[0].pushFloat(-event.values[1]);
                    gravityFilters[1].pushFloat(event.values[0]);
                    gravityFilters[2].pushFloat(event.values[2]);
                }else {
                    gravityFilters[0].pushFloat(event.values[0]);
                    gravityFilters[1].pushFloat(event.values[1]);
                    gravityFilters[2].pushFloat(event.values[2]);
                }

                // cpuRoll / orientation change
                if(!captured) return;
                if(!patient.hasSeatedCPUrollForCase && !patient.hasSeatedCPUrollPlus) return;
                // Orientation is evaluated on every 16th event: frameCount climbs 0..15 and the
                // event that finds 15 computes and resets it.
                if(frameCount < 15){
                    frameCount++;
                }else{
                    frameCount = 0;
                    float accelVector[] = new float[3], magVector[] = new float[3];
                    float rm[] = new float[9], angles[] = new float[3];
                    // gravityFilters and fieldFilters must both hold three channels to fill the 3-element
                    // vectors.
                    for(int i = 0; i < gravityFilters.length; i++){
                        accelVector[i] = gravityFilters[i].getFloatAverage();
                        magVector[i] = fieldFilters[i].getFloatAverage();
                    }
                    // If no rotation matrix can be formed, angles keeps its zeros and is still
                    // classified.
                    if(SensorManager.getRotationMatrix(rm, inclinationMatrix, accelVector, magVector))
                        SensorManager.getOrientation(rm,angles);
                    // Posture.ANY counts as no reading and never changes the posture.
                    Posture newPosture = getBodyPosition(angles, 0);
                    if(newPosture != Posture.ANY && newPosture != posture){
                        // only allow transitions between neighbouring postures
                        boolean allowed = false;
                        // Only neighbouring changes are accepted: SEATED with SEATED_FWD, and
                        // LATERAL_LEFT with SUPINE or SUPINE_30DEG. From any other posture nothing
                        // is accepted. posture must be non-null, or the switch throws
                        // NullPointerException. The listener hears only accepted changes.
                        switch(posture){
                            case SEATED: if(newPosture == Posture.SEATED_FWD) allowed = true; break;
                            case SEATED_FWD: if(newPosture == Posture.SEATED) allowed = true; break;
                            case LATERAL_LEFT: if(newPosture == Posture.SUPINE || newPosture == Posture.SUPINE_30DEG) allowed = true; break;
                            case SUPINE:
                            case SUPINE_30DEG: if(newPosture == Posture.LATERAL_LEFT) allowed = true; break;
                        }
                        if(allowed){
                            posture = newPosture;
                            if(postureListener != null) postureListener.onPostureChanged(newPosture);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        initialized = true;
    }

    // read filter averages, then update orientation
    private void readFilters(){
        if(busy){
            // wait 2 ms
            SystemClock.sleep(2);
        }
        busy = true;
        // phoneGravity and phoneField must each hold at least three entries.
        for(int i = 0; i < 3; i++) {
            phoneGravity[i] = gravityFilters[i].getFloatAverage();
            phoneField[i] = fieldFilters[i].getFloatAverage();
        }
        busy = false;
        updateOrientation();
    }

    /**
     * Scores peaks and penalises troughs of hitCounts[chan] around the ring of trackers. It runs
     * only while channelDone[chan] is false and sets it true at the end.
     */
    private void smoothPeaks(Tracker[] trackers, int chan){
        if(channelDone[chan]) return;
        // The walk starts at -1 so the last tracker is compared first, against its wrapped
        // neighbours, and then again at the end of the pass. With 4 trackers, i=-1 gives idx 3,
        // back 2, fwd 0, and i=0 gives idx 0, back 3, fwd 1. An empty array throws here.
        for(int i=-1; i < trackers.length; i++) {
            int idx = i, fwdIdx;
            if(idx < 0) idx = trackers.length + idx;    // allow wrapping on first point
            fwdIdx = idx + 1;
            if(fwdIdx >= trackers.length) fwdIdx -= trackers.length; // allow wrapping on last point
            int backIdx = idx - 1;
            if(backIdx < 0) backIdx += trackers.length; // allow wrapping on first point

            // A ready flag on the previous tracker is consumed once and cleared, so it only
            // affects the tracker straight after it.
            if (trackers[backIdx].ready) {
                if (trackers[idx].hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) {
                    trackers[backIdx].setScoreFromCount(chan);
                    trackers[idx].setScoreFromCount(chan);
                }
                trackers[backIdx].ready = false;
            } else if (trackers[backIdx].locked) {
                Tracker testTrack = trackers[idx];
                if (testTrack.hitCounts[chan] < trackers[fwdIdx].hitCounts[chan]) {
                    trackers[backIdx].setPenalty(chan);
                    trackers[idx].setPenalty(chan);
                } else if (testTrack.hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) {
                    testTrack.setScoreFromCount(chan);
                } else if (testTrack.hitCounts[chan] == trackers[fwdIdx].hitCounts[chan]) {
                    testTrack.locked = true;
                }
                trackers[backIdx].locked = false;
            } else {
                if (trackers[idx].hitCounts[chan] > trackers[backIdx].hitCounts[chan]) {    // this point is higher than the previous
                    if (trackers[idx].hitCounts[chan] >= trackers[fwdIdx].hitCounts[chan]) { // and not less than the next (a local max)
                        trackers[idx].setScoreFromCount(chan);
                    }
                } else if (trackers[idx].hitCounts[chan] != trackers[backIdx].hitCounts[chan]) {
                    if (trackers[idx].hitCounts[chan] < trackers[backIdx].hitCounts[chan]) {
                        // A dip below both neighbours is penalised. A dip that levels off with the
                        // next point locks it, so the following step settles the plateau.
                        if (trackers[idx].hitCounts[chan] < trackers[fwdIdx].hitCounts[chan]) {
                            trackers[idx].setPenalty(chan);
                        } else {
                            trackers[idx].locked = trackers[idx].hitCounts[chan] == trackers[fwdIdx].hitCounts[chan];
                        }
                    }
                } else if (trackers[idx].hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) { // level with the previous, next is lower
                    trackers[idx].setScoreFromCount(chan);
                }
            }
        }
        Tracker alltracks[] = trackers;
        alltracks[alltracks.length-1].clearFlags(); // reset sequence flags
        channelDone[chan] = true;
    }

    @SuppressWarnings("unchecked")
    private void buildPointTables(){
        // One list per posture ordinal. Only SEATED and SUPINE get zones here; every other posture
        // gets an empty list, so it has no zones to test.
        altPointsByPosture = new ArrayList[Posture.getCount()];
        for (int p = 0; p < altPointsByPosture.length; p++) altPointsByPosture[p] = new ArrayList<>();

        // seated
        Posture idx = Posture.SEATED;
        int i = idx.ordinal();
        altPointsByPosture[i] = new ArrayList<>();
        // Right and left zones are mirrors: they differ in the sign of the first number and of the
        // ninth argument. Keep pairs mirrored when editing. Several float values equal fractions
        // of π (0.7854 = π/4, 1.5708 = π/2, 3.14159 = π).
        altPointsByPosture[i].add(new TouchZone("T", idx, AuscultationSite.ANTERIOR, -35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMed", idx, AuscultationSite.ANTERIOR, 35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMidClv", idx, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, 0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("LtLowMidClv", idx, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("RtLowLat", idx, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("LtLowLat", idx, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("RtLungMid", idx, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.2f, -0.2f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLungMid", idx, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.2f, 0.2f, 0.3f));
        // genderSav 2 picks a lower fourth bound for the pendant and apex zones (-0.7854 instead
        // of -0.65 or -0.6).
        if(patient.genderSav == cStandardizedPatient.GENDER_MNK){
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.7854f, 0, 0, 0.6f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.4707999f, -0.7854f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.4707999f, -0.7854f, -0.5236f, 1.0472f));
        }else{
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, 0, 0, 0.6f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.4707999f, -0.6f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.4707999f, -0.6f, -0.5236f, 1.0472f));
        }
        altPointsByPosture[i].add(new TouchZone("RtCarotid", idx, AuscultationSite.ANTERIOR, 33, -75, 17, -0.25f, 0.7854f, 0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("LtCarotid", idx, AuscultationSite.ANTERIOR, -33, -75, 17, -0.25f, 0.7854f, -0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("RtLatLungLow", idx, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLatLungLow", idx, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLungMidMidScpl", idx, AuscultationSite.POSTERIOR, -62, 125, 18, -0.5236f, 0.2618f, 3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungMidMidScpl", idx, AuscultationSite.POSTERIOR, 62, 125, 18, -0.5236f, 0.2618f, -3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungMidMed", idx, AuscultationSite.POSTERIOR, -40, 125, 11, -0.5236f, 0.2618f, -3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungMidMed", idx, AuscultationSite.POSTERIOR, 40, 125, 11, -0.5236f, 0.2618f, 3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowMed", idx, AuscultationSite.POSTERIOR, -45, 200, 12, -0.2618f, 0.5236f, -3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowMed", idx, AuscultationSite.POSTERIOR, 45, 200, 12, -0.2618f, 0.5236f, 3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowMidScpl", idx, AuscultationSite.POSTERIOR, -72, 200, 19, -0.2618f, 0.5236f, 3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowMidScpl", idx, AuscultationSite.POSTERIOR, 72, 200, 19, -0.2618f, 0.5236f, -3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowLat", idx, AuscultationSite.POSTERIOR, -100, 220, 13, -0.2618f, 0.5236f, 2.3f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowLat", idx, AuscultationSite.POSTERIOR, 100, 220, 13, -0.2618f, 0.5236f, -2.3f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("PosPendant", idx, AuscultationSite.POSTERIOR, 0, 30, 0, -1.0472f, 0.2618f, 3.14159f, 0.6f));
        altPointsByPosture[i].add(new TouchZone("RtLungUpMidScpl", idx, AuscultationSite.POSTERIOR, -62, 65, 23, -1.0472f, -0.3491f, 2.74f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLungUpMidScpl", idx, AuscultationSite.POSTERIOR, 62, 65, 23, -1.0472f, -0.3491f, -2.74f, 0.4f));

        // supine
        idx = Posture.SUPINE;
        i = idx.ordinal();
        altPointsByPosture[i] = new ArrayList<>();
        altPointsByPosture[i].add(new TouchZone("RtUpAbd", idx, AuscultationSite.ANTERIOR, 65, 300, 14, -0.5236f, 0.5236f, 0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtUpAbd", idx, AuscultationSite.ANTERIOR, -65, 300, 14, -0.5236f, 0.5236f, -0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("RtLowAbd", idx, AuscultationSite.ANTERIOR, 65, 415, 15, -0.5236f, 0.5236f, 0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLowAbd", idx, AuscultationSite.ANTERIOR, -65, 415, 15, -0.5236f, 0.5236f, -0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("T", idx, AuscultationSite.ANTERIOR, -35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMed", idx, AuscultationSite.ANTERIOR, 35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMidClv", idx, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, 0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("LtLowMidClv", idx, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("RtLowLat", idx, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("LtLowLat", idx, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("RtLungMid", idx, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.2f, -0.2f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLungMid", idx, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.2f, 0.2f, 0.3f));
        if(patient.genderSav == cStandardizedPatient.GENDER_MNK){
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.7854f, 0, 0, 0.45f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.670800f, -0.7854f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.670800f, -0.7854f, -0.5236f, 1.0472f));
        }else{
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, 0, 0, 0.45f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.670800f, -0.6f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.670800f, -0.6f, -0.5236f, 1.0472f));
        }
        altPointsByPosture[i].add(new TouchZone("RtCarotid", idx, AuscultationSite.ANTERIOR, 33, -75, 17, -0.25f, 0.7854f, 0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("LtCarotid", idx, AuscultationSite.ANTERIOR, -33, -75, 17, -0.25f, 0.7854f, -0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("RtLatLungLow", idx, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLatLungLow", idx, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));
    }

    /**
     * Counts of 6 or less, including zero and negatives, get a flat 15 and never reach pow. Above
     * that the value falls as 58.734 * n^-0.814: 7 gives about 12.05 and 20 gives about 5.13. The
     * curve alone would give about 13.66 at 6, so the value steps down from 15 to 12.05 between 6
     * and 7.
     */
    static float scaleForCount(int hitcount){
        if(hitcount <= 6) return 15.0f;
        return (float)(Math.pow(hitcount, -0.814) * 58.734);
    }

    private SensorManager sensorManager;
    // --- Sensor references ---
    private Sensor fieldSensor;
    private SensorEventListener fieldListener;
    private SensorEventListener magListener;
    private CalibrationMarker markerListener = null;
    private boolean captured;
    private String cpuMagRawFileName;
    private boolean isJellyBean;
    private int activeExportMode;
    private DeviceModel deviceModel;
    MovingAverage[] fieldFilters;
    private boolean[] channelDone;
    int fieldCount;
    private boolean standaloneMode;
    private boolean finished;
    private int pointIndex;
    private int maxShakes;

	private boolean hasPoints;


	// Builds the touch zones of each posture from the patient's calibrated angles.
	private void buildPointTable() {
		// Java cannot create an array of ArrayList<TouchZone>, so the array is raw.
		// Posture.count() must exceed every ordinal used below, or the stores throw
		// ArrayIndexOutOfBoundsException. Each call replaces the whole table, and a posture given
		// no list here stays null.
		altPointsByPosture = new ArrayList[Posture.getCount()];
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
		AuscultationSite posterior = AuscultationSite.POSTERIOR;
		altPointsByPosture[seatedIndex].add(new TouchZone("PosPendant", seated, posterior, 0, 30, 22, 0f, 0f, 3.14159f, 0.6f));
		// The limits read patient fields from here on, so patient must be set before this method
		// runs. A null patient throws NullPointerException at this line.
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungMidMed", seated, posterior, -40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungMidMed", seated, posterior, 40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, 3.1f, 0.45f));
		// The bands chain: upper zones end at angAxLim_seated_posUpMid, where mid zones start, and
		// mid zones end at angAxLim_seated_posMidLo, where lower zones start. Lower zones end at
		// angAx_seated_posLoSav plus 0.7854 rather than at a limit.
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowMed", seated, posterior, -45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowMed", seated, posterior, 45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowLat", seated, posterior, -100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 2.3f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowLat", seated, posterior, 100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -2.3f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungUpMed", seated, posterior, -40, 65, 10, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, -3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungUpMed", seated, posterior, 40, 65, 10, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, 3.1f, 0.45f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungUpMidSplr", seated, posterior, -62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungUpMidSplr", seated, posterior, 62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid, -2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungMidMidSplr", seated, posterior, -62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungMidMidSplr", seated, posterior, 62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo, -2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLungLowMidSplr", seated, posterior, -72, 200, 19, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, 2.7f, 0.4f));
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLungLowMidSplr", seated, posterior, 72, 200, 19, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f, -2.7f, 0.4f));
		AuscultationSite right = AuscultationSite.RIGHT;
		altPointsByPosture[seatedIndex].add(new TouchZone("RtLatLungLow", seated, right, -20, 165, 9, 0f, 0f, 1.4f, 0.5f));
		AuscultationSite left = AuscultationSite.LEFT;
		altPointsByPosture[seatedIndex].add(new TouchZone("LtLatLungLow", seated, left, 20, 165, 9, 0f, 0f, -1.4f, 0.5f));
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
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("PosPendant", seatedFwd, posterior, 0, 30, 22, 0f, 0f, 3.14159f, 0.6f));
		// Example: cpuRoll_seated_fwd_diff 0.1 gives -0.3, so a limit of 0.5 becomes 0.2. Lower
		// zones add it only to their start; their end, angAx_seated_posLoSav plus 0.7854, is left
		// unshifted.
		float rollShiftFwd = -patient.cpuRoll_seated_fwd_diff - 0.2f; // roll shift applied to the forward-seated posterior limits
		// Upper zones start 0.2 below angAx_seated_posUpSav here, against 0.4 in the seated table.
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungUp", seatedFwd, posterior, -40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungUp", seatedFwd, posterior, 40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungMid", seatedFwd, posterior, -40, 125, 11, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(
				new TouchZone("LtLungMid", seatedFwd, posterior, 40, 125, 11, patient.angAxLim_seated_posUpMid + rollShiftFwd, patient.angAxLim_seated_posMidLo + rollShiftFwd, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowMed", seatedFwd, posterior, -45, 200, 12, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowMed", seatedFwd, posterior, 45, 200, 12, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 3.1f, 0.45f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowLat", seatedFwd, posterior, -100, 220, 13, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 2.3f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowLat", seatedFwd, posterior, 100, 220, 13, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -2.3f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungUpMidSplr", seatedFwd, posterior, -62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungUpMidSplr", seatedFwd, posterior, 62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + rollShiftFwd,
				patient.angAxLim_seated_posUpMid + rollShiftFwd, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungMidMidSplr", seatedFwd, posterior, -62, 125, 18, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungMidMidSplr", seatedFwd, posterior, 62, 125, 18, patient.angAxLim_seated_posUpMid + rollShiftFwd,
				patient.angAxLim_seated_posMidLo + rollShiftFwd, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLungLowMidSplr", seatedFwd, posterior, -72, 200, 18, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, 2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLungLowMidSplr", seatedFwd, posterior, 72, 200, 18, patient.angAxLim_seated_posMidLo + rollShiftFwd,
				patient.angAx_seated_posLoSav + 0.7854f, -2.7f, 0.4f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLatLungUp", seatedFwd, right, -15, 65, 8, 0f, 0f, 1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLatLungUp", seatedFwd, left, 15, 65, 8, 0f, 0f, -1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("RtLatLungLow", seatedFwd, right, -20, 165, 9, 0f, 0f, 1.4f, 0.5f));
		altPointsByPosture[seatedFwdIndex].add(new TouchZone("LtLatLungLow", seatedFwd, left, 20, 165, 9, 0f, 0f, -1.4f, 0.5f));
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
		altPointsByPosture[supine30Index].add(new TouchZone("LtLatLungLow", supine30, left, 20, 165, 9, 0f, 0f, -1.5f, 0.1f));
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
		altPointsByPosture[supineIndex].add(new TouchZone("LtLatLungLow", supine, left, 20, 165, 9, 0f, 0f, -1.5708f, 0.3f));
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
	 * Cache for classifyOrientation. Once hasCachedOrientation is true, cachedOrientation (0, 1
	 * or 2) is returned without reading the bins again.
	 */
	private boolean hasCachedOrientation;
	private int cachedOrientation;

	/**
	 * Returns 2 when bins 11 to 13 clearly outvote bins 3 to 5, 1 for the reverse, and 0
	 * otherwise, including ties and near ties.
	 */
	private int classifyOrientation() {
		// if we already done this point then return
		if (hasCachedOrientation) {
			return cachedOrientation;
		}

		// Only element 1 of findMaxBin's result is used.
		int maxModeBinL = findMaxBin(1, 11, 13)[1];
		int minVotesL = getMinBinCount(1, 11, 13);

		int maxModeBinR = findMaxBin(1, 3, 5)[1];
		int minVotesR = getMinBinCount(1, 3, 5);

		// A side wins only if its peak is more than 3 above the other side's peak and its lowest
		// bin is at least the other side's peak. Example: peaks 9 and 5 with a lowest bin of 6
		// give 2. Peaks 8 and 5 give 0, since 8 is not above 8. The two branches cannot both hold, so their
		// order does not change the result.
		if (minVotesL >= maxModeBinR && maxModeBinL > maxModeBinR + 3) {
			cachedOrientation = 2;
		} else if (minVotesR >= maxModeBinL && maxModeBinR > maxModeBinL + 3) {
			cachedOrientation = 1;
		} else {
			cachedOrientation = 0;
		}

		// Set only after cachedOrientation is written. While it stays true, later changes to the bin
		// counts are not seen.
		hasCachedOrientation = true;
		return cachedOrientation;
	}


    /**
     * Rebuilds every table from scratch, so a second call replaces all lists built before it.
     * Patient angles are read at the moment of the call; if they change later, setup has to run
     * again for the zones to follow.
     */
    private void setup() {
        int index;

        // PZ_T is passed by both T and RtLowMed in every posture that has them. PZ_CtrAntPen goes
        // to AntPendantHPF in the seated postures and to AntPendant in the supine ones; the seated
        // AntPendant and the AntPendantSimple zones at the same point pass 0 instead.
        final int PZ_T = 3;
        final int PZ_CtrAntPen = 200;

        // Java cannot create an array of a generic type, so this is a raw array and the assignment
        // is unchecked. Slots for postures that setup does not assign stay null.
        altPointsByPosture = new ArrayList[Posture.getCount()];

        // Seated
        index = Posture.SEATED.ordinal();
        // Indexing by ordinal() ties each slot to Posture's declaration order; any reader of this
        // array has to index the same way.
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Shares the point (0, 30) with AntPendant, which is added last in this list.
        altPointsByPosture[index].add(new TouchZone("AntPendantHPF", Posture.SEATED, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, -0.65f, 0f, 0f, 0.6f));
        // Right and left zones come in mirrored pairs: the first coordinate and the third angle
        // change sign, e.g. RtMidMed (35, -0.5f) against LtMidMed (-35, 0.5f).
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SEATED, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.1f, -0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SEATED, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.1f, 0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtApex", Posture.SEATED, AuscultationSite.ANTERIOR, 75, -40, 16, -1.30f, -0.45f, 0f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtApex", Posture.SEATED, AuscultationSite.ANTERIOR, -75, -40, 16, -1.30f, -0.45f, 0f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("RtCarotid", Posture.SEATED, AuscultationSite.ANTERIOR, 33, -75, 17, -0.05f, 0.75f, 0.925f, 0.675f));
        altPointsByPosture[index].add(new TouchZone("LtCarotid", Posture.SEATED, AuscultationSite.ANTERIOR, -33, -75, 17, -0.05f, 0.75f, -0.925f, 0.675f));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SEATED, AuscultationSite.ANTERIOR, -35, 190, PZ_T, -0.25f, 0.5f, 0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SEATED, AuscultationSite.ANTERIOR, 35, 190, PZ_T, -0.25f, 0.5f, -0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SEATED, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SEATED, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, +0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SEATED, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SEATED, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("RtUpLat", Posture.SEATED, AuscultationSite.ANTERIOR, 100, 50, 7, -0.65f, -0.2f, 0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("LtUpLat", Posture.SEATED, AuscultationSite.ANTERIOR, -100, 50, 7, -0.65f, -0.2f, -0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SEATED, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, -0.15f, 0f, 0.6f));

        // 3.14159f is π to five decimals; both pendant zones pass 0, 0 for the first two angles.
        altPointsByPosture[index].add(new TouchZone("PosPendant", Posture.SEATED, AuscultationSite.POSTERIOR, 0, 30, 22, 0, 0, 3.14159f, 0.6f));
        // On the posterior side a Rt name takes a negative first coordinate, the opposite of the
        // anterior zones above. The bands are contiguous: Up ends at angAxLim_seated_posUpMid,
        // where Mid starts, and Mid ends at angAxLim_seated_posMidLo, where the low bands start,
        // so moving one limit moves the shared edge of two bands.
        altPointsByPosture[index].add(new TouchZone("RtLungUp", Posture.SEATED, AuscultationSite.POSTERIOR, -40, 65, 11, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungUp", Posture.SEATED, AuscultationSite.POSTERIOR, 40, 65, 11, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SEATED, AuscultationSite.POSTERIOR, -40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SEATED, AuscultationSite.POSTERIOR, 40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                3.1f, 0.45f));
        // 0.7854f is π/4, added to the saved low angle to give the end of the low bands.
        altPointsByPosture[index].add(new TouchZone("RtLungLowMed", Posture.SEATED, AuscultationSite.POSTERIOR, -45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMed", Posture.SEATED, AuscultationSite.POSTERIOR, 45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowLat", Posture.SEATED, AuscultationSite.POSTERIOR, -100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowLat", Posture.SEATED, AuscultationSite.POSTERIOR, 100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -2.3f, 0.4f));
        // The MidSplr zones reuse the band limits of their neighbours but take the third angle
        // with the opposite sign, e.g. RtLungUp -3.1f against RtLungUpMidSplr 2.74f.
        altPointsByPosture[index].add(new TouchZone("RtLungUpMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungUpMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                -2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungMidMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungMidMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                -2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -72, 200, 18, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 72, 200, 18, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -2.74f, 0.4f));
        // Side zones use AuscultationSite.RIGHT and LEFT; RtLatLungLow takes the negative first
        // coordinate, like the posterior Rt zones.
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SEATED, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SEATED, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.40f, 0.5f));

        // Seated Fwd
        index = Posture.SEATED_FWD.ordinal();
        // The lower anterior zones here run from 0.35f to 1.5708f (π/2) for the first two angles,
        // instead of the seated -0.25f to 0.5f.
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        altPointsByPosture[index].add(new TouchZone("AntPendantHPF", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, -0.35f, 0.7854f, 0f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 35, 120, 2, -0.10f, 0.90f, -0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -35, 120, 2, -0.10f, 0.90f, 0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -35, 190, PZ_T, 0.35f, 1.5708f, 0f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 35, 190, PZ_T, 0.35f, 1.5708f, -0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -90, 190, 4, 0.35f, 1.5708f, -0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 90, 190, 4, 0.35f, 1.5708f, +0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 130, 195, 5, 0.35f, 1.5708f, 0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -130, 195, 5, 0.35f, 1.5708f, -0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("RtUpLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 100, 50, 7, -0.65f, -0.2f, 0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("LtUpLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -100, 50, 7, -0.65f, -0.2f, -0.575f, 0.425f));

        altPointsByPosture[index].add(new TouchZone("PosPendant", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 0, 30, 22, 0, 0, 3.14159f, 0.6f));
        // Every band limit that adj is added to moves by the same amount, e.g.
        // cpuRoll_seated_fwd_diff = 0.3f gives adj = -0.5f, so a limit of 1.0f in the seated table
        // becomes 0.5f here. The Up bands also start 0.2f from the saved angle before adj, rather
        // than 0.4f as in the seated table.
        float adj = -patient.cpuRoll_seated_fwd_diff - 0.2f;
        altPointsByPosture[index].add(new TouchZone("RtLungUp", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungUp", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -40, 125, 11, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 40, 125, 11, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMed", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -45, 200, 12, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMed", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 45, 200, 12, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowLat", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -100, 220, 13, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowLat", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 100, 220, 13, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungUpMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungUpMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                -2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungMidMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -62, 125, 18, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungMidMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 62, 125, 18, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                -2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -72, 200, 18, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 72, 200, 18, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -2.7f, 0.4f));

        // Unlike the plain seated table, this posture also has upper side zones.
        altPointsByPosture[index].add(new TouchZone("RtLatLungUp", Posture.SEATED_FWD, AuscultationSite.RIGHT, -15, 65, 8, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungUp", Posture.SEATED_FWD, AuscultationSite.LEFT, 15, 65, 8, 0, 0, -1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SEATED_FWD, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SEATED_FWD, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.40f, 0.5f));

        // Supine 30 deg
        index = Posture.SUPINE_30DEG.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Holds the T range with each end moved 0.05f outward (+0.05f on the first, -0.05f on the
        // second) when the first end is the larger, e.g. saved 0.6f and -0.6f give 0.65f and
        // -0.65f.
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -35, 190, PZ_T, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 35, 190, PZ_T, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
        // angVn_sup30_mclvLoLfSav = 0.8f gives -0.4f as the first end; the second end is the
        // negated shared limit that RtLowMidClv uses unnegated.
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -90, 190, 4, 0, 0, new float[]{-patient.angVn_sup30_mclvLoLfSav / 2, -patient.angVnLim_sup30_mclvLatLo}));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 90, 190, 4, 0, 0, new float[]{patient.angVnLim_sup30_mclvLatLo, patient.angVn_sup30_mclvLoRtSav / 2}));
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 35, 120, 2, 0, 0, -0.4f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -35, 120, 2, 0, 0, 0.4f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtCarotid", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 33, -75, 17, 0, 0, 0.75f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtCarotid", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -33, -75, 17, 0, 0, -0.75f, 0.5f));
        // Mirror of RtLowLat: each array is the other negated and reversed, e.g.
        // angVn_sup30_antAxLoSav = 1.0f and angVnLim_sup30_mclvLatLo = 0.6f give {1.2f, 0.6f} on
        // the right and {-0.6f, -1.2f} on the left.
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -130, 195, 5, 0, 0, new float[]{-patient.angVnLim_sup30_mclvLatLo, -patient.angVn_sup30_antAxLoSav - 0.2f}));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 130, 195, 5, 0, 0, new float[]{patient.angVn_sup30_antAxLoSav + 0.2f, patient.angVnLim_sup30_mclvLatLo}));

        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SUPINE_30DEG, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5f, 0.10f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SUPINE_30DEG, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5f, 0.10f));

        // Same point and same range as AntPendant above; only the seventh argument differs (0
        // instead of PZ_CtrAntPen).
        altPointsByPosture[index].add(new TouchZone("AntPendantSimple", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 0, 30, 0, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));

        // Supine
        index = Posture.SUPINE.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Both ends are offsets from angAx_supine_CtrAPSav, e.g. a saved 1.0f gives -0.5f to 0.8f.
        altPointsByPosture[index].add(new TouchZone("RtApex", Posture.SUPINE, AuscultationSite.ANTERIOR, 75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.20f, 0, 0.90f, 1.57f));
        altPointsByPosture[index].add(new TouchZone("LtApex", Posture.SUPINE, AuscultationSite.ANTERIOR, -75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.20f, 0, 0.90f, 1.57f));
        // Ends at angAxLim_supine_UpLo, where T and the other lower zones begin, so the two share
        // that edge.
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SUPINE, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0, 0.35f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SUPINE, AuscultationSite.ANTERIOR, 35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, -0.2f, 0.30f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SUPINE, AuscultationSite.ANTERIOR, -35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, 0.2f, 0.30f));
        altPointsByPosture[index].add(new TouchZone("AntPendantSimple", Posture.SUPINE, AuscultationSite.ANTERIOR, 0, 30, 0, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0, 0.35f));
        // These six zones share one band, angAxLim_supine_UpLo to angAxLim_supine_LoAbd, and
        // differ only in the second angle pair.
        altPointsByPosture[index].add(new TouchZone("T", Posture.SUPINE, AuscultationSite.ANTERIOR, -35, 190, PZ_T, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SUPINE, AuscultationSite.ANTERIOR, 35, 190, PZ_T, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SUPINE, AuscultationSite.ANTERIOR, 130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{1.5f, patient.angVn_supine_mclvLoRtSav + 0.25f}));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SUPINE, AuscultationSite.ANTERIOR, -130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoLfSav - 0.25f, -1.5f}));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SUPINE, AuscultationSite.ANTERIOR, 90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav + 0.25f, 0f}));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SUPINE, AuscultationSite.ANTERIOR, -90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{0f, patient.angVn_supine_mclvLoLfSav - 0.25f}));
        // With abdomenType 0, all four abdomen zones get the same range starting at
        // angAxLim_supine_LoAbd, so that range alone does not separate upper from lower; any other
        // value splits them at angAxLim_supine_abdUpLo.
        if (patient.abdomenType != 0) {
            altPointsByPosture[index].add(new TouchZone("RtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 300, 14, patient.angAx_supine_AbdUpSav - 0.1f, patient.angAxLim_supine_abdUpLo, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 300, 14, patient.angAx_supine_AbdUpSav - 0.1f, patient.angAxLim_supine_abdUpLo, -0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("RtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.5f, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.5f, -0.38f, 0.4f));
        } else {
            altPointsByPosture[index].add(new TouchZone("RtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 300, 14, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 300, 14, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("RtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 415, 15, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 415, 15, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
        }
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SUPINE, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SUPINE, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));

        // Lateral Left
        index = Posture.LATERAL_LEFT.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // The only zone for this posture.
        altPointsByPosture[index].add(new TouchZone("M", Posture.LATERAL_LEFT, AuscultationSite.ANTERIOR, -90, 190, 4, 0, 0, -0.5f, 0.5f));

        // Lateral Right
        index = Posture.LATERAL_RIGHT.ordinal();
        // Left with no zones; the list is still created so the slot is not null.
        altPointsByPosture[index] = new ArrayList<TouchZone>();

    }

    private static int DEFAULT_DELAY = 165;
    private static int SMOOTHING_FACTOR = 4;
    float[] filteredAccel;
    private boolean gotFirstSample;
    float[] lastRot;
    public ArrayList<Tracker> rightSegments;
    private int laneStep;
    private int previousLaneStep;
    private int stepIndex;
    private int cycle;
    private boolean isFilled;

    // Derives the body posture from the current orientation and returns the computed azimuth.
    private float updatePosture() {
        // Copies go to the first computeAzimuth call, but the recompute further down passes
        // fieldSamples and accelSnapshot themselves.
        float[] field = fieldSamples.clone();
        float[] gravity = accelSnapshot.clone();
        updateAxisAlignment(gravity[2]);
        boolean recompute = true;
        float azimuth = computeAzimuth(field, gravity, !fitted);
        computeOrientation();
        // This is the default roll index. Branches that accept only a nearest index of 3 or more
        // leave it at 3 when the match is smaller.
        int rollIndex = 3;
        Posture newPosture;
        if (examTable.LocTypeSav == cRoomExamTable.TYPE_CHAIR) {
            if (!patient.hasSeatedCPUrollPlus) {
                patient.PlusUpdateCPUroll(true, currentAngles[2]);
            } else {
                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                if (n >= 3) {
                    rollIndex = n;
                }
            }
            newPosture = cStandardizedPatient.GetCorrespondingRollBodyPos(rollIndex);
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
                    rollIndex = patient.PlusCheckSaveCPUrolls(candidate, currentAngles[2]);
                } else {
                    BodyPart angle = classifyPosition(angles[0]);
                    BodyPart angle1 = normalizePosition(classifyPosition(currentAngles[0]));

                    switch (angle) {
                        case RIGHT:
                        case LEFT:
                            if (angle1 == BodyPart.FEET) {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                rollIndex = patient.PlusCheckSaveCPUrolls(n, currentAngles[2]);
                                // Breaking here leaves recompute true. Only a result of 2 or more,
                                // or headsUp, avoids the second azimuth computation.
                                if (rollIndex < 2 && !headsUp) {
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
                                    rollIndex = n;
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
                                rollIndex = patient.PlusCheckSaveCPUrolls(candidate, currentAngles[2]);
                                if (rollIndex == 0) {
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
                                    rollIndex = n;
                                }
                            }
                            recompute = false;
                            break;
                        case FEET:
                            if (!headsUp && !angle1.isLateral()) {
                                int n = closestIndex(currentAngles[2], patient.cpuRollsRawCase);
                                rollIndex = patient.PlusCheckSaveCPUrolls(n, currentAngles[2]);
                                if (rollIndex < 2) {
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
                                    rollIndex = n;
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
                        azimuth = computeAzimuth(fieldSamples, accelSnapshot, false);
                    }
                }
                newPosture = cStandardizedPatient.GetCorrespondingRollBodyPos(rollIndex);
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
            k = candidateSegments.size() - i + j;
        }

        // When the ends are equal or adjacent, they become one segment from i's start sector to
        // j's end sector.
        if (k <= 1) {
            addSegment(candidateSegments.get(i).startSector, candidateSegments.get(j).endSector, candidateSegments.get(i).leftBound, candidateSegments.get(j).rightBound, candidateSegments.get(i).rightOffset, candidateSegments.get(j).leftOffset);
            return;
        }

        int farthest;
        int hitCount = 0;
        int candidateIndex = i;
        farthest = -1;
        // This scans k entries from i, wrapping at the end. The largest baseOffset wins, and ties
        // keep the first seen.
        for (int counter = 0; counter < k; counter++) {
            if (candidateSegments.get(candidateIndex).baseOffset > hitCount) {
                hitCount = candidateSegments.get(candidateIndex).baseOffset;
                farthest = candidateIndex;
            }
            candidateIndex++;
            if (candidateIndex >= candidateSegments.size()) {
                candidateIndex -= candidateSegments.size();
            }
        }

        int splitPoint;
        if (candidateSegments.get(farthest).leftOffset < candidateSegments.get(farthest).rightOffset) {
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
        if (splitPoint >= candidateSegments.size()) {
            splitPoint -= candidateSegments.size();
        }
        else if (splitPoint < 0) {
            splitPoint += candidateSegments.size();
        }

        int startRight = splitPoint + 1;
        if (startRight >= candidateSegments.size()) startRight -= candidateSegments.size();

        splitSegments(i, splitPoint);
        splitSegments(startRight, j);
    }

    private boolean applyAngleCorrection(CalibrationStep record, float noiseLimit) {
        // If record, batAcc or batMag is null, nothing is written and false is
        // returned.
        if (record != null && record.batAcc != null) {
            float[] field = record.batMag;
            if (field != null) {
                float[] accel = record.batAcc.clone();
                float[] fieldCopy = field.clone();
                // This pass only refreshes angles[0], from which the corrected heading s is
                // derived.
                computeAzimuth(fieldCopy, accel, false);
                float s = normalizeAngle(angles[0] - noiseLimit);
                // The second pass takes fresh copies instead of reusing the arrays given to
                // computeAzimuth.
                fieldCopy = record.batMag.clone();
                accel = record.batAcc.clone();
                computeOrientation(s, fieldCopy, accel);
                record.batOrientation = calibAngles.clone();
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

    private boolean applyFilter(CalibrationStep record, boolean flag) {
        if (record != null && record.batAcc != null) {
            float[] field = record.batMag;
            if (field != null) {
                float[] accel = record.batAcc.clone();
                float[] fieldCopy = field.clone();
                computeAzimuth(fieldCopy, accel, flag);
                // flag goes straight to computeAzimuth, and the record receives a copy of angles.
                record.batOrientation = angles.clone();
                return true;
            }
        }

        return false;
    }

    private boolean findNearbyCandidate(float bearing1, float bearing2) {
        return findCandidateWithin(bearing1, bearing2, 500);
    }

    // Deals the values round the channels: value i goes to channel i % sensorChannels.length as
    // stage i % 3, so the 24 counts give each of the 8 channels one value of each stage.
    private void updateLanes(int[] offsets) {
        for (int i = 0; i < offsets.length; i++) {
            // The stage follows i % 3 but the channel follows i % sensorChannels.length. With 2
            // channels and 6 values, channel 0 gets x, z, y from 0, 2, 4, and channel 1
            // gets y, x, z from 1, 3, 5. An empty channel array with values throws
            // ArithmeticException.
            int stage = i % 3;
            int step = i % sensorChannels.length;
            switch (stage) {
                case 0:
                    sensorChannels[step].setX(offsets[i]);
                    break;
                case 1:
                    // laneStep holds nextLaneStep from the previous call. When it is zero the y
                    // value goes in directly; otherwise it goes to aux and y is zeroed.
                    if (laneStep == 0) {
                        sensorChannels[step].setY(offsets[i]);
                    }
                    else {
                        sensorChannels[step].setAux(offsets[i]);
                        sensorChannels[step].setY(0);
                    }
                    break;
                case 2:
                    if (laneStep == 0) {
                        sensorChannels[step].setAux(offsets[i]);
                        sensorChannels[step].setZ(0);
                    }
                    else {
                        sensorChannels[step].setZ(offsets[i]);
                    }
                    break;
            }
        }

        if (deviceState.enabled && currentStep != 2) {
            for (int i1 = 0; i1 < sensorChannels.length; i1++) {
                sensorChannels[i1].applyScales();
            }
        }
        // Shifts the count history one step.
        previousLaneStep = laneStep;
        laneStep = nextLaneStep;
    }

    private boolean findCandidateWithin(float bearing1, float bearing2, int hits) {
        // The first match in list order wins. mainIndex then indexes rightSegments, and it stays
        // unchanged when nothing matches.
        for (int i = 0; i < rightSegments.size(); i++) {

            if (isBetween(rightSegments.get(i).bearing, bearing1, bearing2)) {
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
            if (isBetween(bins[i].bearing, a1, a2)) {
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

            if (isBetween(bins[i].bearing, a1, a2)) {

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

    float[] rollSamples;
    private int[] zoneCounts;
    private boolean onceTiltAvg;
    private boolean firstElevLacing;
    private boolean extendedMode;
    private AuscultationSite currentSite;
    float azimuth;
    private boolean segmentsReady;
    private boolean histogramsReady;
    float[] angleBuffer;
    String accelLogPath;

    // Adds the first zone whose rule passes to the output list.
    private void collectPassingFrames(ArrayList<TouchZone> inputList, ArrayList<TouchZone> output) {
        for (TouchZone input : inputList) {
            // The flag is cleared before each rule, because most slots assign hit only when their
            // guard passes and would otherwise keep a stale value.
            input.hit = false;
            switch (input.slot) {
                case 0:
                    // Slot 0 needs at least one segment even for the target-point fallback below.
                    if (segments.isEmpty())
                        break;
                    if ((input.kind == AuscultationSite.ANTERIOR
                            && ((fitA.rate > 0.9f && fitB.rate > 1.0f) || (fitA.rate > 1.0f && fitB.rate > 0.9f)))
                            || (input.kind == AuscultationSite.POSTERIOR && !fitA.jerked && !fitB.jerked)) {
                        // The window is about ±105 degrees, with the upper bound passed first as
                        // in every containsAngle call here.
                        if (segments.get(0).getScore() > 0.0f
                                && segments.get(0).containsAngle(1.8325999f, -1.8325999f)) {
                            float[] pos = toCartesian(segments.get(0).velocity, segments.get(0).getCenter());
                            // The segment's polar position is turned into screen units: x is
                            // scaled directly, and y is shifted by a constant before scaling. Both
                            // are rounded to whole units.
                            input.polar = new PolarPoint(
                                    Math.round(pos[0] * patient.vtxUfctXSav),
                                    Math.round((pos[1] + 1.905f) * patient.vtxUfctYSav));
                            input.hit = true;
                        }
                        if (!input.hit) {
                            PolarPoint target = findTargetPoint(input.kind == AuscultationSite.POSTERIOR);
                            if (target != null) {
                                input.polar = target;
                                input.hit = true;
                            }
                        }
                    }
                    // This check applies whether the point came from the segment or from
                    // findTargetPoint. When y is below 100, a positive point needs fitA unjerked
                    // and a negative point needs fitB unjerked.
                    if (input.hit) {
                        if (input.polar.getY() < 100) {
                            input.hit = (input.polar.isPositive() && !fitA.jerked)
                                    || (input.polar.isNegative() && !fitB.jerked);
                        } else if (fitB.jerked || fitA.jerked) {
                            // When y is 100 or more and either fit jerked, the side whose opposite
                            // fit has the lower rate wins. If neither fit jerked, the hit stands.
                            input.hit = (input.polar.isPositive() && fitB.rate < fitA.rate)
                                    || (input.polar.isNegative() && fitA.rate < fitB.rate);
                        }
                    }
                    break;
                case 2:
                    if ((fitA.rate > 0.95f || fitB.rate > 0.95f)
                            && (!fitA.jerked || fitA.inverted)
                            && (!fitB.jerked || fitB.inverted)
                            && (bestZoneIndex == 2 || bestZoneIndex == 4)
                            && (binCounts[2][2] > 0 || binCounts[2][4] > 0)) {
                        // Integer percentage: counts of 17 and 3 give 1700 / 20 = 85, which
                        // passes. The other side must also have fewer than 6.
                        input.hit = (input.polar.isPositive()
                                && binCounts[2][4] * 100 / (binCounts[2][4] + binCounts[2][2]) >= 85
                                && binCounts[2][2] < 6)
                                || (input.polar.isNegative()
                                && binCounts[2][2] * 100 / (binCounts[2][2] + binCounts[2][4]) >= 85
                                && binCounts[2][4] < 6);
                    }
                    break;
                case 3:
                    input.hit = (input.polar.isNegative() && fitB.rate > fitA.rate && fitA.inverted
                            && fitA.rate > 0.8f && fitA.rate < 1.05f)
                            || (input.polar.isPositive() && fitA.rate > fitB.rate && fitB.inverted
                            && fitB.rate > 0.8f && fitB.rate < 1.05f);
                    break;
                case 4:
                    if (bestZoneIndex == 3 || bestZoneIndex == 1) {
                        input.hit = (input.polar.isNegative() && fitA.inverted
                                && fitA.rate <= 0.8f && fitA.rate >= 0.65f)
                                || (input.polar.isPositive() && fitB.inverted
                                && fitB.rate <= 0.8f && fitB.rate >= 0.65f);
                    }
                    break;
                case 5:
                    if (bestZoneIndex == 3 || bestZoneIndex == 1) {
                        input.hit = (input.polar.isNegative() && fitA.inverted
                                && fitA.rate < 0.9f && fitA.rate >= 0.45f)
                                || (input.polar.isPositive() && fitB.inverted
                                && fitB.rate < 0.9f && fitB.rate >= 0.45f);
                    }
                    break;
                case 9:
                    // Only slot 9 tests kind instead of polar, so polar is not read here.
                    input.hit = (input.kind == AuscultationSite.LEFT && fitA.rate < 0.65f)
                            || (input.kind == AuscultationSite.RIGHT && fitB.rate < 0.65f);
                    break;
                case 11:
                    if ((fitA.rate > 0.9f && fitB.rate > 1.0f) || (fitA.rate > 1.0f && fitB.rate > 0.9f)) {
                        input.hit = (input.polar.isPositive() && fitA.jerked && fitB.rate > fitA.rate
                                && fitA.inverted && fitA.roll < 0.5236f)
                                || (input.polar.isNegative() && fitB.jerked && fitA.rate > fitB.rate
                                && fitB.inverted && fitB.roll < 0.5236f);
                    }
                    break;
                case 12:
                    input.hit = (input.polar.isPositive() && fitB.rate > fitA.rate && fitA.roll < 1.0472f
                            && fitA.inverted && fitA.rate > 0.8f && fitA.rate < 1.05f)
                            || (input.polar.isNegative() && fitA.rate > fitB.rate && fitB.roll < 1.0472f
                            && fitB.inverted && fitB.rate > 0.8f && fitB.rate < 1.05f);
                    break;
                case 13:
                    input.hit = (input.polar.isPositive() && fitA.inverted
                            && fitA.rate < 0.8f && fitA.rate >= 0.35f)
                            || (input.polar.isNegative() && fitB.inverted
                            && fitB.rate < 0.8f && fitB.rate >= 0.35f);
                    break;
                case 14:
                    input.hit = (input.polar.isNegative() && fitA.rate < 0.95f && fitA.rate < fitB.rate
                            && fitA.inverted && fitA.roll < -1.0472f)
                            || (input.polar.isPositive() && fitB.rate < 0.95f && fitB.rate < fitA.rate
                            && fitB.inverted && fitB.roll < -1.0472f);
                    break;
                case 15:
                    input.hit = (input.polar.isNegative() && fitA.rate < 1.05f && fitA.rate < fitB.rate
                            && !fitA.inverted && fitA.roll < -0.7854f)
                            || (input.polar.isPositive() && fitB.rate < 1.05f && fitB.rate < fitA.rate
                            && !fitB.inverted && fitB.roll < -0.7854f);
                    break;
                case 16:
                    if (segments.isEmpty())
                        break;
                    // Slots from here on call isPositive or isNegative on input.polar without
                    // setting it, so the zone must already carry a point.
                    input.hit = segments.get(0).velocity > 45.0f
                            && ((input.polar.isPositive() && segments.get(0).containsAngle(2.0944f, 0.0f)
                            && !fitA.jerked)
                            || (input.polar.isNegative() && segments.get(0).containsAngle(0.0f, -2.0944f)
                            && !fitB.jerked));
                    break;
                case 17:
                    if (segments.size() < 2)
                        break;
                    // Needs two segments, one on each side of the vertical, checked in either
                    // order.
                    input.hit = (input.polar.isPositive() && !fitA.jerked
                            && ((segments.get(0).containsAngle(1.5708f, 0.0f)
                            && segments.get(1).containsAngle(-1.5708f, -3.14159f))
                            || (segments.get(1).containsAngle(1.5708f, 0.0f)
                            && segments.get(0).containsAngle(-1.5708f, -3.14159f))))
                            || (input.polar.isNegative() && !fitB.jerked
                            && ((segments.get(0).containsAngle(0.0f, -1.5708f)
                            && segments.get(1).containsAngle(3.14159f, 1.5708f))
                            || (segments.get(1).containsAngle(0.0f, -1.5708f)
                            && segments.get(0).containsAngle(3.14159f, 1.5708f))));
                    break;
                case 18:
                    input.hit = (input.polar.isPositive() && fitB.rate > fitA.rate && fitA.jerked
                            && fitA.inverted && fitA.rate > 0.8f && fitA.roll < 0.5236f)
                            || (input.polar.isNegative() && fitA.rate > fitB.rate && fitB.jerked
                            && fitB.inverted && fitB.rate > 0.8f && fitB.roll < 0.5236f);
                    break;
                case 19:
                    input.hit = (input.polar.isPositive() && fitA.inverted && fitA.roll < 1.0472f
                            && fitA.rate <= 0.8f && fitA.rate >= 0.65f)
                            || (input.polar.isNegative() && fitB.inverted && fitB.roll < 1.0472f
                            && fitB.rate <= 0.8f && fitB.rate >= 0.65f);
                    break;
                case 23:
                    input.hit = (input.polar.isPositive() && !fitB.jerked)
                            || (input.polar.isNegative() && !fitA.jerked);
                    break;
                default:
                    break;
            }
            if (input.hit) {
                output.add(input);
                // The scan stops at the first hit, so the output gets at most one zone per call.
                // Zones after that one keep whatever hit flag they had before, so list order
                // decides which zone wins.
                break;
            }
        }
    }

    /**
     * Order matters: bins get angles, then stats, then the zone fills, segments, candidates and
     * histograms. bestZoneIndex is chosen last from binCounts[1].
     */
    private void processFrame(float direction) {
        assignBinAngles(direction);
        computeBinStats(true);
        fillZone(bins, 2, 0);

        // The adder grows with peakOverall: 0 up to 15, 1 for 16 to 29, and 2 from 30. For
        // example, peakOverall 20 gives 1.
        int adder = 0;
        if (peakOverall < 30) {
            if (peakOverall > 15) {
                adder = 1;
            }
        }
        else
            adder = 2;

        fillZone(bins, 1, adder);
        buildSegments();
        filterCandidates();
        buildHistograms();

        // pick the zone with the highest count among bins 1..4
        bestZoneIndex = 1;
        int maxCount = binCounts[1][1];
        int curBin = 2;
        if (binCounts[1][curBin] > maxCount) {
            maxCount = binCounts[1][curBin];
            bestZoneIndex = curBin;
        }
        curBin = 3;
        if (binCounts[1][curBin] > maxCount) {
            maxCount = binCounts[1][curBin];
            bestZoneIndex = curBin;
        }
        curBin = 4;
        if (binCounts[1][curBin] > maxCount) {
            maxCount = binCounts[1][curBin];
            bestZoneIndex = curBin;
        }
    }

    // Adds the first zone whose rule passes to the output list.
    private void collectPassingTracks(ArrayList<TouchZone> inputList, ArrayList<TouchZone> output) {
        // Slot rules here depend mostly on peakNearPi, peakNearZero and the bin counts, not on the
        // fits.
        for (TouchZone input : inputList) {
            input.hit = false;
            switch (input.slot) {
                case 0:
                    if (segments.isEmpty())
                        break;
                    PolarPoint target = findTargetPoint(false);
                    if (target != null) {
                        input.polar = target;
                        input.hit = true;
                    }
                    break;
                case 2:
                    // Cases 2 and 3 fall back to hit false when there are no segments or the head
                    // angles are below their thresholds.
                    if (segments.isEmpty() || peakNearPi < 40)
                        break;
                    if (input.polar.isPositive()) {
                        input.hit = findMatchingZone(2.4435f, 0.6981f)
                                && binCounts[2][11] > binCounts[2][15];
                    } else {
                        input.hit = findMatchingZone(-0.6981f, -2.4435f)
                                && binCounts[2][15] > binCounts[2][11];
                    }
                    break;
                case 3:
                    if (segments.isEmpty() || (peakNearZero <= 40 && peakNearPi <= 40))
                        break;
                    // The sign of getBinDelta picks the side: positive favours negative points
                    // and negative favours positive ones. Zero gives no hit.
                    input.hit = (input.polar.isNegative() && getBinDelta() > 0)
                            || (input.polar.isPositive() && getBinDelta() < 0);
                    break;
                case 4:
                    if (segments.isEmpty() || (peakNearZero <= 40 && peakNearPi <= 40))
                        break;
                    if (input.polar.isNegative()) {
                        if (!segments.get(0).containsAngle(0.7854f, -0.0873f)
                                && (!segments.get(0).containsAngle(-1.9634999f, -3.14159f) || !(forwardTilt > 0.0f)))
                            break;
                        input.hit = findNearbyCandidate(2.3562f, 1.1781f)
                                && findNearbyCandidate(-0.7854f, -1.9634999f);
                    } else {
                        if (!segments.get(0).containsAngle(0.0873f, -0.7854f)
                                && (!segments.get(0).containsAngle(3.14159f, 1.9634999f) || !(forwardTilt > 0.0f)))
                            break;
                        input.hit = findNearbyCandidate(-1.1781f, -2.3562f)
                                && findNearbyCandidate(1.9634999f, 0.7854f);
                    }
                    break;
                case 5:
                    if (segments.isEmpty() || peakNearZero < 120)
                        break;
                    // Short-circuiting checks the divisor for zero before the percentage is taken.
                    // For example, 9 of 10 gives 90 and passes.
                    input.hit = (binCounts[1][11] > 0 && input.polar.isPositive()
                            && binCounts[1][19] * 100 / binCounts[1][11] > 80)
                            || (binCounts[1][15] > 0 && input.polar.isNegative()
                            && binCounts[1][7] * 100 / binCounts[1][15] > 80);
                    break;
                case 9:
                // These slots always hit. The first zone with slot 9 or 13 ends the scan unless an
                // earlier zone already hit.
                case 13:
                    input.hit = true;
                    break;
                case 10:
                    if (segments.isEmpty() || peakNearPi >= 65)
                        break;
                    input.hit = input.polar.isPositive()
                            ? findMaxBin(1, 3, 4)[1] > 10 && findMatchingZone(1.5708f, 0.0f)
                            : findMaxBin(1, 11, 12)[1] > 10 && findMatchingZone(0.0f, -1.5708f);
                    break;
                case 11:
                    if (segments.isEmpty())
                        break;
                    if (peakNearPi >= 65) {
                        // At high yaw the side with the larger count wins. Equal counts give no
                        // hit on either side.
                        input.hit = input.polar.isNegative() ? peakPositiveSide > peakNegativeSide : peakNegativeSide > peakPositiveSide;
                    } else {
                        input.hit = (input.polar.isPositive() && classifyOrientation() == 2)
                                || (input.polar.isNegative() && classifyOrientation() == 1);
                    }
                    break;
                case 12:
                    if (segments.isEmpty())
                        break;
                    input.hit = (input.polar.isPositive()
                            && (detectSide(elevation) == 1 || classifyOrientation() == 2))
                            || (input.polar.isNegative()
                            && (detectSide(elevation) == 2 || classifyOrientation() == 1));
                    break;
                case 14:
                    if (peakNearZero >= 50)
                        break;
                    // rowDelta is declared here but stays in scope for the whole switch block. That
                    // is why case 15 assigns it instead of declaring it again.
                    int rowDelta = binCounts[2][15] + binCounts[2][7] - (binCounts[2][11] + binCounts[2][19]);
                    // Case 14 hits on the sign that case 15 rejects. A rowDelta of zero fails both.
                    input.hit = (input.polar.isNegative() && rowDelta < 0) || (input.polar.isPositive() && rowDelta > 0);
                    break;
                case 15:
                    if (peakNearZero >= 50)
                        break;
                    rowDelta = binCounts[2][15] + binCounts[2][7] - (binCounts[2][11] + binCounts[2][19]);
                    input.hit = (input.polar.isNegative() && rowDelta > 0) || (input.polar.isPositive() && rowDelta < 0);
                    break;
                case 16:
                    // Needs a leading segment with strength of at least 60.
                    if (segments.isEmpty() || segments.get(0).strength < 60)
                        break;
                    input.hit = (input.polar.isPositive() && segments.get(0).containsAngle(1.5708f, 0.6981f))
                            || (input.polar.isNegative() && segments.get(0).containsAngle(-0.6981f, -1.5708f));
                    break;
                case 17:
                    if (segments.isEmpty() || peakNearZero > 100)
                        break;
                    if (input.polar.isNegative()) {
                        if (!findMatchingZone(3.14159f, 1.9634999f))
                            break;
                        int firstStrength = segments.get(mainIndex).strength;
                        if (!findMatchingZone(-0.3927f, -1.4835f))
                            break;
                        int secondStrength = segments.get(mainIndex).strength;
                        // Both candidates must lie within 25 of their windows. The windows mirror
                        // the positive branch across zero.
                        input.hit = findCandidateWithin(-1.6580999f, -2.3561902f, 25)
                                && findCandidateWithin(1.0472f, 0.5236f, 25);
                    } else {
                        if (!findMatchingZone(-1.9634999f, -3.14159f))
                            break;
                        int firstStrength = segments.get(mainIndex).strength;
                        if (!findMatchingZone(1.4835f, 0.3927f))
                            break;
                        int secondStrength = segments.get(mainIndex).strength;
                        input.hit = findCandidateWithin(2.3561902f, 1.6580999f, 25)
                                && findCandidateWithin(-0.5236f, -1.0472f, 25);
                    }
                    break;
                case 18:
                    if (segments.isEmpty())
                        break;
                    if (peakNearPi >= 20) {
                        input.hit = (input.polar.isPositive() && peakNegativeSide < 10)
                                || (input.polar.isNegative() && peakPositiveSide < 10);
                    } else {
                        // Below 20 yaw, any zone with this slot hits as long as a segment exists.
                        input.hit = true;
                    }
                    break;
                case 19:
                    if (segments.isEmpty())
                        break;
                    input.hit = (input.polar.isPositive() && detectSide(elevation) == 3)
                            || (input.polar.isNegative() && detectSide(elevation) == 4);
                    break;
                case 200:
                    if (segments.isEmpty())
                        break;
                    // Picks the first segment with a positive score inside ±90 degrees, not the
                    // strongest one.
                    for (int i = 0; i < segments.size(); i++) {
                        if (segments.get(i).getScore() > 0.0f
                                && segments.get(i).containsAngle(1.5708f, -1.5708f)) {
                            float[] pos = toCartesian(segments.get(i).velocity, segments.get(i).getCenter());
                            input.polar = new PolarPoint(
                                    Math.round(pos[0] * patient.vtxUfctXSav),
                                    Math.round((pos[1] + 1.905f) * patient.vtxUfctYSav));
                            // The label shows the segment centre in whole degrees, truncated. For
                            // example, a centre of 0.7854 rad gives "PD 45".
                            input.name = "PD " + Integer.toString((int) (segments.get(i).getCenter() * 180.0f / 3.14159f));
                            input.hit = true;
                            break;
                        }
                    }
                    break;
                case 22:
                    if (segments.isEmpty())
                        break;
                    for (int i = 0; i < segments.size(); i++) {
                        if (segments.get(i).getScore() > 0.0f
                                && segments.get(i).containsAngle(1.5708f, -1.5708f)) {
                            float[] pos = toCartesian(segments.get(i).velocity, segments.get(i).getCenter());
                            input.polar = new PolarPoint(
                                    Math.round(pos[0] * patient.vtxUfctXSav),
                                    Math.round((pos[1] + 1.905f) * patient.vtxUfctYSav));
                            input.name = "PD " + Integer.toString((int) (segments.get(i).getCenter() * 180.0f / 3.14159f));
                            input.hit = true;
                            break;
                        }
                    }
                    // Unlike slot 200, this slot falls back to locatePeak when no segment
                    // fits. It still needs at least one segment to reach this point.
                    if (!input.hit) {
                        PolarPoint fallback = locatePeak(true);
                        if (fallback != null) {
                            input.polar = fallback;
                            input.hit = true;
                        }
                    }
                    break;
                case 23:
                    if (segments.isEmpty())
                        break;
                    // Each side needs a specific bestZoneIndex and a count below 10.
                    input.hit = (input.polar.isPositive() && bestZoneIndex == 17 && peakNegativeSide < 10)
                            || (input.polar.isNegative() && bestZoneIndex == 9 && peakPositiveSide < 10);
                    break;
                default:
                    break;
            }
            if (input.hit) {
                output.add(input);
                break;
            }
        }
    }

    private static int slotCount = 4;
    private float[] pendingParams;
    private float[] deviceParams;
    private float[] rightLevels;
    private float[] leftLevels;
    private int[][] calRight;
    private int[][] calCenter;
    ArrayList<CalibrationStep> primaryItems;
    private int[][] calLeft;
    private float[] newRightFactors;
    private float[] newLeftFactors;
    ArrayList<CalibrationStep> seatedItems;
    ArrayList<CalibrationStep> supineItems;
    ArrayList<CalibrationStep> lateralItems;
    private Sensor sensor;
    private CalibrationMarker callback = null;
    private double scale;
    private boolean loggingEnabled;
    private boolean started;
    private boolean done;
    boolean needsBaseline;
    boolean baselineSet;
    boolean showHints;
    boolean showLabels;
    boolean showGrid;
    boolean showTimer;
    private Posture scanPosture;
    public float tilt;
    private int width;
    private int height;
    private int itemIndex;
    private int lastItemIndex;
    private int frontViewIndex;
    private int backViewIndex;
    private int scanIndex;
    private int count;
    private String vectorLogPath;
    private String arrayLogPath;
    private boolean reviewMode;
    private boolean scanning;
    Tracker[] rightMarkers;
    Tracker[] leftMarkers;
    public ArrayList<Tracker> seatedMarkers;
    public ArrayList<Tracker> supineMarkers;
    public ArrayList<Tracker> lateralMarkers;
    private int markerCount;
    private int calMode;
    private int calTarget;
    private int channelLayout;
    ArrayList<CalibrationStep> extraItems;
    private ArrayList<TouchZone>[] defaultSteps;
    private ArrayList<TouchZone> pendingSteps;
    private ArrayList<TouchZone> doneSteps;
    ArrayList<TouchZone> emZones;
    ArrayList<TouchZone> defaultZones;
    ArrayList<TouchZone> genderedZones;
    private int caseType;
    private float[] lastReading;
    private boolean sensorsReady;
    boolean emFieldMode;
    private boolean autoAdvance;
    private boolean autoStart;
    private int scriptIndex;
    boolean scriptPaused;
    boolean scriptMode;
    public float zoom;
    public float[] rightCurve;
    public float[] leftCurve;
    private int pendingCount;
    private boolean pendingFlag;
    private float[] pendingValues;
    private boolean showOverlay;
    private boolean overlayMoved;
    private boolean soundEnabled;
    private int volume;
    String magneticLogPath;
    private int viewX;
    private int viewY;
    private boolean reportPending;
    private boolean reportEnabled;
    float[] angleAccumulator;

    /**
     * Returns 0 when no device is present or it is not connected.
     */
    int getSignalLevel() {
        MonitorState device = this.deviceState;
        if (device != null && device.isConnected()) {
            return this.deviceState.signalLevel;
        }
        return 0;
    }

    AuscultationSite getAspect() {
        return facing;
    }

    boolean isDeviceReady() {
        MonitorState device = this.deviceState;
        if (device != null) {
            return device.ready;
        }
        return false;
    }

    /**
     * currentStep is 1 during level calibration, 2 during factor calibration, and 0 when idle.
     */
    boolean isCalibrating() {
        return currentStep > 0;
    }

    void finishReport(String text) {
        reportPending = false;
        if (loggingEnabled) {
            writeLog(text);
        }
    }

    /**
     * Only step positions 1, 2 and 3 map to a view, and any other position is ignored. This call
     * does not advance scriptIndex; nextScriptStep does that and wraps back to 0.
     */
    void applyScriptStep() {
        if (scriptMode && scriptIndex < calibrationSamples.size() && !scriptPaused) {
            int stepPosition = calibrationSamples.get(scriptIndex).type;
            Posture posture;
            AuscultationSite stepAspect;
            PolarPoint point;
            if (stepPosition != 1) {
                if (stepPosition != 2) {
                    if (stepPosition != 3) {
                        return;
                    }
                    posture = Posture.SUPINE;
                    stepAspect = AuscultationSite.ANTERIOR;
                    point = new PolarPoint(65, 300);
                } else {
                    posture = Posture.SEATED;
                    stepAspect = AuscultationSite.POSTERIOR;
                    point = new PolarPoint(-100, 220);
                }
            } else {
                posture = Posture.SEATED;
                stepAspect = AuscultationSite.ANTERIOR;
                point = new PolarPoint(35, 80);
            }
            setPose(posture, stepAspect, point);
        }
    }

    // Appends one line of report text to the log at accelLogPath.
    private void writeLog(String text) {
        DataFiles.writeText(accelLogPath, text + "\r\n", true);
    }

    /**
     * Restores the case's CPU roll table from the rolls saved with the patient, so review uses
     * the recorded rolls instead of measuring new ones.
     */
    private void restoreCase() {
        patient.cpuRollsRawCase = patient.cpuRollsRawSav.clone();
        patient.hasSeatedCPUrollForCase = true;
    }

    // The front view shows the anterior side and the back view the posterior side.
    private void setFrontView(boolean front) {
        facing = front ? AuscultationSite.ANTERIOR : AuscultationSite.POSTERIOR;
    }

    Posture getScanPosture() {
        return scanPosture;
    }

    void clearCalibration() {
        currentStep = 0;
    }

    boolean isReportReady() {
        return reportPending && reportEnabled;
    }

    PolarPoint getTarget() {
        return angleRange;
    }

    /**
     * Setting modeFixed stops a later setDeviceVersion from replacing this mode with the one it
     * infers.
     */
    void setDeviceMode(int mode) {
        // 255 means the device reported no mode
        if (mode != 255) {
            MonitorState device = this.deviceState;
            device.setMode(mode);
            device.modeFixed = true;
        }
    }

    cStandardizedPatient getPatient() {
        return patient;
    }

    /**
     * Major version 2 or higher switches to protocol 1. The mode is only inferred when
     * setDeviceMode has not fixed it: majors 1–2 give mode 2, majors 3–5 give mode 3, and any
     * other major leaves the mode as it was.
     */
    void setDeviceVersion(int major, int minor) {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.setMajorVersion(major);
            this.deviceState.minorVersion = minor;
            if (this.deviceState.getMajorVersion() >= 2) {
                this.deviceState.protocol = 1;
            }
            if (!this.deviceState.modeFixed) {
                int version = this.deviceState.getMajorVersion();
                if (version != 1 && version != 2) {
                    if (version == 3 || version == 4 || version == 5) {
                        this.deviceState.setMode(3);
                    }
                } else {
                    this.deviceState.setMode(2);
                }
            }
        }
    }

    /**
     * Cycles 0–7 to match the 8 rows allocated in startFactorCalibration.
     */
    void nextCalRow() {
        if (++calRow > 7) {
            calRow = 0;
        }
    }

    /**
     * The blocks are stored before sending, so applyBlocks sees the new values.
     */
    void setDeviceBlocks(int[] rightBlocks, int[] leftBlocks) {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.rightBlocks = rightBlocks;
            device.leftBlocks = leftBlocks;
            applyBlocks();
        }
    }

    boolean isScanning() {
        return scanning;
    }

    /**
     * The index starts at -1, so getScanStep returns null until the first nextScanStep, which
     * yields element 0. Steps are built only once, on the first scan.
     */
    void startScan() {
        if (scanPointsByPosture == null) {
            buildSeatedPoints();
        }
        scanPosture = Posture.SEATED;
        scanIndex = -1;
        resetBaseline();
        scanning = true;
    }

    void readDeviceBlocks(byte[] data, boolean right) {
        MonitorState device = this.deviceState;
        if (device != null) {
            int[] blocks;
            if (right) {
                blocks = device.rightBlocks;
            } else {
                blocks = device.leftBlocks;
            }
            // Data whose length differs from the stored block array is dropped without a change.
            // The & 0xff turns each signed byte into 0–255, so -1 becomes 255.
            if (data.length == blocks.length) {
                for (int index = 0; index < blocks.length; index++) {
                    blocks[index] = data[index] & 0xff;
                }
            }
        }
    }

    boolean hasEnoughSamples() {
        return readingCount >= 10;
    }

    void nextScriptStep() {
        if (++scriptIndex >= calibrationSamples.size()) {
            scriptIndex = 0;
        }
    }

    /**
     * Model choice goes in this order: EM field mode, then a nonzero genderSav, then the default
     * model. Review mode skips all model setup and only restores the case for case type 5. A null
     * patient is stored and nothing else happens.
     */
    void setPatient(cStandardizedPatient patient) {
        this.patient = patient;
        if (patient != null) {
            if (!reviewMode) {
                if (emFieldMode) {
                    setup();
                } else if (patient.genderSav != cStandardizedPatient.GENDER_FEMALE) {
                    buildPointTables();
                } else {
                    buildPointTable();
                }
                this.patient.PlusInitCPUrolls();
                cStandardizedPatient current = this.patient;
                current.hasSeatedCPUrollForCase = false;
                // Both field models attach to the same emFieldRef of the patient.
                if (emFieldMode) {
                    fitA.setCalibration(current.emFieldRef);
                    fitB.setCalibration(this.patient.emFieldRef);
                }
            } else if (caseType == 5) {
                restoreCase();
            }
        }
    }

    /**
     * Percent values are stored as fractions, so 95 becomes 0.95. Nothing happens unless both
     * arrays match the device's current factor lengths. Model "B01" ignores the inputs and gets
     * fixed tables, but it is still marked factorsSet and sent.
     */
    void setDeviceFactors(int[] rightPercent, int[] leftPercent) {
        MonitorState device = this.deviceState;
        if (device != null && rightPercent.length == device.rightFactors.length
                && leftPercent.length == device.leftFactors.length) {
            if (!device.description.equals("B01")) {
                int index = 0;
                while (true) {
                    MonitorState current = this.deviceState;
                    float[] rightFactors = current.rightFactors;
                    if (index >= rightFactors.length) {
                        break;
                    }
                    rightFactors[index] = rightPercent[index] / 100.0F;
                    current.leftFactors[index] = leftPercent[index] / 100.0F;
                    index++;
                }
            } else {
                // fixed factors for this model
                MonitorState current = this.deviceState;
                current.rightFactors = new float[]{0.95F, 1.1F, 0.89F, 0.84F, 0.9F, 1.0F, 1.3F, 0.8F};
                current.leftFactors = new float[]{0.95F, 0.95F, 0.82F, 0.87F, 1.1F, 1.42F, 1.05F, 0.84F};
            }
            this.deviceState.factorsSet = true;
            applyFactors();
        }
    }

    /**
     * Each level is rounded and cast to a byte, so values over 127 wrap to negative.
     */
    byte[] getLevelBytes(boolean right) {
        float[] levels;
        if (right) {
            levels = rightLevels;
        } else {
            levels = leftLevels;
        }
        byte[] bytes = new byte[levels.length];
        for (int index = 0; index < levels.length; index++) {
            bytes[index] = (byte) Math.round(levels[index]);
        }
        return bytes;
    }

    void setExamTable(cRoomExamTable examTable) {
        this.examTable = examTable;
    }

    /**
     * The device takes the arrays themselves, not copies. startFactorCalibration allocates fresh
     * arrays, so a later calibration does not overwrite the applied set.
     */
    void applyCalibration() {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.rightFactors = newRightFactors;
            device.leftFactors = newLeftFactors;
        }
    }

    /**
     * Each value is followed by a space, including the last one.
     */
    String getLevelText(boolean right) {
        float[] levels;
        if (right) {
            levels = rightLevels;
        } else {
            levels = leftLevels;
        }
        String text = "";
        for (int index = 0; index < levels.length; index++) {
            text = text + Integer.toString(Math.round(levels[index])) + " ";
        }
        return text;
    }

    void sendParams() {
        setDeviceParams(deviceParams);
    }

    void startLevelCalibration() {
        SensorChannel[] channels = sensorChannels;
        rightLevels = new float[channels.length];
        leftLevels = new float[channels.length];
        readingCount = 0;
        currentStep = 1;
    }

    /**
     * The snapshots are clones, so later filter updates don't alter the vectors this orientation
     * came from. When getRotationMatrix returns false, orientation keeps its previous values.
     */
    void computeOrientation() {
        float[] rotation = new float[9];
        fieldSnapshot = phoneField.clone();
        float[] gravityCopy = gravitySnapshot = phoneGravity.clone();
        if (SensorManager.getRotationMatrix(rotation, inclinationMatrix, gravityCopy, fieldSnapshot)) {
            SensorManager.getOrientation(rotation, currentAngles);
        }
    }

    void setDeviceParams(float[] params) {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.params = params;
        }
    }

    void setDeviceRange(int low, int high) {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.range = new int[]{low, high};
            device.updateRange();
        }
    }

    void showBackView() {
        setFrontView(false);
    }

    CalibrationStep getCurrentItem() {
        int index = itemIndex;
        if (index > -1) {
            ArrayList<CalibrationStep> list = activeRecords;
            if (list != null && index < list.size()) {
                return activeRecords.get(itemIndex);
            }
        }
        return null;
    }

    /**
     * Averages the 8 calibration rows per channel and turns each mean into a gain of 93 divided by
     * the mean. A mean of 93 gives 1.0 and a mean of 46.5 gives 2.0. It needs
     * startFactorCalibration first and at most 8 channels, since the mean arrays hold 8 slots.
     */
    boolean computeFactors() {
        float[] rightMeans = new float[8];
        float[] leftMeans = new float[8];
        for (int channel = 0; channel < sensorChannels.length; channel++) {
            int rightSum = 0;
            int leftSum = 0;
            for (int row = 0; row < 8; row++) {
                rightSum += calRight[row][channel];
                leftSum += calLeft[row][channel];
            }
            rightMeans[channel] = rightSum / 8.0F;
            leftMeans[channel] = leftSum / 8.0F;
        }
        boolean outOfRange = false;
        // Once any channel goes over 2.554 on either side, outOfRange stays true, so the result is
        // true only when every gain is within the limit. A mean of 36 gives 93/36 ≈ 2.583, which
        // fails. The new factor arrays are filled even when false is returned.
        for (int channel = 0; channel < sensorChannels.length; channel++) {
            float[] rightFactors = newRightFactors;
            rightFactors[channel] = 93.0F / rightMeans[channel];
            float leftFactor = newLeftFactors[channel] = 93.0F / leftMeans[channel];
            if (!outOfRange && !(rightFactors[channel] > 2.554F) && !(leftFactor > 2.554F)) {
                outOfRange = false;
            } else {
                outOfRange = true;
            }
        }
        return !outOfRange;
    }

    void resetBaseline() {
        angleAccumulator = new float[3];
        needsBaseline = true;
        baselineSet = false;
    }

    boolean isCalibrationDone() {
        return filledRows == 255;
    }

    String getFactorsText() {
        String text = "Rt: " + DataFiles.formatFloats(newRightFactors);
        String withLeft = text + "\r\nLf: ";
        return withLeft + DataFiles.formatFloats(newLeftFactors);
    }

    int getCalMode() {
        return calMode;
    }

    /**
     * Each factor is sent as a whole percent, so 1.42 becomes 142. Java bytes are signed, so
     * values above 127 show as negative and must be read back with & 0xff. The 2.554 limit keeps a
     * factor at 255 or below, since 2.554 × 100 rounds to 255, while 2.555 would round to 256 and
     * wrap to 0.
     */
    byte[] getFactorBytes(boolean right) {
        float[] factors;
        if (right) {
            factors = newRightFactors;
        } else {
            factors = newLeftFactors;
        }
        byte[] bytes = new byte[factors.length];
        for (int index = 0; index < factors.length; index++) {
            bytes[index] = (byte) Math.round(factors[index] * 100.0F);
        }
        return bytes;
    }

    int getChannelLayout() {
        return channelLayout;
    }

    /**
     * All three matrices are 8 rows by 8 channels and are filled row by row as calRow advances.
     */
    void startFactorCalibration() {
        calRow = 0;
        filledRows = 0;
        Class intType = int.class;
        calRight = (int[][]) Array.newInstance(intType, 8, 8);
        calCenter = (int[][]) Array.newInstance(intType, 8, 8);
        calLeft = (int[][]) Array.newInstance(intType, 8, 8);
        newRightFactors = new float[8];
        newLeftFactors = new float[8];
        currentStep = 2;
    }

    /**
     * Records the device's current factors first, then the new factors, then the 8 raw rows as
     * right, center and left. calMode 0 is labelled dual and any other value single. An empty
     * folder writes nothing.
     */
    void saveCalibration(String folder, String suffix) {
        if (!folder.isEmpty()) {
            String path = folder + "phSclCalData_" + deviceState.description + "-" + suffix + ".txt";
            String text = deviceState.appName + ", ";
            text = text + "ver " + Integer.toString(deviceState.getMajorVersion()) + "." + Integer.toString(deviceState.minorVersion) + ", ";
            text = text + "batt " + String.format("%.1f", Float.valueOf(deviceState.batteryVolts)) + "v\r\n";
            text = text + "Rt blk:" + DataFiles.joinInts(getCounts(true)) + "\r\n";
            text = text + "Lf blk:" + DataFiles.joinInts(getCounts(false)) + "\r\n";
            text = text + "Rt factors:" + DataFiles.formatFloats(deviceState.rightFactors) + "\r\n";
            text = text + "Lf factors:" + DataFiles.formatFloats(deviceState.leftFactors) + "\r\n\r\n";
            text = text + "Updated (";
            StringBuilder builder;
            String mode;
            if (calMode == 0) {
                builder = new StringBuilder();
                builder.append(text);
                mode = "dual)";
            } else {
                builder = new StringBuilder();
                builder.append(text);
                mode = "sigle)";
            }
            text = builder.append(mode).toString() + "\r\n";
            text = text + "Rt factors:" + DataFiles.formatFloats(newRightFactors) + "\r\n";
            text = text + "Lf factors:" + DataFiles.formatFloats(newLeftFactors) + "\r\n\r\n";
            for (int row = 0; row < 8; row++) {
                text = text + DataFiles.joinIntsFrom(calRight[row], 0, "");
                text = text + ", ";
                text = text + DataFiles.joinIntsFrom(calCenter[row], 0, "");
                text = text + ", ";
                text = text + DataFiles.joinIntsFrom(calLeft[row], 0, "");
                text = text + "\r\n";
            }
            DataFiles.writeText(path, text, true);
        }
    }

    String getReviewItemName() {
        if (reviewMode && itemIndex < primaryItems.size()) {
            return primaryItems.get(itemIndex).name;
        }
        return null;
    }

    /**
     * Keeps returning the current item until it is done, and moves ahead by at most one item per
     * call. Past lastItemIndex it returns null and leaves itemIndex unchanged. The front and back
     * view only switch for case type 8, on the items at frontViewIndex and backViewIndex.
     */
    CalibrationStep nextItem() {
        CalibrationStep item = getCurrentItem();
        if (item != null && !item.isActive()) {
            return item;
        }
        int index = itemIndex;
        if (index + 1 <= lastItemIndex) {
            boolean front = true;
            itemIndex = index + 1;
            CalibrationStep next = getCurrentItem();
            if (caseType == 8) {
                int current = itemIndex;
                if (current != frontViewIndex) {
                    if (current == backViewIndex) {
                        front = false;
                        setFrontView(front);
                    }
                } else {
                    setFrontView(front);
                }
            }
            if (next != null && next.finished) {
                resetBaseline();
            }
            return next;
        }
        return null;
    }

    void previousIndex() {
        if (--itemIndex < 0) {
            itemIndex = 0;
        }
    }

    /**
     * The orientation is refreshed first, so the seated start uses the current azimuth and not a
     * stale one.
     */
    void markSeatedStart() {
        updateOrientation();
        if (posture.isSeated()) {
            examTable.SetCPUseatedAzStart(currentAngles[0]);
        } else {
            examTable.ClearCPUseatedAzStart();
        }
    }

    /**
     * Walks SEATED, then SUPINE, then SUPINE_30DEG, then LATERAL_LEFT, and ends with ANY and null.
     * A posture with an empty list is passed over through the recursion, but one whose list is
     * null ends the walk with null at once.
     */
    TouchZone nextScanStep() {
        if (scanPointsByPosture[scanPosture.ordinal()] == null) {
            return null;
        }
        if (scanIndex + 1 < scanPointsByPosture[scanPosture.ordinal()].size()) {
            scanIndex++;
            return scanPointsByPosture[scanPosture.ordinal()].get(scanIndex);
        }
        // move on to the next posture once this one has no steps left
        Posture posture;
        switch (scanPosture) {
            case SEATED:
                posture = Posture.SUPINE;
                break;
            case SUPINE:
                posture = Posture.SUPINE_30DEG;
                break;
            case SUPINE_30DEG:
                posture = Posture.LATERAL_LEFT;
                break;
            default:
                posture = Posture.ANY;
                break;
        }
        scanPosture = posture;
        if (scanPosture != Posture.ANY) {
            // A new posture starts again at -1, so the recursive call returns its element 0.
            scanIndex = -1;
            return nextScanStep();
        }
        return null;
    }

    /**
     * The voltage is kept on the device for later reports and also appended with a timestamp to
     * that device's battery file.
     */
    void logBattery(String folder, float volts) {
        MonitorState device = this.deviceState;
        if (device != null) {
            device.batteryVolts = volts;
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " "
                    + String.format("%.1f", Float.valueOf(volts)) + "\r\n";
            DataFiles.writeText(folder + this.deviceState.appName + " - batt.txt", line, true);
        }
    }

    int getCaseType() {
        return caseType;
    }

    void logDeviceEvent(String folder, String message) {
        if (deviceState != null) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " " + message
                    + "\r\n";
            DataFiles.writeText(folder + deviceState.appName + " - BDT.txt", line, true);
        }
    }

    /**
     * Returns null while scanIndex is -1 or past the end of the current posture's list.
     */
    TouchZone getScanStep() {
        int index = this.scanIndex;
        if (index > -1 && index < scanPointsByPosture[scanPosture.ordinal()].size()) {
            return scanPointsByPosture[scanPosture.ordinal()].get(this.scanIndex);
        }
        return null;
    }

    /**
     * The lists are parallel by index. Entries holding exactly 3 values go to the vector log and
     * all others to the array log. Nothing is written when no entry was logged.
     */
    void saveLogs() {
        if (timestamps.size() > 0) {
            String arrayText = "";
            String vectorText = "";
            for (int index = 0; index < timestamps.size(); index++) {
                String line = Long.toString(timestamps.get(index).longValue()) + "," + Integer.toString(indexHistory.get(index).intValue())
                        + "," + DataFiles.formatFloats(rawSamples.get(index)) + "\r\n";
                if (rawSamples.get(index).length == 3) {
                    vectorText = vectorText + line;
                } else {
                    arrayText = arrayText + line;
                }
            }
            DataFiles.overwriteText(arrayLogPath, arrayText);
            DataFiles.overwriteText(vectorLogPath, vectorText);
        }
    }

    /**
     * Every value, the last included, is followed by a comma. Column 3 has raw values only and
     * gives a space otherwise.
     */
    String channelText(boolean raw, int column) {
        String text = "";
        for (int channel = 0; channel < sensorChannels.length; channel++) {
            if (column == 0) {
                int value = raw ? sensorChannels[channel].getX() : sensorChannels[channel].getXExcess();
                text = text + Integer.toString(value);
            } else if (column == 1) {
                int value = raw ? sensorChannels[channel].getY() : sensorChannels[channel].getYExcess();
                text = text + Integer.toString(value);
            } else if (column == 2) {
                int value = raw ? sensorChannels[channel].getZ() : sensorChannels[channel].getZExcess();
                text = text + Integer.toString(value);
            } else if (column == 3) {
                if (raw) {
                    text = text + Integer.toString(sensorChannels[channel].getAux());
                } else {
                    text = text + " ";
                }
            } else if (column == 4) {
                // interleaved order over channels and right/center/left values
                int index = (channel * 3 + 5) % 8;
                int kind = index % 3;
                int value;
                if (kind != 0) {
                    if (kind == 1) {
                        value = sensorChannels[index].getYExcess();
                    } else {
                        value = sensorChannels[index].getXExcess();
                    }
                } else {
                    value = sensorChannels[index].getZExcess();
                }
                text = text + Integer.toString(value);
            }
            text = text + ",";
        }
        return text;
    }

    /**
     * Filters are read first so that the logged field, the azimuth and the magnitude all come from
     * the same sample. The magnitude is the vector length: a field of (30, 40, 0) logs 50.00.
     */
    void logMagnetic() {
        if (!magneticLogPath.isEmpty()) {
            readFilters();
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " "
                    + DataFiles.formatFloats(phoneField) + ", ";
            computeOrientation();
            line = line + String.format("%.2f", Float.valueOf(currentAngles[0])) + ", ";
            line = line + String.format("%.2f",
                    Float.valueOf((float) Math.sqrt(Math.pow(phoneField[0], 2.0) + Math.pow(phoneField[1], 2.0) + Math.pow(phoneField[2], 2.0))))
                    + "\r\n";
            DataFiles.writeText(magneticLogPath, line, true);
        }
    }

    /**
     * Stops at 0, so from the first item it returns that same item again.
     */
    CalibrationStep previousItem() {
        if (--itemIndex < 0) {
            itemIndex = 0;
        }
        return getCurrentItem();
    }

    /**
     * The device header is written only when the file does not exist yet, and every call appends
     * one entry. channelLayout 0 writes right, center and left columns; any other layout writes
     * right, filtered right and left.
     */
    void saveData(String folder, String suffix) {
        if (!folder.isEmpty()) {
            String header;
            if (channelLayout == 0) {
                header = "Raw[R,C,L]: " + channelText(true, 0);
                header = header + " " + channelText(true, 1);
                header = header + " " + channelText(true, 2);
                header = header + "\r\nCln[R,C,L]: " + channelText(false, 0);
                header = header + " " + channelText(false, 1);
                header = header + " ";
            } else {
                header = "Raw[R,fR,L]: " + channelText(true, 0);
                header = header + " " + channelText(true, 3);
                header = header + " " + channelText(true, 2);
                header = header + "\r\nCln[R,fR,L]: " + channelText(false, 0);
                header = header + " " + channelText(true, 3);
                header = header + " ";
            }
            String entry = new StringBuilder().append(header).append(channelText(false, 2)).toString() + "\r\n\r\n";
            String fileName = "phData_" + deviceState.description + "-" + suffix + ".txt";
            if (!DataFiles.fileExists(folder + fileName)) {
                String info = deviceState.appName + ", ";
                info = info + "ver " + Integer.toString(deviceState.getMajorVersion()) + "." + Integer.toString(deviceState.minorVersion) + ", ";
                info = info + "batt " + String.format("%.1f", Float.valueOf(deviceState.batteryVolts)) + "v\r\n";
                info = info + "Rt blk:" + DataFiles.joinInts(getCounts(true)) + "\r\n";
                info = info + "Lf blk:" + DataFiles.joinInts(getCounts(false)) + "\r\n\r\n";
                DataFiles.writeText(folder + fileName, info, true);
            }
            DataFiles.writeText(folder + fileName, entry, true);
        }
    }

    private static final PolarPoint ORIGIN = new PolarPoint(0,0);
    /**
     * This is the row recordSample writes channel 0 into; the later channels go to the rows before
     * it.
     */
    private int                calRow;
	ArrayList<CalibrationStep>		activeRecords, tableSteps, magSteps;
	float[]    magVector;
	private int[]               rawCounts;



	private boolean			collectSamples;
	private boolean			hasGyro,
							isFlat, isStable, magSynced, isMoving, accelerometerReady, fieldReady,
							targetReached, accurate;
    private Posture		    endPosture;

	private int     		bestIndex, leftIndex, itemLimit,
							bestFrame, currentRow;
	private boolean			hasOrientation, finished2;
    private int             rowCount;
    private ArrayList<Long> sampleTimes;
    private int                 secondaryMode;
	private boolean 		isMagneticValid;
	boolean hasReference;
	private boolean dirty;
	private int guideIndex;
	boolean guideStarted, guideActive;
	private boolean		    isTilted, hasSample, hasCachedY, hasCachedBinDelta, isInverted,
							isMirror2, hasOffset, calibReady, angleSettled, isFirstRun, active5, activeFlag;
    private int             rotation2;
	String fileNameSuffix;
	private boolean						isPaused2;
    public int              selectedItem;
    private boolean rangeCalibration, samplesSkipped;
	private int skippedCount;
	private List<float[]> magSamples;
    private SensorEventListener orientationListener;

    /**
     * Steps backward through scanPointsByPosture. At the start of a posture's list it moves to the
     * previous posture (LATERAL_LEFT, SUPINE_30DEG, SUPINE, SEATED) and returns that list's last
     * item. It returns null only at item 0 of SEATED. Any other posture wraps to the end of its own list,
     * and the list it lands on must be non-empty.
     */
    TouchZone previousStep() {
		if (bestFrame == 0 && endPosture==Posture.SEATED) return null;
		if (bestFrame-1 >-1) { bestFrame--; return scanPointsByPosture[endPosture.ordinal()].get(bestFrame);}
		// reculer en sens inversé?
		switch (endPosture) {
			case LATERAL_LEFT: 		endPosture=Posture.SUPINE_30DEG; break;
            case SUPINE_30DEG:	    endPosture=Posture.SUPINE; break;
			case SUPINE: 			endPosture=Posture.SEATED; break;
            default: break;
		}
		bestFrame = scanPointsByPosture[endPosture.ordinal()].size()-1;
		return scanPointsByPosture[endPosture.ordinal()].get(bestFrame);
	}

    /**
     * One-shot read: returns true once per set of isPaused2, clearing it.
     */
    boolean consumePendingFlag() {
		if (isPaused2) {
			isPaused2 = false;
			return true;
		}
		return false;
	}
	
	void setPostureListener(PostureCallback listener) {
		postureListener = listener;
	}

	boolean isMagneticValid() {
		return isMagneticValid;
	}

	/**
	 * itemLimit only grows, and stays one past the highest itemIndex reached.
	 */
	void advanceStep() { if (itemIndex>=itemLimit) itemLimit=itemIndex+1;}


	 /**
	  * Same order and null-skipping as selectStep, so a position in this list is a valid
	  * selectStep value.
	  */
	 List<String> describeSteps() {
        List<String> array = new ArrayList<String>();
        if (altPointsByPosture!= null)
        for (int i=0;i<altPointsByPosture.length;i++){
            if (altPointsByPosture[i]!= null)
            for (TouchZone zone : altPointsByPosture[i]) {
                array.add(zone.anchor.name() +"-"+ zone.kind.name()+" "+zone.name);
            }
        }
        return array;
    }

    /**
     * value is a flat index across the non-null lists in order. With sizes 3 and 2, value 4 picks
     * item 1 of the second list. A value past the total selects nothing. altPointsByPosture must
     * be non-null and value non-negative.
     */
    void selectStep(int value){
        int sum = 0;
        for (int i=0;i<altPointsByPosture.length;i++){
            if (altPointsByPosture[i]!= null) {
                if ((sum + altPointsByPosture[i].size()) > value) {
                    value -= sum;
                    TouchZone zone = altPointsByPosture[i].get(value);
                    setPose(zone.anchor, zone.kind, zone.polar);
                    break;
                }
                sum += altPointsByPosture[i].size();
            }
        }
    }

    void setPose(Posture posture, AuscultationSite side, PolarPoint point) {
        this.posture=posture;
        this.facing =side;
        angleRange = point;
    }


    /**
     * Sensors are stopped before anything is written. Only modes 7, 1, 5, 6 and 2 append
     * per-record lines; 8 and 3 write through their own savers, and other modes write nothing. The
     * millisecond suffix gives each export its own file.
     */
    int exportData(String patientFileName, String headerLine,String exportInfo,String customFileName) {
		setSensorsActive(false);
		ArrayList<CalibrationStep> data = null;
		String storedFileName = "";
		switch (activeExportMode) {
			case 7:
			case 1:
			// Mode 7 shares this branch and differs only in the flag passed here.
			case 5: saveCalibration(patientFileName,activeExportMode==7);
					patient.UpdateMissingCalibVarNames();
					setPatient(patient);
					storedFileName=exportInfo +patient.fileName+"_"+ Long.toString(System.currentTimeMillis())+".txt";
					data = activeRecords; break;
			case 6:
			case 2: saveCalibration(activeExportMode ==2? tableSteps : setupSteps, headerLine);
					storedFileName=exportInfo +examTable.NameSav+"_"+  Long.toString(System.currentTimeMillis())+".txt";
					data = activeRecords;
					break;
            case 8: saveCalibration(customFileName); break;
			case 3: saveMagRef(headerLine); break;
		}
		if (data!=null)
		{
			for(CalibrationStep item: data ) {
				DataFiles.writeText(storedFileName, item.serialize()+"\r\n", true);
			}
		}
		return activeExportMode;
	}
	
	void beginSession(AuscultationSite site, int start, int end){
        updateOrientation();
		angleRange = new PolarPoint(start, end);
        facing =site;
    }


	// Starts a fresh angle buffer, so the angles taken from here on follow the current reference.
	private void initAngleBuffer() {
		angleBuffer = new float[3];
	}

	/**
	 * The mode-to-list mapping here must match exportData. An unknown mode leaves activeRecords
	 * null, keeps the previous activeExportMode and returns false.
	 */
	boolean startExport(int mode, int start) {
        activeRecords = null;
        switch (mode) {
			case 1:
				buildSteps(start,false);
                activeRecords =allSteps;
			break;
			case 8:
				buildMagSteps();
                activeRecords =magSteps;
				clearHistory();
				break;
            case 7:
                buildSteps(start,true);
                activeRecords =allSteps;
                break;
            case 2:
                buildTableSteps();
                activeRecords =tableSteps;
                break;
            case 5:
                buildSteps(start,false);
                // Mode 5 takes from the built steps only those of the patient's missing points.
                buildSelectedSteps();
                activeRecords =selectedSteps;
                break;
            case 6:
                buildSetupSteps();
                activeRecords =setupSteps;
                break;
            case 3:
                buildScanRefSteps();
                activeRecords =scanRefSteps;
                break;
		}
		if (activeRecords!=null) {
			activeExportMode = mode;
			for (CalibrationStep item : activeRecords) {
				item.clearSamples();
			}
			initAngleBuffer();
            // Starts before the first record; setMode(1) instead starts at 0.
            itemIndex = -1;
            lastItemIndex = activeRecords.size() - 1;
            itemLimit = 0;
            hasResult = true;
            return true;
		}
        return false;
	}
	
	boolean isOutputReady() {
		return hasResult;
	}
	
	 /**
	  * Returns false and keeps the current state when the MAC matches. macAddress must be
	  * non-null.
	  */
	 boolean updateSession(String deviceId,String macAddress,String description) {
		if (deviceState!=null && macAddress.equals(deviceState.macAddress)) return false;
		deviceState=new MonitorState();
		deviceState.appName = description;
        // Text after the first space becomes the description: "App v2" gives "v2". With no space,
        // or a leading space, description stays unset.
        if (description.indexOf(" ")>0) {
            deviceState.description = description.substring(description.indexOf(" ") + 1);
        }
        deviceState.macAddress=macAddress;
		return true;
	}

	void stopCapture() {
        activeExportMode =0;
        setSensorsActive(false);
    }


    boolean onAccelerometer(float[] vector) {
        this.accelVector=vector;
        accelerometerReady=true;
        return processReadings();
    }


    void setMode(int mode) {
        activeExportMode =mode;
        if (activeExportMode ==1) {
            loadStepNames();
            itemIndex = 0;
            hasResult = true;
        }
    }




    boolean onSensorSample(float[] values, boolean isFirst) {
        if (isFirst) {
            isMoving=false;
            fieldReady=false; }
        return onAccelerometer(values);
    }



    /**
     * Requires deviceState to be set. The rescale writes into the caller's array, since rawCounts
     * is the same reference.
     */
    boolean onRawCounts(int[] values) {
        rawCounts = values;
        if (deviceState.step==1){
            // rescale the raw counts of mode-1 sensors
            for (int i=0;i<rawCounts.length;i++) {
                // Example: 0 maps to (0+204.8)*0.6875-140.8 = 0, and 100 maps to 68.75, rounded to
                // 69.
                rawCounts[i] = Math.round((rawCounts[i] +204.8f)*0.6875f-140.8f);
            }
        }
        // Steps other than 0, 1 and 2 ignore the counts and return false.
        switch (currentStep) {
            case 0: {
                fieldReady=true;
                return processReadings();
            }
            case 1: {
                updateLanes(rawCounts);
                updateRunningStats();
                return false;
            }
            case 2: {
                updateLanes(rawCounts);
                recordSample();
                return false;
            }
        }
        return false;
    }


    void clearOutputState() {
		hasResult=false; finished2 =false;
    }

	boolean isDataValid() {
        return isJellyBean;
    }

    void stepHistoryBack() {
        // Example: 0 steps back to 7.
        calRow--;
        // wrap around the 8 history slots
        if (calRow < 0) calRow += 8;
    }

    boolean isTargetReached() {
        return targetReached;
    }

    /**
     * With rangeCalibration false, samples feed orientation. With it true, they feed range
     * calibration.
     */
    boolean onMagneticSample(float[] values) {
        if (!rangeCalibration) {
            if (dualSensor) {
                // the first three samples seed the two trackers
                switch (readingCount) {
                    case 0:
                        // Cloned, so later changes to the caller's array do not alter the stored
                        // copy.
                        magVector = values.clone();
                        fitA.setReference(values);
                        fitB.setReference(values);
                        break;
                    case 1:
                        fitA.computeDelta(values);
                        break;
                    case 2:
                        fitB.computeDelta(values);
                        hasReference = true;
                        break;
                }
                // Keeps counting past 2, but the switch ignores later values. resetOrientation
                // sets it back to 0.
                readingCount++;
                if (!hasReference) return false;
            } else {
                magVector = values.clone();
            }
            if (dataReady) recordSample(values, 1);
            isMoving = true;
            return processReadings();
        }
        // range calibration in progress
        if (collectSamples) magSamples.add(values.clone());
        if (!samplesSkipped) {
            // skip the first samples
            if (skippedCount <= 20) {
                skippedCount++;
                return false;
            }
            samplesSkipped = true;
        }
        updateExtremes(values);
        return false;
    }

    CalibrationSample currentGuideItem() {
        if (guideActive && guideIndex < calibrationSamples.size()) return calibrationSamples.get(guideIndex);
        return null;
    }

    void resetOrientation() {
        targetReached = false;
        captured = false;
        posture = Posture.ANY;
        facing = AuscultationSite.NONE;
        angleRange = ORIGIN;
        heading = 0.0f;
        elevation = 0.0f;
        forwardTilt = 0.0f;
        accelerometerReady = false;
        fieldReady = false;
        isMoving = false;
        readingCount = 0;
        hasReference = false;
        currentIndex = -1;
        cachedOrientation = -1;
        active5 = false;
        bestIndex = -1;
        leftIndex = -1;
        hasOrientation = false;
        activeFlag = false;
        isTilted = false;
        hasCachedOrientation = false;
        isFirstRun = false;
        hasCachedBinDelta = false;
        flipSide = false;
        active3 = false;
        calibReady = false;
        // channelDone must hold at least four entries.
        channelDone[0] = false;
        channelDone[1] = false;
        channelDone[2] = false;
        channelDone[3] = false;
    }

    int getMeasurementCount() {
		    return deviceState.maxMode;
	}

    /**
     * gotFirstSample tracks whether listeners are registered, so repeated calls with the same
     * value never register twice. Enabling also clears both filter sets, and gravityFilters and
     * fieldFilters must be the same length.
     */
    void setSensorsActive(boolean enable) {
        if (enable!=gotFirstSample) {
            if (enable) {
				if (!initialized) initSensors();
				active = true;
				for (int i=0;i<gravityFilters.length;i++) {
					gravityFilters[i].clearFloat();
					fieldFilters[i].clearFloat();
				}
				// sampling period in microseconds
				sensorManager.registerListener(magListener, accelerometer, 100000);
                // fieldListenerRegistered holds only the field sensor's registration result.
                fieldListenerRegistered = sensorManager.registerListener(fieldListener , fieldSensor, 100000);
			} else {
				 sensorManager.unregisterListener(magListener);
				 sensorManager.unregisterListener(fieldListener);
			}
			gotFirstSample=enable;
        }
	}


    float[] getCurrentAngles(){
        return deviceState!=null?deviceState.thresholds : new float[3];
    }

    int getStepIndex(){
        return deviceState!=null ?deviceState.startIndex : 0;
    }

    // Loads the timed protocol that the guide steps through.
    private void loadGuideItems() {
        buildProtocol();
    }

    void startGuide() {
        guideIndex = 0;
        guideStarted = true;
        guideActive = true;
        loadGuideItems();
    }

    int[] getCounts(boolean right) {
		// Without a session this returns a one-element array rather than null; getReadings does
		// the same.
		return deviceState==null ?new int[1] : right ?deviceState.rightBlocks : deviceState.leftBlocks;
	}
	
	int getRecordCount() {
		return deviceState==null ? 0 :  deviceState.getMode();
	}
	
	String formatCurrentValue(int index) {
		return String.format("%.1f", midRaw[index]);
	}

    void requestAdvance() {
        captured = true;
    }

    float[] getReadings(boolean raw) {
        return deviceState==null ? new float[1] : raw ? deviceState.rawReadings : deviceState.offsetReadings;
    }


    int getMode() {
        return deviceState!=null?deviceState.step:0;
    }

    String formatRange(int index) {
		return String.format("%.1f", maxRaw[index])
				+" | "+String.format("%.1f", minRaw[index])
				+" | "+String.format("%.1f", midRaw[index]);
	}

    void stopGuide() {
        guideActive = false;
    }

    int getHistoryIndex() {
        return calRow;
    }

    int getCalibrationOffset() {
        return deviceState==null|| !deviceState.isRangeValid()?0:deviceState.endIndex;
    }

    /**
     * Each value is scaled by 10, cast to short and stored big-endian in two bytes. 12.34 gives
     * 123 (0x00, 0x7B), and -1.5 gives -15 (0xFF, 0xF1). Six bytes hold at most three values, and
     * values beyond ±3276.7 wrap in the cast.
     */
    byte[] packCurrentValues() {
        byte[] data = new byte[6];

        for (int i=0;i<midRaw.length;i++) {
            short v = (short) ((midRaw[i])*10);
            data[i*2] = (byte) (v >> 8);
            data[i*2+1] = (byte) (v & 0xFF);
        }
        return data;
    }

    int getCurrentStep() {
        return currentStep;
    }

    void setStep(int step) {
        nextLaneStep = step;
        laneStep = step;
    }

    boolean loadCpuMag(String path) {
        // Read the stored 3-axis baseline; it is valid only if a full triplet was parsed.
        baseline = DataFiles.parseFloats(DataFiles.readFileText(path + context.getString(R.string.cpumag_file)));
        isMagneticValid = (baseline.length == 3);
        if (!isMagneticValid) baseline = new float[3]; // fall back to a zero baseline
        // listener must be set whenever accurate is true. A failed load reports accuracy 0.
        if (accurate) listener.onAccuracyChanged(isMagneticValid ? SensorManager.SENSOR_STATUS_ACCURACY_HIGH : 0);
        return isMagneticValid;
    }

    void setEndStep(int step) {
        laneStep = step;
    }

    int getPrimaryCode() {
        return deviceState!=null ?deviceState.range[0]: 0;
    }



    /**
     * Returns null for an empty pool or no match. It also returns null if any matching candidate
     * has no groups, even when others matched. A non-null result is never empty.
     */
    ArrayList<SoundRegion> filterMatching(ArrayList<SoundRegion> pool, float[] target) {
        if (pool != null && pool.size() > 0 ) {
            ArrayList<SoundRegion> set = new ArrayList<SoundRegion>();
            for (SoundRegion c : pool) {
                if (c.testPoint(angleRange, posture, target)){
                    if (c.hasNoGroups()) return null;
                    set.add(c);
                }
            }
            if (set.size() > 0) return set;
        }
        return null;
    }

    void setCollecting(boolean active) {
        collectSamples = active;
    }

    void resetRanges(boolean reset) {
        maxRaw = new float[] { -10000.0f, -10000.0f,-10000.0f };
        minRaw = new float[] { 10000.0f, 10000.0f,10000.0f, };
        midRaw = new float[3];
        // Restarts range calibration: rangeCalibration routes magnetic samples to that path, and
        // the 21-sample skip runs again.
        if (reset) {
            changed = false;
            magSamples.clear();
            samplesSkipped = false;
            rangeCalibration = true;
            skippedCount = 0;
        }
    }

    /**
     * An explicit facing wins and leaves angleRange alone. Otherwise elevation picks the side: 1.9
     * and up or -1.9 and below give POSTERIOR, and exactly 1.0 gives ANTERIOR.
     */
    AuscultationSite computeFacing(){
        if(facing!=AuscultationSite.NONE) return facing;
        angleRange =new PolarPoint(0,0);
        return elevation >=1.9f ? AuscultationSite.POSTERIOR :
                elevation > 1 ? AuscultationSite.RIGHT :
                        elevation > -1 ? AuscultationSite.ANTERIOR :
                                elevation > -1.9f ? AuscultationSite.LEFT:
                                        AuscultationSite.POSTERIOR;
    }

    boolean isCalibrated() { return deviceState!=null && deviceState.isRangeValid(); }

    Posture getPosture() {
        return posture;
    }

    void setLogging(boolean enabled, String deviceId ) {
        if (enabled) {
            clearHistory();
            String timeStamp = DataFiles.currentTimeTag();
            label = deviceId + "cpuMag - " + timeStamp + ".txt";
            cpuMagRawFileName = deviceId + "cpuMagRaw - " + timeStamp + ".txt";
            vectorLogPath = label;
            arrayLogPath = cpuMagRawFileName;
            // Logging turns on only with a non-empty deviceId. Both file names share one time tag.
            dataReady = enabled&&!deviceId.isEmpty();
        } else {
            dataReady = false;
        }
        recording = false;
    }

    String formatTilt(String suffix ){
        String delim = suffix;
        return String.format("%.1f" , elevation) + delim + String.format("%.1f" , forwardTilt) + delim + String.format("%.1f" , heading);
    }

    public interface PostureCallback {
        void onPostureChanged(Posture posture);
    }

    public interface AccuracyCallback {
	    public void onAccuracyChanged(int accuracy);
	}

    public interface CalibrationMarker {
    }

    /**
     * These limits are static and not final, so changing one affects every instance and all later
     * range checks in checkChannelRanges.
     */
    private static int upperLimit = 315;
    private static int reducedUpperLimit = 150;
    private static int lowerLimit = 50;
    private static int highBandMin = 165;
    private static int minPartialCount = 4;
    private float[] magRangeMin;
    private float[] magRangeMax;
    private float[] magRangeMid;
    private float[] magRangeSpan;
    private float[] magRangeScale;
    private int sampleRowCount;
    private int sampleColCount;
    private int[][] leftGrid;
    private ArrayList<ArcSector> arcSectors;
    private int[][] rightGrid;
    private int[][] centerGrid;
    private float[] magScale;
    private float[] magBiasVec;
    ArrayList<CalibrationStep> alignNodes;
    float[] rotationValues;
    ArrayList<CalibrationStep> candidateRecords;
    float[] geomagnetic;
    float[] linearAccel;
    private SensorEventListener rotationListener;
    private int[] zoneIndices;
    private final double maxFieldStrength;
    private final double minFieldStrength;
    private final int angleLimit;
    private boolean running;
    float[] accelValues;
    float[] magValues;
    float[] rotationMatrix;
    private boolean flipped;
    private boolean magActive;
    private boolean stable;
    private boolean tilted;
    private boolean awaitingSample;
    private boolean moving;
    private boolean settled;
    private boolean lateralMode;
    private boolean inverted;
    private boolean flat;
    private boolean firstPass;
    private boolean idle;
    private boolean reportingEnabled;
    boolean axisAligned;
    boolean axisTilted;
    boolean sensorsActive;
    public float tiltAngle;
    private int xStableMs;
    private int positionCount;
    private int binDelta;
    private int leftDelta;
    private int rightDelta;
    private int staleCount;
    private int pollCount;
    private int errorCount;
    // Slot indices
    private int checkpointA;
    private int checkpointB;
    private PolarPoint lastPoint;
    Tracker[] leftPoints;
    public ArrayList<Tracker> leftSegments;
    private int leftCount;
    private int middleCount;
    private int rightCount;
    int[][] zoneMatrix;
    private int rowTotal;
    private int colTotal;
    private int diagTotal;
    private int cellTotal;
    ArrayList<PlaceholderE> siteSamples;
    ArrayList<PlaceholderE> leftSiteSamples;
    ArrayList<PlaceholderE> rightSiteSamples;
    private float[] centroid;
    boolean trackingStarted;
    boolean trackingDone;
    int progress;
    int progressMax;
    int[] quadrantCounts;
    int selectedQuadrant;
    int quadrantTotal;
    float score;
    String resultText;
    boolean resultReady;
    double fieldMagnitude;
    private boolean inRange;
    private int calibAttempts;
    boolean exportEnabled;
    boolean autoMode;
    public float offsetZ;
    public float[] offsetVec2;
    private int lastTracedIndex;
    private boolean traceClosed;
    private float[] postureScores;
    private boolean anteriorDone;
    private boolean posteriorDone;
    private boolean leftDone;
    private boolean rightDone;
    private boolean upperDone;
    private boolean lowerDone;
    private boolean centerDone;
    private boolean edgeDone;
    private boolean sweepDone;
    private boolean holdDone;
    private boolean releaseDone;
    private boolean resetPending;
    private boolean exportPending;
    private boolean alertShown;
    private int retryCount;
    String statusMessage;
    private boolean messageShown;
    public int rotationSign;
    String lastMessage;
    private boolean calibrationRequired;
    private boolean calibrateForSmoothedSamples;
    private int sampleCounter;
    private int sampleInterval;
    private float[] refField;
    private float[] refScale;
    private float[] refWeights;
    private boolean magLogging;
    private boolean magLogReady;
    private boolean magLogSaved;
    private int magLogCount;

    /**
     * Builds the buffers and trackers, then the magnetometer listener, and only then calls
     * initSensorAngles, so the listener exists before angle setup runs.
     */
    PostureTracker(Context context, DeviceModel deviceModel) {
        this.maxFieldStrength = 60.0;
        this.minFieldStrength = 10.0;
        this.angleLimit = 93;
        this.running = false;
        this.recording = false;
        this.dataReady = false;
        this.accelValues = new float[3];
        this.magValues = new float[3];
        this.rotationMatrix = new float[9];
        this.currentAngles = new float[3];
        this.angles = new float[3];
        this.calibAngles = new float[3];
        this.flipped = false;
        this.paused = false;
        this.started = false;
        this.magActive = false;
        this.stable = false;
        this.tilted = false;
        this.awaitingSample = true;
        this.moving = false;
        this.settled = false;
        this.lateralMode = false;
        this.inverted = false;
        this.flat = false;
        this.firstPass = true;
        this.idle = true;
        this.calibrated = false;
        this.reportingEnabled = false;
        this.accelerometerReady = false;
        this.fieldReady = false;
        this.axisAligned = false;
        this.axisTilted = false;
        this.sensorsActive = true;
        this.fieldUpdated = false;
        this.endPosture = this.posture = Posture.ANY;
        this.facing = AuscultationSite.NONE;
        this.heading = 0.0F;
        this.elevation = 0.0F;
        this.forwardTilt = 0.0F;
        this.lastHeading = 0.0F;
        this.rollAngle = 0.0F;
        this.angleOffset = 0.0F;
        this.tiltAngle = 0.0F;
        this.xStableMs = 0;
        this.positionCount = 0;
        this.binDelta = -1;
        this.leftDelta = -1;
        this.rightDelta = -1;
        this.staleCount = 0;
        this.pollCount = 0;
        this.errorCount = 0;
        this.itemIndex = 0;
        this.bestFrame = -1;
        this.mainIndex = -1;
        this.leftIndex = -1;
        this.cachedOrientation = -1;
        this.checkpointA = 0;
        this.checkpointB = 0;
        this.fileNameSuffix = "";
        this.label = "";
        this.hasCachedOrientation = false;
        this.hasCachedY = false;
        this.hasCachedBinDelta = false;
        this.angleSettled = false;
        this.isJellyBean = false;
        this.lastPoint = new PolarPoint(0, 0);
        this.accelVector = new float[3];
        this.accelSnapshot = new float[3];
        this.phoneField = new float[3];
        this.phoneGravity = new float[3];
        this.sensorChannels = new SensorChannel[8];
        this.bins = new Tracker[16];
        this.leftPoints = new Tracker[24];
        this.candidates = new ArrayList<>();
        this.rightSegments = new ArrayList<>();
        this.negativePeaks = new ArrayList<>();
        this.peakSectors = new ArrayList<>();
        this.leftSegments = new ArrayList<>();
        this.matchedPairs = new ArrayList<>();
        this.segments = new ArrayList<>();
        this.candidateSegments = new ArrayList<>();
        this.peakNearPi = 0;
        this.peakNearZero = 0;
        this.leftCount = 0;
        this.middleCount = 0;
        this.rightCount = 0;
        this.bestZoneIndex = -1;
        this.zoneMatrix = new int[3][3];
        this.rowTotal = 0;
        this.colTotal = 0;
        this.diagTotal = 0;
        this.cellTotal = 0;
        this.allSteps = new ArrayList<>();
        this.selectedSteps = new ArrayList<>();
        this.scanPointsByPosture = null;
        this.altPointsByPosture = null;
        this.activeTests = new ArrayList<>();
        this.completedSteps = new ArrayList<>();
        this.timestamps = new ArrayList<>();
        this.rawSamples = new ArrayList<>();
        this.indexHistory = new ArrayList<>();
        this.siteSamples = new ArrayList<>();
        this.leftSiteSamples = new ArrayList<>();
        this.rightSiteSamples = new ArrayList<>();
        this.frameIndex = 0;
        this.frameCount = 0;
        this.deviceModel = DeviceModel.SM_J3_2018;
        this.gravityFilters = new MovingAverage[3];
        this.fieldFilters = new MovingAverage[3];
        this.centroid = new float[3];
        this.finished = false;
        this.channelDone = new boolean[4];
        this.fitA = new MotionTracker(128);
        this.fitB = new MotionTracker(64);
        this.trackingStarted = false;
        this.trackingDone = false;
        this.progress = 0;
        this.progressMax = 100;
        this.quadrantCounts = new int[4];
        this.selectedQuadrant = -1;
        this.quadrantTotal = 0;
        this.score = 0.0F;
        this.resultText = "";
        this.resultReady = false;
        this.fieldMagnitude = 0.0;
        this.accuracyLevel = 0;
        this.inRange = false;
        this.accurate = false;
        this.calibAttempts = 0;
        this.exportEnabled = true;
        this.autoMode = false;
        this.offsetZ = 0.0F;
        this.offsets = new float[3];
        this.offsetVec2 = new float[3];
        this.lastTracedIndex = 0;
        this.traceClosed = false;
        this.postureScores = new float[Posture.getCount()];
        this.anteriorDone = false;
        this.posteriorDone = false;
        this.leftDone = false;
        this.rightDone = false;
        this.upperDone = false;
        this.lowerDone = false;
        this.centerDone = false;
        this.edgeDone = false;
        this.sweepDone = false;
        this.holdDone = false;
        this.releaseDone = false;
        this.resetPending = false;
        this.exportPending = false;
        this.alertShown = false;
        this.retryCount = 0;
        this.statusMessage = "";
        this.messageShown = false;
        this.rotationSign = 0;
        this.lastMessage = "";
        this.calibrationRequired = false;
        this.calibrateForSmoothedSamples = true;
        this.sampleCounter = 0;
        this.sampleInterval = 10;
        this.refField = new float[]{272.75F, 1103.7F, -348.5F};
        this.refScale = new float[]{0.93F, 1.08F, 0.2F};
        this.refWeights = new float[]{0.82F, 0.53F, 1.0F};
        this.magLogging = false;
        this.magLogReady = false;
        this.magLogSaved = false;
        this.magLogCount = 0;
        this.magSamples = new ArrayList<>();
        this.magVector = new float[3];
        this.context = context;

        // A value of -1 in pointIndices marks a slot that has not been assigned yet.
        for (int i = 0; i < pointIndices.length; ++i) {
            pointIndices[i] = -1;
        }

        // gravityFilters and fieldFilters have the same length, so one loop fills both, one filter per
        // axis.
        for (int i = 0; i < gravityFilters.length; ++i) {
            gravityFilters[i] = new MovingAverage(3.0F);
            fieldFilters[i] = new MovingAverage(10.0F);
        }

        for (int i = 0; i < bins.length; ++i) {
            bins[i] = new Tracker(i);
        }

        for (int i = 0; i < leftPoints.length; ++i) {
            leftPoints[i] = new Tracker(i);
        }

        // isJellyBean is read from the parameter, which then replaces the default device model.
        this.isJellyBean = deviceModel == DeviceModel.UH_JELLY2;
        this.deviceModel = deviceModel;
        this.magListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // listener is called without a null check, so it must be set before
                // reportingEnabled becomes true.
                if (reportingEnabled) {
                    accuracyLevel = accuracy;
                    accurate = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                    // An accuracy change while recording is logged as a zero vector tagged with
                    // the new accuracy.
                    if (recording) {
                        recordSample(new float[] { 0.0F, 0.0F, 0.0F }, accuracy);
                    }

                    listener.onAccuracyChanged(accuracy);
                }
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorsActive) {
                    // firstPass lets the first event through even when magActive is false, so an
                    // initial accuracy is reported once.
                    if (magActive || firstPass) {
                        // This device model reports X and Y swapped
                        if (isJellyBean) {
                            // On this model the stored X is the negated Y reading and the stored Y
                            // is the X reading; Z is unchanged. Only the filters get the remapped
                            // values.
                            fieldFilters[0].pushFloat(-sensorEvent.values[1]);
                            fieldFilters[1].pushFloat(sensorEvent.values[0]);
                            fieldFilters[2].pushFloat(sensorEvent.values[2]);
                        }
                        else {
                            fieldFilters[0].pushFloat(sensorEvent.values[0]);
                            fieldFilters[1].pushFloat(sensorEvent.values[1]);
                            fieldFilters[2].pushFloat(sensorEvent.values[2]);
                        }

                        if (firstPass && reportingEnabled) {
                            firstPass = false;
                            accuracyLevel = sensorEvent.accuracy;
                            accurate = sensorEvent.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                            listener.onAccuracyChanged(sensorEvent.accuracy);
                        }

                        if (recording) {
                            // The raw event values are recorded, not the remapped or filtered
                            // ones.
                            recordSample(sensorEvent.values, sensorEvent.accuracy);
                        }
                    }

                    // Once inRange is set, readings are only checked again while accuracy is high,
                    // so at low accuracy inRange stays true.
                    if (accurate || !inRange) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        // The magnitude uses the raw values, so the axis remap does not affect it.
                        // Example: (30, 40, 0) gives 50, which is inside the window.
                        fieldMagnitude = Math.sqrt(x * x + y * y + z * z);
                        // Field strength between 10 and 60 counts as a plausible reading
                        if (!inRange && fieldMagnitude > 10.0 && fieldMagnitude < 60.0) {
                            // The window is exclusive. A magnitude of exactly 10 or 60 neither
                            // sets nor clears inRange. The listener compares with the literals 10
                            // and 60, not with minFieldStrength and maxFieldStrength.
                            inRange = true;
                            if (accurate && reportingEnabled) {
                                // High accuracy is reported only on the transition into range, not
                                // on every in-range reading.
                                listener.onAccuracyChanged(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                            }
                        }

                        if (accurate && (fieldMagnitude < 10.0 || fieldMagnitude > 60.0)) {
                            inRange = false;
                        }
                    }
                }
            }
        };
        this.initSensorAngles();
    }

    /**
     * Each channel is traced at most once. channelDone has four entries, so channel must be 0 to
     * 3.
     */
    private void fillZone(Tracker[] trackers, int channel, int mode) {
        if (channelDone[channel]) {
            return;
        }

        // Reset to -1 so that index 0 is always traced on the first pass.
        lastTracedIndex = -1;
        traceClosed = false;

        // traceEdge may advance lastTracedIndex past the trackers it has consumed
        for (int index = 0; index < trackers.length; ++index) {
            // Indices that an earlier traceEdge call already consumed are skipped.
            if (index > lastTracedIndex) {
                traceEdge(channel, trackers, index, mode);
            }
        }

        channelDone[channel] = true;
    }

    private void saveMagData(String directory) {
        // The millisecond timestamp keeps each save in a new file. The directory must already end
        // with a separator. Lines end in CRLF, and an empty sample list writes an empty file.
        String fileName = directory + "magCalibData_" + Long.toString(System.currentTimeMillis()) + ".txt";
        Iterator<float[]> iterator = magSamples.iterator();
        String text = "";

        while (iterator.hasNext()) {
            text = text + DataFiles.formatFloats(iterator.next()) + "\r\n";
        }

        DataFiles.overwriteText(fileName, text);
    }

    /**
     * Always appends exactly one zone, anchored to the current posture. Its kind depends on
     * |elevation|: below pi/3 it is anterior, from pi/3 to 2pi/3 it is a side, and above 2pi/3 it
     * is posterior.
     */
    private void addEmPoint(ArrayList<TouchZone> zoneList) {
        TouchZone zone = new TouchZone("EMpos");
        zone.anchor = posture;
        if (Math.abs(elevation) < 1.0472F) {
            zone.kind = AuscultationSite.ANTERIOR;
            MotionTracker tracker = fitA;
            // Written as a negation so that a NaN magnitude also takes the fixed-grid branch.
            if (!(tracker.magnitude >= 5.0F)) {
                float roll = fitB.roll;
                int pointX = -65;
                int pointY;
                // Roll below -pi/12 maps to (0, 0). Above pi/12, Y is 415, otherwise Y is 300. X
                // stays -65 when elevation is below -pi/12, becomes 65 above pi/12, and is 0 in
                // between.
                if (roll < -0.2618F) {
                    pointY = 0;
                    pointX = 0;
                }
                else if (roll > 0.2618F) {
                    pointY = 415;
                    if (!(elevation > 0.2618F)) {
                        if (!(elevation < -0.2618F)) {
                            pointX = 0;
                        }
                    }
                    else {
                        pointX = 65;
                    }
                }
                else {
                    pointY = 300;
                    if (!(elevation > 0.2618F)) {
                        if (!(elevation < -0.2618F)) {
                            pointX = 0;
                        }
                    }
                    else {
                        pointX = 65;
                    }
                }

                zone.polar = new PolarPoint(pointX, pointY);
            }
            else {
                float yaw = tracker.lastYaw;
                int offsetX = 25;
                float posX;
                float posY;
                // A yaw beyond plus or minus pi/2 is folded by pi before taking sin and cos, and
                // the sign of the radius is flipped to match.
                if (yaw >= 0.0F) {
                    double negRadius = -tracker.scaledTerm;
                    if (yaw >= 1.5708F) {
                        posX = (float) (negRadius * Math.sin(3.14159F - yaw));
                        posY = (float) (-fitA.scaledTerm * Math.cos(3.14159F - fitA.lastYaw));
                        offsetX = 0;
                    }
                    else {
                        posX = (float) (negRadius * Math.sin(yaw));
                        posY = (float) (fitA.scaledTerm * Math.cos(fitA.lastYaw));
                        offsetX = 15;
                    }
                }
                else {
                    float radius = tracker.scaledTerm;
                    double scale;
                    float angle;
                    if (yaw <= -1.5708F) {
                        posX = (float) (radius * Math.sin(yaw + 3.14159F));
                        scale = -fitA.scaledTerm;
                        angle = fitA.lastYaw + 3.14159F;
                    }
                    else {
                        posX = (float) (-radius * Math.sin(yaw));
                        scale = fitA.scaledTerm;
                        angle = fitA.lastYaw;
                    }

                    posY = (float) (scale * Math.cos(angle));
                }

                float shiftedX;
                float shiftedY;
                // This shifts the point 2 units along the current heading. Headings beyond plus or
                // minus pi/2 are folded first.
                if (Math.abs(heading) < 1.5708F) {
                    shiftedX = posX + (float) (Math.sin(heading) * 2.0);
                    shiftedY = posY - (float) (Math.cos(heading) * 2.0);
                }
                else {
                    float currentHeading = heading;
                    float angle;
                    if (currentHeading > 0.0F) {
                        shiftedX = posX + (float) (Math.cos(currentHeading - 1.5708F) * 2.0);
                        angle = heading - 1.5708F;
                    }
                    else {
                        shiftedX = posX - (float) (Math.sin(currentHeading + 3.14159F) * 2.0);
                        angle = heading - 1.5708F;
                    }

                    shiftedY = posY + (float) (Math.sin(angle) * 2.0);
                }

                // Scales to the chart with x*9 + offsetX and (y + 9.5)*11.5. Example: shiftedX 1,
                // shiftedY 0.5 and offsetX 15 give (24, 115).
                zone.polar = new PolarPoint(Math.round(shiftedX * 9.0F) + offsetX, Math.round((shiftedY + 9.5F) * 11.5F));
            }
        }
        else if (!(Math.abs(elevation) > 2.0944F)) {
            if (elevation > 0.0F) {
                zone.kind = AuscultationSite.RIGHT;
                // Positive elevation gives the right side at a fixed point, negative gives the
                // left. Zero counts as left.
                zone.polar = new PolarPoint(-20, 165);
            }
            else {
                zone.kind = AuscultationSite.LEFT;
                zone.polar = new PolarPoint(20, 165);
            }
        }
        else {
            zone.kind = AuscultationSite.POSTERIOR;
            MotionTracker tracker = fitA;
            // Without a jerk, the posterior zone gets no position here and falls back to (0, 0)
            // below.
            if (tracker.jerked) {
                float yaw = -tracker.lastYaw;
                double angle;
                float posX;
                float radius;
                if (yaw >= 1.5708F) {
                    angle = 3.14159F - yaw;
                    posX = (float) (tracker.scaledTerm * Math.sin(angle));
                    radius = fitA.scaledTerm;
                }
                else if (yaw <= -1.5708F) {
                    angle = yaw + 3.14159F;
                    posX = (float) (-tracker.scaledTerm * Math.sin(angle));
                    radius = fitA.scaledTerm;
                }
                else {
                    angle = yaw;
                    posX = (float) (tracker.scaledTerm * Math.sin(angle));
                    radius = -fitA.scaledTerm;
                }

                float posY = (float) (radius * Math.cos(angle));
                // Example: posX 0 and posY -3 give (0, (-3 + 13)*11.5) = (0, 115).
                zone.polar = new PolarPoint(Math.round(posX * 9.0F), Math.round((posY + 13.0F) * 11.5F));
            }
        }

        // Guarantees that every added zone has a non-null position.
        if (zone.polar == null) {
            zone.polar = new PolarPoint(0, 0);
        }

        zoneList.add(zone);
    }

    private void saveMagRef(String path) {
        // Nothing is saved unless the record exists and is active.
        CalibrationStep record = this.findRecord(this.scanRefSteps, this.context.getString(R.string.calib2name_tbl_magRef));
        if (record != null && record.isActive()) {
            examTable.SetDxBATaccZRef(record.batAcc[2]);
            // When flags[1] is set, X and Y of the magnetic vector are negated and Z is kept.
            // Otherwise a copy is stored, so later changes to the record do not reach the table.
            if (record.flags[1]) {
                float[] master = record.batMag;
                examTable.DxBATmagRefSav = new float[]{-master[0], -master[1], master[2]};
            }
            else {
                examTable.DxBATmagRefSav = record.batMag.clone();
            }

            Date now = Calendar.getInstance().getTime();
            // Date and time are formatted in the default locale and time zone.
            examTable.MagRefDateSav = new SimpleDateFormat("MMM d, yyyy").format(now);
            examTable.MagRefTimeSav = new SimpleDateFormat("HH:mm").format(now);
            // HasDxBATmagBlank is set after ToFile has run.
            examTable.ToFile(path);
            examTable.HasDxBATmagBlank = true;
            // The angle buffer is reset so that later angles use the new reference.
            this.initAngleBuffer();
        }
    }

    // Difference of the bin counts in row 2, computed once and cached
    private int getBinDelta() {
        if (hasCachedBinDelta) {
            return binDelta;
        }

        // binCounts must be non-null, and row 2 needs at least 20 entries. Example: row[11]=5,
        // row[19]=3, row[15]=4 and row[7]=1 give 3.
        int[] row = binCounts[2];
        int delta = binDelta = row[11] + row[19] - (row[15] + row[7]);
        // Later changes to binCounts are not picked up until hasCachedBinDelta is cleared.
        hasCachedBinDelta = true;
        return delta;
    }

    private float[] subtractOffset(float[] values) {
        // Works on a copy, so the caller's array is unchanged. deviceState must be set, and the
        // input needs at least three values.
        float[] result = values.clone();
        float[] bias = deviceState.bias;
        result[0] -= bias[0];
        result[1] -= bias[1];
        result[2] -= bias[2];
        return result;
    }

    private void updateAxisAlignment(float value) {
        // The sign is ignored. A magnitude between 4.9 and 8.88 leaves both flags false, and both
        // are overwritten on every call.
        float abs = Math.abs(value);
        axisAligned = abs > 8.88F;
        axisTilted = abs < 4.9F;
    }

    // Only the first element is ever set: true when enough channel readings fall inside their limits
    private boolean[] checkChannelRanges(boolean requireAccZ) {
        boolean[] result = {false, false};
        // When requireAccZ is set and the Z average fails the table check, the result is all
        // false.
        if (requireAccZ && !examTable.IsAccZcloseEnough(accelSnapshot[2])) {
            return result;
        }

        // Both quiet channels must read below quietLimit (55), or the result stays false.
        if (sensorChannels[1].getZExcess() < quietLimit && sensorChannels[2].getXExcess() < quietLimit) {
            int count;
            // Channel 0 primary seeds the count with 3 when it is in range and 2 otherwise. Every
            // bound is exclusive.
            if (sensorChannels[0].getXExcess() > lowerLimit && sensorChannels[0].getXExcess() < upperLimit) {
                count = 3;
            }
            else {
                count = 2;
            }

            if (sensorChannels[1].getXExcess() > lowerLimit && sensorChannels[1].getXExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[2].getZExcess() > lowerLimit && sensorChannels[2].getZExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[3].getZExcess() > lowerLimit && sensorChannels[3].getZExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[4].getXExcess() > lowerLimit && sensorChannels[4].getXExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[7].getZExcess() > lowerLimit && sensorChannels[7].getZExcess() < upperLimit) {
                count++;
            }
            // The first group can reach at most 8. Falling below minPartialCount (4) stops early.
            // Example: a seed of 3 plus one in-range reading gives 4 and continues.
            if (count < minPartialCount) {
                return result;
            }

            // The second group adds up to 8 more, for at most 16. Its last four readings use the
            // tighter reducedUpperLimit (150).
            if (sensorChannels[5].getXExcess() > lowerLimit && sensorChannels[5].getXExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[5].getZExcess() > lowerLimit && sensorChannels[5].getZExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[6].getXExcess() > lowerLimit && sensorChannels[6].getXExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[6].getZExcess() > lowerLimit && sensorChannels[6].getZExcess() < upperLimit) {
                count++;
            }
            if (sensorChannels[0].getZExcess() > lowerLimit && sensorChannels[0].getZExcess() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[3].getXExcess() > lowerLimit && sensorChannels[3].getXExcess() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[4].getZExcess() > lowerLimit && sensorChannels[4].getZExcess() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[7].getXExcess() > lowerLimit && sensorChannels[7].getXExcess() < reducedUpperLimit) {
                count++;
            }

            // minFullCount is 12, so at least 4 of the second group's 8 readings must be in range
            // even with a perfect first group.
            result[0] = count >= minFullCount;
        }

        return result;
    }




    /**
     * Bit n is set once recordSample has written slot n.
     */
    private int filledRows;




    private boolean active2;







    /**
     * Stores the seated angles in either mode, then the supine ones only when ModeIsSeated is
     * false, and writes the patient to FileName. With activeRecords null nothing changes and no
     * file is written.
     */
    private void saveCalibration(String FileName, boolean ModeIsSeated)
    {
        CalibrationStep thisStep;

        float NewPos;
        float AngleSaver;

        if (activeRecords != null) {

            patient.zCalibDebugInfoSav = "";

            // This roll table is reset to the same fixed values on every save, in both modes.
            patient.cpuRollsRawSav = new float[] {0.0f, 0.524f, 1.4f, 1.573f, 1.67f};

            // The seated angles are taken in both modes
            NewPos = -5f;

            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplUp_RT));

            // Each read of angles[1] follows the applyFilter call for the same step, so a read has
            // to stay directly after its own filter call.
            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplUp_LF));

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

            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplMid_RT));

            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplMid_LF));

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

            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplLow_RT));

            if (applyFilter(thisStep, true)) {
                NewPos = angles[1];
            }
            thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_seated_pos_midScplLow_LF));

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
                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_center));
                // Every supine and supine-30 step is checked against the same azimuth reference,
                // element 2 of DxBATsupineAzRefSav. The stored angles are negated calibAngles
                // readings.
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_XyphSav = -calibAngles[1];
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_midClvLow_RT));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_mclvLoRtSav = -calibAngles[1];
                    patient.angVn_supine_mclvLoRtSav = -calibAngles[2];
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_midClvLow_LF));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angAx_supine_mclvLoLfSav = -calibAngles[1];
                    patient.angVn_supine_mclvLoLfSav = -calibAngles[2];
                }

                // AXIAL POS ANT
                AngleSaver = -5f; // max, invalid if no step passes
                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_A));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1];
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_P));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    if ((-calibAngles[1]) > AngleSaver)
                    {
                        AngleSaver =   -calibAngles[1];
                    }
                }


                // The larger of A and P is saved, or the one that passed; with neither the -5
                // sentinel stays and nothing is saved.
                if (AngleSaver > -4f) {
                    patient.angAx_supine_CtrAPSav = AngleSaver;
                }

                // AXIAL POS ABD UP
                AngleSaver = 5f; // min, invalid if no step passes
                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdUp_RT));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1];
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdUp_LF));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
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
                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdLow_RT));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    AngleSaver =  -calibAngles[1] ;
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine_ant_abdLow_LF));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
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

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_RT));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angVn_sup30_mclvLoRtSav = - calibAngles[2];
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_LF));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    patient.angVn_sup30_mclvLoLfSav = - calibAngles[2];
                }

                // VN ANTER AXLAR
                AngleSaver = -5f; // max, invalid if no step passes
                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_RT));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
                {
                    // The absolute value drops the sign and is never below 0, so any passing step
                    // beats the -5 sentinel and gets saved.
                    AngleSaver =  Math.abs(calibAngles[2]);
                }

                thisStep = findRecord(activeRecords, context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_LF));
                if (applyAngleCorrection(thisStep, examTable.DxBATsupineAzRefSav[2]))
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

        if (examTable.LocTypeSav == cRoomExamTable.TYPE_CHAIR)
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
        int idx = calRow;
        for (int i = 0; i < sensorChannels.length; i++) {
            calRight[idx][i] = sensorChannels[i].getX();
            calCenter[idx][i] = sensorChannels[i].getY();
            calLeft[idx][i] = sensorChannels[i].getAux();
            // Rows are stepped backwards and wrapped by adding 8, so channel i lands in row
            // (calRow - i) mod 8. With calRow 2 and four channels the rows are 2, 1, 0,
            // 7. One addition is enough because idx only drops by one per channel.
            if (--idx < 0) {
                idx += 8;
            }
        }
        // This marks the slot using calRow as it was on entry. It must stay ahead of
        // nextCalRow so the bit names the slot just written.
        filledRows |= (1 << calRow);
        nextCalRow();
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
    private void addSegment(int startIdx, int endIdx, int leftBound, int rightBound, int rightWidth, int leftWidth) {
        ArcSector entry = new ArcSector(startIdx, endIdx, leftBound, rightBound);
        entry.rightOffset = rightWidth;
        entry.leftOffset = leftWidth;
        entry.updateCenter(bins);

        entry.strength = findMaxBin(1, startIdx, endIdx)[1];
        // Segments with strength 3 or less are dropped before any of the remaining fields are
        // computed.
        if(entry.strength>3) {

            entry.rank = findMaxBin(0, startIdx, endIdx)[1];

            entry.baseOffset = findMaxBin(2, startIdx, endIdx)[1];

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

            entry.radius = maxValue(2,startIdx, endIdx);

            // decay averages distances[2] of the two bound bins, not of the whole segment.
            float avgPi2 = bins[leftBound].distances[2] + bins[rightBound].distances[2];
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
            entry.offset = minValue(2, pi1, pi2);

            entry.computeRatios();
            entry.evaluate(bins);
            int insertPos = 0;
            // The entry goes before the first one with strictly lower strength. The list stays
            // strongest first, and a new entry lands after existing ones of equal strength.
            while (insertPos < segments.size()) {
                ArcSector listItem = segments.get(insertPos);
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
     * Builds the magnetometer steps once. While magSteps is non-null, later calls change
     * nothing, even if deviceModel has changed. context must be set before the first call.
     */
    private void buildMagSteps() {
        if (magSteps == null)
        {
            magSteps = new ArrayList<>();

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

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2name_mag_cpu_init),
                            context.getString(R.string.calib2_mag_cpu_init),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            images[0] = R.drawable.phone_mag_calib_nomag_j3;
            images[1] = R.drawable.phone_mag_calib_nomag_jelly2;

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2name_mag_cpu_init),
                            context.getString(R.string.calib2_mag_cpu_init2),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            // checkpointA is 2, the index of the first orientation step, since two entries precede
            // it.
            checkpointA = magSteps.size();

            images[0] = R.drawable.j3_spin_x_pre;
            images[1] = R.drawable.jelly2_spin_x_pre;

            images[2] = R.drawable.j3spin_x0;
            images[3] = R.drawable.jelly2spin_x0;


            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2name_mag_cpu_ntop),
                            context.getString(R.string.calib2_mag_cpu_orient),
                            0,
                            R.drawable.phone_mag_calib_ntop, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            // These fields are set on the entry just added through get(size - 1), so each block
            // must follow its own add.
            magSteps.get(magSteps.size() - 1).modelImageId = images[modelIndex];
            magSteps.get(magSteps.size() - 1).modelSecondImageId = images[modelIndex + 2];
            magSteps.get(magSteps.size() - 1).cpuAwakeCount = 36;
            magSteps.get(magSteps.size() - 1).batteryMasterCount = 0;

            images[0] = R.drawable.j3_spin_x;
            images[1] = R.drawable.jelly2_spin_x;

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2id_mag_cpu_spin3x),
                            context.getString(R.string.calib2name_mag_cpu_ntop),
                            context.getString(R.string.calib2_mag_cpu_spin),
                            0,
                            R.drawable.phone_mag_calib_ntop, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_OK)));

            // images[2] and images[3] are not reassigned for this spin step, so it reuses the
            // second image of the orientation step before it.
            magSteps.get(magSteps.size() - 1).modelImageId = images[modelIndex];
            magSteps.get(magSteps.size() - 1).modelSecondImageId = images[modelIndex + 2];
            magSteps.get(magSteps.size() - 1).cpuAwakeCount = 36;
            magSteps.get(magSteps.size() - 1).batteryMasterCount = 0;


            images[0] = R.drawable.j3_spin_y_pre;
            images[1] = R.drawable.jelly2_spin_y_pre;

            images[2] = R.drawable.j3spin0;
            images[3] = R.drawable.jelly2spin0;

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2name_mag_cpu_nside),
                            context.getString(R.string.calib2_mag_cpu_orient),
                            0,
                            R.drawable.phone_mag_calib_nside, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));

            magSteps.get(magSteps.size() - 1).modelImageId = images[modelIndex];
            magSteps.get(magSteps.size() - 1).modelSecondImageId = images[modelIndex + 2];
            magSteps.get(magSteps.size() - 1).batteryMasterCount = 42;
            magSteps.get(magSteps.size() - 1).cpuAwakeCount = 10;

            images[0] = R.drawable.j3_spin_y;
            images[1] = R.drawable.jelly2_spin_y;

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2id_mag_cpu_spin3x),
                            context.getString(R.string.calib2name_mag_cpu_nside),
                            context.getString(R.string.calib2_mag_cpu_spin),
                            0,
                            R.drawable.phone_mag_calib_nside, R.drawable.none,
                            context.getString(R.string.calib2_btnOK_OK)));

            // As with the first spin step, modelSecondImageId reuses the second image set for the
            // preceding orientation step.
            magSteps.get(magSteps.size() - 1).modelImageId = images[modelIndex];
            magSteps.get(magSteps.size() - 1).modelSecondImageId = images[modelIndex + 2];
            magSteps.get(magSteps.size() - 1).batteryMasterCount = 42;
            magSteps.get(magSteps.size() - 1).cpuAwakeCount = 10;

            images[0] = R.drawable.phone_mag_calib_done_j3;
            images[1] = R.drawable.phone_mag_calib_done_jelly2;

            // checkpointB is 6, the index of the done step added next; the list then holds seven
            // entries.
            checkpointB = magSteps.size();

            magSteps.add(
                    new CalibrationStep(context.getString(R.string.calib2_name_done),
                            context.getString(R.string.calib2_done),
                            0, images[modelIndex], R.drawable.none,
                            context.getString(R.string.calib2_btnOK_Next)));
        }
    }

    // Adds the named step to selectedSteps unless present, keeping the order of allSteps.
    private void addStepIfMissing(int calibStepStringID) {

        String calibStepName = context.getString(calibStepStringID);

        CalibrationStep calibRec = findStep(calibStepName);

        // A name that findStep does not resolve leaves selectedSteps unchanged.
        if (calibRec != null) {
            if (selectedSteps.indexOf(calibRec) > -1) {
            } else {
                // calibRec goes before the first candidate that sits later in allSteps, so
                // selectedSteps keeps allSteps order if it already had it. A step absent from
                // allSteps gets -1 and goes before the first candidate found there. Candidates
                // absent from allSteps never have anything inserted before them.
                int activeRounds = allSteps.indexOf(calibRec);
                int i = 0;
                while ( i<selectedSteps.size()) {

                    if (allSteps.indexOf(selectedSteps.get(i)) > activeRounds) {
                        selectedSteps.add(i, calibRec);
                        break;
                    }
                    i++;
                }
                // This is reached when no later candidate was found, including an empty
                // selectedSteps, and the step is appended.
                if (i==selectedSteps.size()) {
                    selectedSteps.add(calibRec);
                }
            }
        }
    }

    float[] filteredThird;
    float[] filteredFourth;
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private boolean updated;
    boolean offsetsSet;
    boolean updateRequested;
    public float level;
    private int side;
    private PlaceholderG recorder;
    float[] workVector;
    public ArrayList<Tracker> peakSectors;
    public ArrayList<Tracker> sectorList;
    private int turnCount;
    private int segmentCount;
    private int resultCode;
    ArrayList<ArcSector> candidateSegments;
    ArrayList<ArcSector> mergedSegments;
    private PlaceholderF analyzer;
    private boolean[] axisFlags;
    boolean postureMode;
    int stepNumber;
    double resultScore;
    private boolean locked;
    private boolean sideDetected;
    private int referenceCount;
    private boolean offsetsFresh;
    /**
     * These per-axis values are subtracted from fieldSamples on every processed reading.
     */
    float[] offsets;

    // Same single wrap into -pi..pi as wrapAngle.
    static float normalizeAngle(float angle) {
        return wrapAngle(angle);
    }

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
            distance = bins.length - first + last;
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
                if (start >= bins.length) {
                    start = 0;
                }
                if (bins[start].hitCounts[2] > 0) {
                    break;
                }
                step++;
            }
            if (start > -1) {
                // This is the magnitude of the summed third counts of both ends. The rules below
                // compare it with the negative total inside the run.
                int depth = Math.abs(bins[first].hitCounts[2] + bins[last].hitCounts[2]);
                int backStep = 0;
                while (true) {
                    if (backStep >= maxSteps) {
                        last = -1;
                        break;
                    }
                    if (--last < 0) {
                        last += bins.length;
                    }
                    if (bins[last].hitCounts[2] > 0) {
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
                int width = (last >= start ? last - start : bins.length - start + last) + 1;
                if (width != 1) {
                    if (width != 2) {
                        if (width != 3 && width != 4) {
                            return -1;
                        }
                        // Three or four sectors need a total of 6 to 125, and at most 45 for four.
                        // They also need a negative total above 2 that depth matches or nearly
                        // matches. For three sectors the window sum must also reach 20% of the
                        // total, which is never zero here.
                        int[] positive = findMaxBin(1, start, last);
                        int total = positive[1];
                        if (total >= 6 && total <= 125 && (width != 4 || total <= 45)) {
                            int peak = positive[0];
                            int negativeTotal = findMaxBin(2, start, last)[1];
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
                    int[] positive = findMaxBin(1, start, last);
                    int total = positive[1];
                    if (total > 40 && total < 180) {
                        if (relaxed) {
                            return positive[0];
                        }
                        int windowSum = sumWindow(2, start, last, true);
                        int negativeTotal = findMaxBin(2, start, last)[1];
                        if (negativeTotal > 13 && (windowSum * 100 / positive[1] > 47 || depth > negativeTotal)) {
                            return positive[0];
                        }
                    }
                    return -1;
                }
                // One sector needs counts[1] of 86 to 179 with counts[2] at least half of it. For
                // example, 100 and 50 pass, but 100 and 49 fail.
                int[] counts = bins[start].hitCounts;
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
    private void buildTableSteps(){
        if (tableSteps == null){
            tableSteps = new ArrayList<>();
           tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_case), context.getString(R.string.calib2name_tbl_DxBAT_case), context.getString(R.string.calib2_tbl_DxBAT_placeCase), 0, R.drawable.calib_dxbat_case_v1, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_Next) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_feet), context.getString(R.string.calib2name_tbl_DxBAT_feet), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_feet, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_RT), context.getString(R.string.calib2name_tbl_DxBAT_RT), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_rt, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_head), context.getString(R.string.calib2name_tbl_DxBAT_head), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_head, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_LF), context.getString(R.string.calib2name_tbl_DxBAT_LF), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_lf, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2id_tbl_DxBAT_sup_head), context.getString(R.string.calib2name_tbl_DxBAT_sup_head), context.getString(R.string.calib2_tbl_place), 0, R.drawable.calib_dxbat_sup_ant, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_OK) ) );
            tableSteps.add( new CalibrationStep( context.getString(R.string.calib2_name_done), context.getString(R.string.calib2_done), 0, R.drawable.calib_table_done, R.drawable.calib_cpu_hand, context.getString(R.string.calib2_btnOK_Next) ) );
        }
    }

    // Pairs each candidate with its next neighbours and keeps the peak sectors found between them.
    private void matchCandidates(boolean relaxed) {
        matchedPairs.clear();
        // This is set before any findPeak call, which reads it for two-sector peaks.
        referenceCount = findMaxBin(1, 5, 10)[1];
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
                        Tracker base;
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
                            int peak = findPeak(candidates.get(first).slot, candidates.get(second).slot, Math.abs(middle), relaxed);
                            if (peak > -1) {
                                Tracker sector = bins[peak];
                                sector.midAngle = middle;
                                // Strength is the same end-sum magnitude that findPeak tested as
                                // depth.
                                sector.strength = Math.abs(candidates.get(first).hitCounts[2] + candidates.get(second).hitCounts[2]);
                                matchedPairs.add(bins[peak]);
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
        if (fieldReady && accelerometerReady && isMoving) {
            offsetsFresh = false;
            this.fieldSamples = subtractOffset(magVector);
            accelSnapshot = accelVector.clone();
            boolean[] results;
            evaluation: {
                if (hasResult) {
                    int step = activeExportMode;
                    // Calibration steps 2 and 6 skip matching. The offsets stay as they are, and
                    // the reading goes on with both results false.
                    if (step == 2 || step == 6) {
                        results = new boolean[]{false, false};
                        break evaluation;
                    }
                }
                updateLanes(rawCounts);
                boolean strict;
                // Calibration step 3 matches loosely, and a loose match never replaces the
                // offsets.
                if (hasResult && activeExportMode == 3) {
                    strict = false;
                } else {
                    strict = true;
                }
                if (deviceState.getMode() == 2) {
                    results = checkChannelRanges(strict);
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
                        float[] current = this.fieldSamples;
                        float[] reference = examTable.DxBATmagRefSav;
                        offsets[0] = -current[0] - reference[0];
                        offsets[1] = -current[1] - reference[1];
                        offsets[2] = current[2] - reference[2];
                    } else {
                        for (int axis = 0; axis < 3; axis++) {
                            offsets[axis] = this.fieldSamples[axis] - examTable.DxBATmagRefSav[axis];
                        }
                    }
                    if (!hasResult) {
                        offsetsFresh = true;
                    } else {
                        CalibrationStep item = getCurrentItem();
                        if (item != null) {
                            item.activate();
                        }
                    }
                    offsetsSet = true;
                } else if (!found && !offsetsSet && !updateRequested) {
                    return false;
                }
            }
            // When this reading did not match, the offsets set by an earlier reading are applied.
            for (int axis = 0; axis < 3; axis++) {
                this.fieldSamples[axis] -= offsets[axis];
                phoneGravity[axis] = gravityFilters[axis].getFloatAverage();
                phoneField[axis] = fieldFilters[axis].getFloatAverage();
            }
            this.updated = true;
            if (hasResult) {
                // In step 3, a reading without a match still corrects fieldSamples and the filtered
                // values but is not recorded.
                if (activeExportMode == 3 && !results[0]) {
                    return false;
                }
                CalibrationStep item = getCurrentItem();
                if (item != null) {
                    // These copies keep the stored record apart from the arrays this controller
                    // reuses for later readings.
                    item.cpuAcc = phoneGravity.clone();
                    item.cpuMag = phoneField.clone();
                    item.batAcc = accelSnapshot.clone();
                    item.batMag = this.fieldSamples.clone();
                    item.batIr = rawCounts.clone();
                    boolean[] flags = item.flags;
                    flags[0] = results[0];
                    flags[1] = results[1];
                    item.activate();
                }
                computeOrientation();
                return true;
            }
            // Outside calibration, a reading is passed on only with a patient chosen, and then when
            // offsets exist but were not just set here, or when an update was requested. The
            // request is used once and then cleared.
            if (patient != null && (!offsetsFresh && offsetsSet || updateRequested)) {
                if (!postureMode) {
                    if (patient.genderSav != cStandardizedPatient.GENDER_FEMALE) {
                        advanceTests();
                    } else {
                        applyPostureAlternate();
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
    private void linkSegments(ArcSector next, ArcSector current) {
        int leftBound = next.leftBound;
        int rightBound = current.rightBound;
        // The gap runs forward from current's right bound to next's left bound, wrapping. For
        // example, with 16 sectors, right bound 15 and left bound 1 give 2.
        int gap = (leftBound <= rightBound ? leftBound + bins.length : leftBound) - rightBound;
        boolean linked = true;
        // Segments link only for a gap of 2 or 3 whose combined span stays within 4; gap 2 with
        // widths 1 and 1 gives 3. They do not link when next's left value is below both next's
        // right value and current's left value.
        if ((gap == 2 || gap == 3) && gap + next.getSectorCount() + current.getSectorCount() - 1 <= 4) {
            int leftValue = next.rightOffset;
            if (leftValue < next.leftOffset && leftValue < current.rightOffset) {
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
        rawSamples.clear();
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
        if (!segments.isEmpty() && Math.abs(segments.get(0).getCenter()) < 1.0472F && turnCount < 30) {
            if (segments.get(0).leftOffset > segments.get(0).rightOffset) {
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
        int count = to >= from ? to - from + 1 : bins.length - from + to + 1;
        float max = -1000.0F;
        for (int step = 0; step < count; step++) {
            float value = bins[from].distances[column];
            if (value > max) {
                max = value;
            }
            from++;
            if (from >= bins.length) {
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
        for (int index = 0; index < bins.length; index++) {
            Tracker sector = bins[index];
            if (sector.scores[2] >= 1) {
                peakSectors.add(sector);
            }
        }
        if (peakSectors.size() > 1) {
            int right = 0;
            for (int peak = 0; peak < peakSectors.size(); peak++) {
                int origin = peakSectors.get(peak).slot;
                int span;
                // The last peak's span wraps round to the first peak.
                if (peak == peakSectors.size() - 1) {
                    int firstIndex = peakSectors.get(0).slot;
                    span = bins.length - origin + firstIndex;
                } else {
                    span = peakSectors.get(peak + 1).slot - origin;
                }
                int end = -1;
                // The search stops before the next peak, so a peak with no negative sector before
                // it gets no segment. A sector flagged -5 ends the search at once.
                for (int offset = 1; offset < span; offset++) {
                    right = origin + offset;
                    if (right >= bins.length) {
                        right -= bins.length;
                    }
                    if (end >= 0) {
                        break;
                    }
                    Tracker sector = bins[right];
                    if (sector.hitCounts[2] < 0) {
                        if (sector.scores[2] == -5) {
                            end = right;
                            break;
                        }
                        end = right;
                    }
                }
                if (end >= 0) {
                    int rightValue = bins[right].hitCounts[2];
                    if (--end < 0) {
                        end += bins.length;
                    }
                    int back = 1;
                    int left = right;
                    int start = -1;
                    while (true) {
                        if (back >= bins.length) {
                            break;
                        }
                        left = origin - back;
                        if (left < 0) {
                            left += bins.length;
                        }
                        if (start >= 0) {
                            break;
                        }
                        Tracker sector = bins[left];
                        if (sector.hitCounts[2] < 0) {
                            int flag = sector.scores[2];
                            start = left;
                            if (flag == -5) {
                                break;
                            }
                        }
                        back++;
                    }
                    if (start >= 0) {
                        start++;
                        if (start >= bins.length) {
                            start = 0;
                        }
                        ArcSector segment = new ArcSector(start, end, left, right);
                        segment.rightOffset = bins[left].hitCounts[2];
                        segment.leftOffset = rightValue;
                        segment.baseOffset = findMaxBin(2, start, end)[1];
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
            int origin = peakSectors.get(0).slot;
            int right = 0;
            int offset = 1;
            int end = -1;
            while (true) {
                if (offset >= bins.length) {
                    break;
                }
                right = origin + offset;
                if (right >= bins.length) {
                    right -= bins.length;
                }
                if (end >= 0) {
                    break;
                }
                Tracker sector = bins[right];
                if (sector.hitCounts[2] < 0) {
                    if (sector.scores[2] == -5) {
                        end = right;
                        break;
                    }
                    end = right;
                }
                offset++;
            }
            int rightValue = bins[right].hitCounts[2];
            int last = end - 1;
            if (last < 0) {
                last += bins.length;
            }
            int back = 1;
            int left = right;
            int start = -1;
            while (true) {
                if (back >= bins.length) {
                    break;
                }
                left = origin - back;
                if (left < 0) {
                    left += bins.length;
                }
                if (start >= 0) {
                    break;
                }
                Tracker sector = bins[left];
                if (sector.hitCounts[2] < 0) {
                    if (sector.scores[2] == -5) {
                        start = left;
                        break;
                    }
                    start = left;
                }
                back++;
            }
            if (start >= 0) {
                int first = start + 1;
                addSegment(first >= bins.length ? 0 : first, last, left, right, bins[left].hitCounts[2], rightValue);
            }
        }
    }

    private float minValue(int column, int from, int to) {
        // The range is inclusive on the ring, as in maxValue. 10000 comes back only when no value
        // is below it.
        int count = to >= from ? to - from + 1 : bins.length - from + to + 1;
        float min = 10000.0F;
        for (int step = 0; step < count; step++) {
            float value = bins[from].distances[column];
            if (value < min) {
                min = value;
            }
            from++;
            if (from >= bins.length) {
                from = 0;
            }
        }
        return min;
    }
}
