package com.mimelio.dxbat;
import android.hardware.SensorManager;

import java.util.ArrayList;

class PostureTracker {
    private static int quietLimit = 55;
    private static int lowBandMin = 150;
    private static int highBandMax = 340;
    private static int defaultDelay = 165;
    private static int lowBandMax = 285;
    private static int minFullCount = 12;
    private static int blockSize = 4;
    private float[] maxRaw;
    private float[] calRightBase;
    private float[] calLeftBase;
    private float[] rawMagBuffer;
    private float[] leftBlockRaw;
    int[][] binCounts;
    float[] magHistory;
    ArrayList<BatteryRecord> lateralSteps;
    private cStandardizedPatient patient;
    private MonitorState calibOffset;
    cRoomExamTable examTable;
    float[] accelVector2;
    float[] accBuf;
    float[] accelRaw;
    float[] inclinationMatrix;
    float[] fieldVarianceB;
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
    float[] currentAngles;
    float[] angles;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    public ArrayList<Tracker> negativePeaks;
    public ArrayList<Tracker> matchedPairs;
    private int headYaw;
    private int headPitch;
    private int countL;
    private int countM;
    private int countN;
    private int bestZoneIndex;
    int[][] binCountsCopy;
    private int countS;
    private ArrayList<TouchZone> completedSteps;
    private ArrayList<Long> timestamps;
    private ArrayList<Integer> indexHistory;
    ArrayList<ArcSector> findings;
    ArrayList<ArcSector> candidateCanals;
    private int sampleCount2;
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
                // sample above the max never updates the min in the same pass.
                calLeftBase[i] = (0.0f + maxRaw[i] + calRightBase[i]) / 2.0f;

