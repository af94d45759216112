package com.mimelio.dxbat;
import java.util.ArrayList;

/**
 * Tracks the sensor pose and picks a body zone for auscultation. Two fitted motions, fitA and
 * fitB, drive the per-slot rules; fitA goes with positive points and fitB with negative ones in
 * most slots.
 */
class PostureTracker {

    private static int blockSize = 4;
    int[][] binCounts;
    private cStandardizedPatient patient;
    cRoomExamTable examTable;
    float[] rollSamples;
    float[] lastRot;
    private int[] zoneCounts;
    private boolean onceTiltAvg;
    private boolean firstElevLacing;
    private boolean extendedMode;
    private AuscultationSite currentSite;
    float azimuth;
    float elevation;
    float forwardTilt;
    private int sampleCount;
    private int mainIndex;
    private String label;
    private boolean segmentsReady;
    private boolean histogramsReady;
    private PolarPoint angleRange;
    float[] currentAngles;
    float[] angleBuffer;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    public ArrayList<Tracker> candidates;
    private int headYaw;
    private int headPitch;
    private int countL;
    private int countM;
    private int countN;
    private int bestZoneIndex;
    private ArrayList<TouchZone>[] altPointsByPosture;
    private ArrayList<Integer> indexHistory;
    ArrayList<ArcSector> segments;
    MotionTracker fitA;
    MotionTracker fitB;
    private boolean calibrated;
    private boolean paused;
    String accelLogPath;
    private boolean finished;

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
                            PolarPoint target = getTargetPoint(input.kind == AuscultationSite.POSTERIOR);
                            if (target != null) {
                                input.polar = target;
                                input.hit = true;
                            }
                        }
                    }
                    // This check applies whether the point came from the segment or from
                    // getTargetPoint. When y is below 100, a positive point needs fitA unjerked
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
                            && !fitA.inverted && fitB.roll < -0.7854f);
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
    private void processFrame(float spontY) {
        assignBinAngles(spontY);
        computeBinStats(true);
        fillZone(bins, 2, 0);

        // The adder grows with countN: 0 up to 15, 1 for 16 to 29, and 2 from 30. For example,
        // countN 20 gives 1.
        int adder = 0;
        if (countN < 30) {
            if (countN > 15) {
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
        // Slot rules here depend mostly on headYaw, headPitch and the bin counts, not on the fits.
        for (TouchZone input : inputList) {
            input.hit = false;
            switch (input.slot) {
                case 0:
                    if (segments.isEmpty())
                        break;
                    PolarPoint target = getTargetPoint(false);
                    if (target != null) {
                        input.polar = target;
                        input.hit = true;
                    }
                    break;
                case 2:
                    // Cases 2 and 3 fall back to hit false when there are no segments or the head
                    // angles are below their thresholds.
                    if (segments.isEmpty() || headYaw < 40)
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
                    if (segments.isEmpty() || (headPitch <= 40 && headYaw <= 40))
                        break;
                    // The sign of computeDiffW picks the side: positive favours negative points
                    // and negative favours positive ones. Zero gives no hit.
                    input.hit = (input.polar.isNegative() && computeDiffW() > 0)
                            || (input.polar.isPositive() && computeDiffW() < 0);
                    break;
                case 4:
                    if (segments.isEmpty() || (headPitch <= 40 && headYaw <= 40))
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
                    if (segments.isEmpty() || headPitch < 120)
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
                    if (segments.isEmpty() || headYaw >= 65)
                        break;
                    input.hit = input.polar.isPositive()
                            ? findMaxBin(1, 3, 4)[1] > 10 && findMatchingZone(1.5708f, 0.0f)
                            : findMaxBin(1, 11, 12)[1] > 10 && findMatchingZone(0.0f, -1.5708f);
                    break;
                case 11:
                    if (segments.isEmpty())
                        break;
                    if (headYaw >= 65) {
                        // At high yaw the side with the larger count wins. Equal counts give no
                        // hit on either side.
                        input.hit = input.polar.isNegative() ? countM > countL : countL > countM;
                    } else {
                        input.hit = (input.polar.isPositive() && classifyOrientation() == 2)
                                || (input.polar.isNegative() && classifyOrientation() == 1);
                    }
                    break;
                case 12:
                    if (segments.isEmpty())
                        break;
                    input.hit = (input.polar.isPositive()
                            && (classifyElevation(elevation) == 1 || classifyOrientation() == 2))
                            || (input.polar.isNegative()
                            && (classifyElevation(elevation) == 2 || classifyOrientation() == 1));
                    break;
                case 14:
                    if (headPitch >= 50)
                        break;
                    // buc is declared here but stays in scope for the whole switch block. That is
                    // why case 15 assigns it instead of declaring it again.
                    int buc = binCounts[2][15] + binCounts[2][7] - (binCounts[2][11] + binCounts[2][19]);
                    // Case 14 hits on the sign that case 15 rejects. A buc of zero fails both.
                    input.hit = (input.polar.isNegative() && buc < 0) || (input.polar.isPositive() && buc > 0);
                    break;
                case 15:
                    if (headPitch >= 50)
                        break;
                    buc = binCounts[2][15] + binCounts[2][7] - (binCounts[2][11] + binCounts[2][19]);
                    input.hit = (input.polar.isNegative() && buc > 0) || (input.polar.isPositive() && buc < 0);
                    break;
                case 16:
                    // Needs a leading segment with strength of at least 60.
                    if (segments.isEmpty() || segments.get(0).strength < 60)
                        break;
                    input.hit = (input.polar.isPositive() && segments.get(0).containsAngle(1.5708f, 0.6981f))
                            || (input.polar.isNegative() && segments.get(0).containsAngle(-0.6981f, -1.5708f));
                    break;
                case 17:
                    if (segments.isEmpty() || headPitch > 100)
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
                    if (headYaw >= 20) {
                        input.hit = (input.polar.isPositive() && countL < 10)
                                || (input.polar.isNegative() && countM < 10);
                    } else {
                        // Below 20 yaw, any zone with this slot hits as long as a segment exists.
                        input.hit = true;
                    }
                    break;
                case 19:
                    if (segments.isEmpty())
                        break;
                    input.hit = (input.polar.isPositive() && classifyElevation(elevation) == 3)
                            || (input.polar.isNegative() && classifyElevation(elevation) == 4);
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
                    // Unlike slot 200, this slot falls back to getFallbackPoint when no segment
                    // fits. It still needs at least one segment to reach this point.
                    if (!input.hit) {
                        PolarPoint fallback = getFallbackPoint(true);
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
                    input.hit = (input.polar.isPositive() && bestZoneIndex == 17 && countL < 10)
                            || (input.polar.isNegative() && bestZoneIndex == 9 && countM < 10);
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

}