                changed = true;
            } else if (samples[i] < calRightBase[i]) {
                calRightBase[i] = samples[i];
                calLeftBase[i] = (0.0f + maxRaw[i] + calRightBase[i]) / 2.0f;

                changed = true;
            }
        }
    }

    private void applyRanges() {
        for (int i = 0; i < sensorChannels.length; i++) {
            // calibOffset arrays must be at least as long as sensorChannels.
            sensorChannels[i].setRange(calibOffset.counts[i], calibOffset.offsets[i]);
        }
    }

    private boolean[] scoreSeatedPose(boolean checkAcc) {
        // Only the first element is ever set. activeBins is updated only when stage one passes.
        boolean[] result = {false, false};

        if (checkAcc) {
            if (!examTable.IsAccZcloseEnough(accelVector2[2])) {
                return (result);
            }
        }

        // Stage one needs both quiet channels below quietLimit and at least two in-band hits from
        // the six checks (2+2 >= blockSize). Bounds are exclusive: a level of exactly 165 or 340
        // does not count.
        if ((sensorChannels[1].getSecondLevel() < quietLimit) && (sensorChannels[2].getFirstLevel() < quietLimit)) {
            int quietPair;      // the two quiet channels checked above count towards the total
            int f1if;
            int g1ig;
            int f2if;
            int g2ig;
            int f0prox;
            int g0prox;
            int f3dist;
            int g3dist;
            int f4dist;
            int g4dist;

            quietPair = 2;
            f1if = 0;
            g1ig = 0;
            f2if = 0;
            g2ig = 0;
            f0prox = 0;
            g0prox = 0;
            g3dist = 0;
            f3dist = 0;
            f4dist = 0;
            g4dist = 0;

            if (sensorChannels[5].getFirstLevel() > defaultDelay) {
                if (sensorChannels[5].getFirstLevel() < highBandMax) g1ig++;
            }
            if (sensorChannels[5].getSecondLevel() > defaultDelay) {
                if (sensorChannels[5].getSecondLevel() < highBandMax) f1if++;
            }
            if (sensorChannels[6].getFirstLevel() > defaultDelay) {
                if (sensorChannels[6].getFirstLevel() < highBandMax) g2ig++;
            }
            if (sensorChannels[6].getSecondLevel() > defaultDelay) {
                if (sensorChannels[6].getSecondLevel() < highBandMax) f2if++;
            }
            if (sensorChannels[1].getFirstLevel() > defaultDelay) {
                if (sensorChannels[1].getFirstLevel() < highBandMax) g1ig++;
            }
            if (sensorChannels[2].getSecondLevel() > defaultDelay) {
                if (sensorChannels[2].getSecondLevel() < highBandMax) f2if++;
            }
            if (quietPair + g1ig + f1if + g2ig + f2if < blockSize) {
                return (result);
            } else {
                // Stage two adds the low band (150..285, exclusive) for channels 7, 0, 3 and 4.
                // The full total, at most 16, must reach minFullCount (12).
                if (sensorChannels[7].getSecondLevel() > lowBandMin) {
                    if (sensorChannels[7].getSecondLevel() < lowBandMax) f0prox++;
                }
                if (sensorChannels[7].getFirstLevel() > lowBandMin) {
                    if (sensorChannels[7].getFirstLevel() < lowBandMax) g0prox++;
                }
                if (sensorChannels[0].getFirstLevel() > lowBandMin) {
                    if (sensorChannels[0].getFirstLevel() < lowBandMax) g2ig++;
                }
                if (sensorChannels[0].getSecondLevel() > lowBandMin) {
                    if (sensorChannels[0].getSecondLevel() < lowBandMax) f2if++;
                }
                if (sensorChannels[3].getFirstLevel() > lowBandMin) {
                    if (sensorChannels[3].getFirstLevel() < lowBandMax) g3dist++;
                }
                if (sensorChannels[3].getSecondLevel() > lowBandMin) {
                    if (sensorChannels[3].getSecondLevel() < lowBandMax) f3dist++;
                }
                if (sensorChannels[4].getSecondLevel() > lowBandMin) {
                    if (sensorChannels[4].getSecondLevel() < lowBandMax) f4dist++;
                }
                if (sensorChannels[4].getFirstLevel() > lowBandMin) {
                    if (sensorChannels[4].getFirstLevel() < lowBandMax) g4dist++;
                }
                activeBins = quietPair + f1if + g1ig + f2if + g2ig + f0prox + g0prox + f3dist + g3dist + f4dist + g4dist;

                result[0] = activeBins >= minFullCount;
            }
        }
        return (result);
    }

    private void applyMidBounds() {
        for (int i = 0; i < sensorChannels.length; i++) {
            sensorChannels[i].setMidBounds(calibOffset.gains[i], calibOffset.weights[i]);
        }
    }

    private float computeAzimuth(float[] geomagnetic, float[] gravity, boolean headsUp)
    {
        float azimuthRad;
        float[] rotationMatrix = new float[9];
        float pitch;

        pitch = Math.abs(gravity[2]);
        // Runs before the remap, so it sees the unremapped z.
        updateSpeedFlags(gravity[2]);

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
        int axis = dominantAxis(accBuf);
        float[] rotationMatrix = new float[9];
        boolean positive;

        // An exact zero counts as not positive.
        if (accBuf[axis] > 0.0f)
            positive = true;
        else
            positive = false;

        // Clones keep the pre-remap vectors. The handleMode methods below remap accBuf and
        // accelRaw in place.
        magHistory = accelRaw.clone();
        fieldVarianceB = accBuf.clone();

        // On failure currentAngles keeps its previous values and case 0 classifies with those.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, fieldVarianceB, magHistory)) {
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
        sampleCount2++;
        for (int i = 0; i < sensorChannels.length; i++) {
            // Running mean: (old*(n-1)+x)/n. For example, a mean of 10 over 3 samples plus 14
            // gives (30+14)/4 = 11.
            rawMagBuffer[i] = ((rawMagBuffer[i] * (sampleCount2 - 1)) + sensorChannels[i].getRawLevel()) / sampleCount2;
            leftBlockRaw[i] = ((leftBlockRaw[i] * (sampleCount2 - 1)) + sensorChannels[i].getRawBlockLevel()) / sampleCount2;
        }
    }

    private void handleModeOne(int axis, boolean positive) {
        // this mode keeps the current posture and axes
    }

    private void buildHistograms() {
        binCounts = new int[3][21];
        // Row 1 odd slots 5 to 19 are centred on bins 0, 2, ... 14: each takes the centre count
        // plus half of each neighbour, with integer halves. For example, 10 with neighbours 5 and
        // 7 gives 10+2+3=15. Slot 5 wraps to bin 15, so this layout assumes sixteen bins.
        binCounts[0][5] = bins[0].hitCounts[0] + bins[1].hitCounts[0]/2 + bins[15].hitCounts[0]/2;
        binCounts[0][2] = binCounts[0][7] + binCounts[0][9] + binCounts[0][11];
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
            remapAxes(accBuf, accelRaw, new int[][]{{3, 1, 0}, {1, 2, 1}, {2, 3, 0}});
        } else if (axis == 2 && !positive) {
            posture = Posture.SUPINE;
            remapAxes(accBuf, accelRaw, new int[][]{{0, 0, 1}, {2, 2, 1}});
        } else if (axis == 0) {
            if (positive) {
                posture = Posture.LATERAL_LEFT;
                remapAxes(accBuf, accelRaw, new int[][]{{3, 0, 0}, {0, 2, 1}, {2, 3, 0}});
            } else {
                posture = Posture.LATERAL_RIGHT;
                remapAxes(accBuf, accelRaw, new int[][]{{3, 0, 1}, {0, 2, 0}, {2, 3, 0}});
            }
        } else {
            posture = Posture.ANY;
        }
    }

    private void assignBinAngles(float pitch) {
        int h;
        int prev;
        int prev2;

        // pick the bin that faces the given angle as the starting point
        if (paused) {
            // One bin covers pi/8 (0.3927), two per channel. With pitch 0, the start is
            // round(11.5)=12 when paused and round(3.5)=4 otherwise. For pitch within plus or
            // minus pi the start falls in 3.5..19.5 or -4.5..11.5, so one wrap direction is enough
            // in each branch.
            h = Math.round(11.5f - pitch / 0.3927f);
            if (h >= bins.length) h -= bins.length;
        } else {
            h = Math.round(3.5f - pitch / 0.3927f);
            if (h < 0) h += bins.length;
        }
        prev = -1;
        prev2 = -2;

        for (int k = 0; k < bins.length; k++) {
            // h walks the sensor layout: h/2 is the channel and h%2 the side. bins[k] is filled
            // from the start bin onward, so bins is rotated relative to channels.
            int channel = h / 2;
            int side = h % 2;
            float relative = normalizeAngle(sensorChannels[channel].getAngle() - pitch);

            if (side == 0) {
                bins[k].hitCounts[0] = sensorChannels[channel].getFirstLevel();
                // The two sides of a channel sit at plus and minus pi/16 (0.19635) from the
                // channel angle.
                bins[k].bearing = normalizeAngle(relative + 0.19635f);
            } else if (side == 1) {
                bins[k].hitCounts[0] = sensorChannels[channel].getSecondLevel();
                bins[k].bearing = normalizeAngle(relative - 0.19635f);
            }
            bins[k].refresh();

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
            remapAxes(accBuf, accelRaw, new int[][]{{0, 0, 1}, {3, 1, 0}, {1, 2, 0}, {2, 3, 0}});
        } else if (axis == 2 && positive) {
            posture = Posture.SUPINE;
        } else if (axis == 0) {
            if (positive) {
                posture = Posture.LATERAL_RIGHT;
                remapAxes(accBuf, accelRaw, new int[][]{{3, 0, 0}, {0, 2, 1}, {2, 3, 0}});
            } else {
                posture = Posture.LATERAL_LEFT;
                remapAxes(accBuf, accelRaw, new int[][]{{3, 0, 1}, {0, 2, 0}, {2, 3, 0}});
            }
        } else {
            posture = Posture.ANY;
        }
    }

    private void computeBinStats(boolean allocate) {
        if (allocate) binCountsCopy = new int[3][bins.length + 5];
        headYaw = 0;
        headPitch = 0;
        countL = 0;
        countM = 0;
        countN = 0;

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

            bins[i].setDistance((float) total / 5.0f);

            float presumedAzimuth = Math.abs(bins[i].bearing);

            // Channel 1 maxima by direction: within pi/4 of zero, beyond 3pi/4, negative side,
            // positive side, and countN over all. They start at 0, so counts of zero or below
            // never register.
            if (presumedAzimuth < 0.7854f) {
                if (bins[i].hitCounts[1] > headPitch)
                    headPitch = bins[i].hitCounts[1];
            } else if (presumedAzimuth > 2.3561902f) {
                if (bins[i].hitCounts[1] > headYaw) headYaw = bins[i].hitCounts[1];
            } else if (bins[i].bearing < 0.0f) {
                if (bins[i].hitCounts[1] > countL) countL = bins[i].hitCounts[1];
            } else if (bins[i].hitCounts[1] > countM) countM = bins[i].hitCounts[1];

            if (bins[i].hitCounts[1] > countN) countN = bins[i].hitCounts[1];

            if (allocate) {
                // The copy is shifted by 5 slots and written only when allocate is set.
                binCountsCopy[0][i + 5] = bins[i].hitCounts[0];
                binCountsCopy[1][i + 5] = bins[i].hitCounts[1];
                binCountsCopy[2][i + 5] = bins[i].hitCounts[2];
            }
        }
    }

    private int [] findMaxBin(int channel, int range, int rangepast){
        // Returns {index, value}. Ties keep the first bin. Values of -1000 or lower leave index 0.
        int[] maximum = new int[] {0, -1000};

        int startingPos, endingPos;
        int length;

        startingPos = range;
        endingPos = rangepast;
        // The range is inclusive and circular. For 16 bins, 14..1 has length 16-14+1+1=4: bins 14,
        // 15, 0 and 1.
        if (endingPos >= startingPos) length = rangepast - range + 1;
        else length = bins.length - range + rangepast + 1;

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
        if (accBuf == null || accelRaw == null) {
            return;
        }
        float[] rotationMatrix = new float[9];
        // busy is true only while this method runs. An early return on null arrays never sets it.
        busy = true;

        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accBuf, accelRaw)) {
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
            // in place (x also negated when flipped) and angles recomputed. The caller's accBuf
            // and accelRaw are changed.
            if ((posture == Posture.ANY) && (currentAngles[1] < -0.7853975f)) {
                float tmp1, tmp2;

                if (flipSide) {
                    tmp1 = accelRaw[2];
                    tmp2 = accBuf[2];
                    accelRaw[0] = -accelRaw[0];
                    accBuf[0] = -accBuf[0];
                } else {
                    tmp1 = -accelRaw[2];
                    tmp2 = -accBuf[2];
                }
                accelRaw[2] = accelRaw[1];
                accelRaw[1] = tmp1;
                accBuf[2] = accBuf[1];
                accBuf[1] = tmp2;
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accBuf, accelRaw)) {
                    SensorManager.getOrientation(rotationMatrix, currentAngles);
                }
            }
        }
        busy = false;
    }

    private PolarPoint locatePeak(boolean requireStrong) {

        matchPeaks(requireStrong);

        int widest;

        if (matchedPairs.size() > 0) {
            if (matchedPairs.size() > 1) {

                smoothPeaks(bins, 1);

                // With several pairs only those with scores[1] >= 1 compete, and the largest
                // channel-1 count wins. If none qualifies the result is null. A single pair is
                // used without this check.
                widest = -1;
                int strongest = 0;
                for (Tracker t : matchedPairs) {
                    if (t.scores[1] >= 1) {
                        if (t.hitCounts[1] > strongest) {
                            widest = matchedPairs.indexOf(t);
                            strongest = t.hitCounts[1];
                        }
                    }
                }
            } else widest = 0;

            if (widest > -1) {
                if (!requireStrong) {
                    // headYaw comes from the last computeBinStats run, so that must run first.
                    if ((matchedPairs.get(widest).hitCounts[1] > 70) && (headYaw > 150)) {
                        return null;
                    }
                }

                float[] angles = toCartesianAtIndex(matchedPairs.get(widest).hitCounts[1], matchedPairs.get(widest).range);
                if (requireStrong) {
                    // The strong check drops peaks more than 6 off in x only when they also lie
                    // more than pi/8 from the centre.
                    if (Math.abs(angles[0]) > 6.0) {
                        if (Math.abs(matchedPairs.get(widest).range) > 0.3927f)
                            return null;
                    }
                }
                // Output is scaled by the patient factors, with y shifted by 1.905 before scaling.
                return new PolarPoint(Math.round(angles[0] * patient.vtxUfctXSav),
                        Math.round((angles[1] + 1.905f) * patient.vtxUfctYSav));
            }
        }
        return null;
    }

    private int [] findMinBin(int channel, int range, int rangepast){
        // Returns {index, value}. Ties keep the first bin. Values of 10000 or higher leave index 0
        // and value 10000.
        int[] minimum = new int[] {0, 10000};
        int startingPos, endingPos;
        int length;

        startingPos = range;
        endingPos = rangepast;
        if (endingPos >= startingPos) length = rangepast - range + 1;
        else {
            length = bins.length - range + rangepast + 1;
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

}
