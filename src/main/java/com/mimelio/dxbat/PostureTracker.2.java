package com.mimelio.dxbat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks the patient's posture and the current auscultation zone from orientation angles, using
 * per-posture lists of touch zones indexed by Posture ordinal.
 */
class PostureTracker {
    private static int stepCount = 4;
    int[][] binCounts;
    private cStandardizedPatient patient;
    cRoomExamTable examTable;
    float[] accelVector;
    float[] accelSamples;
    float[] accelVector2;
    private int[] bins;
    private boolean recording;
    float[] calib_accel_data;
    private boolean calibDone;
    boolean fitted;
    boolean headsUp;
    private Posture posture;
    private AuscultationSite auscZone;
    float heading;
    float elevation;
    float forwardTilt;
    private int frames;
    private int mainIndex;
    private int frameIndex;
    private String status;
    private boolean auscContactPoint;
    private PolarPoint angleRange;
    float[] calibration;
    float[] angles;
    float[] calibAngles;
    float[] orientationData;
    public ArrayList<Tracker> candidates;
    private int headYaw;
    private int headPitch;
    private int bestZoneIndex;
    private ArrayList<TouchZone>[] contact_points;
    private ArrayList<TouchZone> candidateZones;
    private ArrayList<TouchZone> hit_pads;
    private ArrayList<Integer> hit_trace;
    ArrayList<ArcSector> sectors;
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
        float azimuth = estimatePose();
        // Cleared before the switch so that a posture with no branch reaches the final block with
        // no hits and changes nothing.
        this.hit_pads.clear();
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
                this.candidateZones.clear();
                // contact_points is indexed by posture ordinal, so SEATED_RECLINED is tested
                // against the SEATED zone list while SEATED_FWD uses its own.
                Posture refPosture = this.posture == Posture.SEATED_RECLINED ? Posture.SEATED : this.posture;
                for (TouchZone zone : this.contact_points[refPosture.ordinal()]) {
                    if (zone.contains(this.forwardTilt, this.elevation)) {
                        this.candidateZones.add(zone);
                    }
                }
                it = this.candidateZones.iterator();
                while (it.hasNext()) {
                    TouchZone candidate = it.next();
                    // Zones are reused across frames, so hit is reset before each test. Any case
                    // that breaks early leaves the zone as a miss.
                    candidate.hit = false;
                    switch (candidate.slot) {
                        case 0:
                            if (this.sectors.size() <= 0) break;
                            // A headYaw of 180 or more makes this slot a miss without a search.
                            if (this.headYaw > 179) break;
                            PolarPoint point = findTargetPoint(false);
                            if (point == null) break;
                            // This overwrites polar on the zone object held in contact_points, so
                            // the point persists into later frames and later isPositive/isNegative
                            // tests on this zone read it.
                            candidate.polar = point;
                            candidate.hit = true;
                            break;
                        case 2:
                            if (this.sectors.size() <= 0) break;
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
                            if (this.sectors.size() <= 0) break;
                            result = false;
                            // Hit only when the zone's side is opposite to the sign of
                            // computeDiffW. A computeDiffW of 0 never hits.
                            if (headYaw < 180 && this.patient.genderSav != 2) {
                                if (this.binCounts[2][3] > this.binCounts[2][1]) {
                                    if (candidate.polar.isNegative() && computeDiffW() > 0 || candidate.polar.isPositive() && computeDiffW() < 0) {
                                        result = true;
                                    }
                                }
                            } else {
                                // In this branch the side test also requires binCounts[2][5] below
                                // 11.
                                if (this.binCounts[2][5] < 11 && (candidate.polar.isNegative() && computeDiffW() > 0 || candidate.polar.isPositive() && computeDiffW() < 0)) {
                                    result = true;
                                }
                            }
                            candidate.hit = result;
                            break;
                        case 4:
                            if (this.sectors.size() <= 0) break;
                            // Skipped as a miss when both head angles are within 25 and genderSav
                            // is not 2.
                            if (headYaw <= 25 && headPitch <= 25 && this.patient.genderSav != 2) {
                                break;
                            }
                            result = false;
                            if (candidate.polar.isNegative()) {
                                // && binds tighter than ||: the first range matches on its own,
                                // the second only while forwardTilt > 0. Both nearby checks must
                                // then succeed for a hit.
                                if (this.sectors.get(0).containsAngle(0.7854F, -0.0873F) ||
                                        this.sectors.get(0).containsAngle(-1.9634999F, -3.14159F) && (this.forwardTilt > 0)) {
                                    boolean targeted = true;
                                    if (!findNearbyCandidate(2.3562F, 1.1781F) ||
                                            !findNearbyCandidate(-0.7854F, -1.9634999F)) {
                                        targeted = false;
                                    }
                                    result = targeted;
                                }
                            } else {
                                if (this.sectors.get(0).containsAngle(0.0873F, -0.7854F) ||
                                        this.sectors.get(0).containsAngle(3.14159F, 1.9634999F) && (this.forwardTilt > 0)) {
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
                            if (this.sectors.size() <= 0) break;
                            // Grouped as (headYaw > 40 and forwardTilt > 0) or headPitch > 25 or
                            // genderSav == 2.
                            if (headYaw > 40 && this.forwardTilt > 0 ||
                                    headPitch > 25 || this.patient.genderSav == 2) {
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
                            if (this.sectors.size() > 0) {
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
                            if (this.sectors.size() > 0) {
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
                            if (this.sectors.size() <= 0 || this.sectors.get(0).strength <= 60) break;
                            if (candidate.polar.isNegative()) {
                                // Beyond the sector range, there must be no candidate above 40 on
                                // the opposite half. Then either a clear downward tilt (below
                                // -0.6) or a candidate below 6 on the near quarter is required.
                                if (this.sectors.get(0).containsAngle(-0.6981F, -1.5708F))
                                    candidate.hit = !hasCandidateAbove(1, 40, 3.14159F, 1.5708F) &&
                                            (forwardTilt < -0.6F || hasCandidateBelow(0, 6, 0.7854F, 0.0F));
                            } else {
                                if (this.sectors.get(0).containsAngle(1.5708F, 0.6981F))
                                    candidate.hit = !hasCandidateAbove(1, 40, -1.5708F, -3.14159F) &&
                                            (forwardTilt < -0.6F || hasCandidateBelow(0, 6, 0.0F, -0.7854F));
                            }
                            break;
                        case 17:
                            if (this.sectors.size() > 0) {
                                if (candidate.polar.isNegative()) {
                                    // Both sector windows must match and both candidate windows
                                    // must be within 25; otherwise the zone is a miss.
                                    if (findMatchingZone(3.14159F, 1.9634999F)) {
                                        int S1 = this.sectors.get(mainIndex).strength;
                                        if (findMatchingZone(-0.3927F, -1.4835F)) {
                                            int S2 = this.sectors.get(mainIndex).strength;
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
                                        int S1 = this.sectors.get(mainIndex).strength;
                                        if (findMatchingZone(1.4835F, 0.3927F)) {
                                            int S2 = this.sectors.get(mainIndex).strength;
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
                            if (this.sectors.size() <= 0) break;
                            // Like slot 0, the peak replaces the stored polar of this zone for
                            // later frames. A null peak leaves both polar and hit unchanged.
                            PolarPoint peak = locatePeak(true);
                            if (peak == null) break;
                            candidate.polar = peak;
                            candidate.hit = true;
                            break;
                        case 23:
                            if (this.sectors.size() <= 0) break;
                            // A hit on every classification except the one belonging to the
                            // opposite side.
                            if (candidate.polar.isPositive() && classifyOrientation() != 1 ||
                                    candidate.polar.isNegative() && classifyOrientation() != 2)
                                candidate.hit = true;
                            else
                                candidate.hit = false;
                            break;
                        case 200:
                            if (this.sectors.size() <= 0) break;
                            if (headYaw < 180) {
                                for (int i = 0; i < this.sectors.size(); i++)
                                    if (this.sectors.get(i).amplitude() > 0.0F &&
                                            this.sectors.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        // A sector in the 22.5°..67.5° band is rejected when the
                                        // mirrored band has a candidate above 20, and the reverse
                                        // also holds. Sectors outside both bands always count.
                                        if (this.sectors.get(i).containsAngle(1.1781F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.1781F))
                                                audibleSound = false;
                                        } else if (this.sectors.get(i).containsAngle(-0.3927F, -1.1781F))
                                            if (hasCandidateAbove(0, 20, 1.1781F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            // The y offset of 1.905 is added before scaling and
                                            // each axis is rounded. For example, (0.5, -1.0) with
                                            // both factors 100 gives (50, round(90.5) = 91).
                                            float[] R_2D = toCartesian(this.sectors.get(i).velocity, this.sectors.get(i).angle());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(R_2D[0] * this.patient.vtxUfctXSav),
                                                    Math.round((R_2D[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            // Degrees are truncated toward zero. An angle of
                                            // 0.7854 gives "PD 45" and -0.5 gives "PD -28".
                                            candidate.name = "PD " + Integer.toString((int) (this.sectors.get(i).angle() * 180.0F / 3.14159F));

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
                        hit_pads.add(candidate);
                        break;
                    }
                }
                break;
            case SUPINE:
                if (!this.headsUp) {
                    // heading is the negated offset from the table's supine reference, so
                    // computeOrientation gets the unnegated value back.
                    this.heading = -normalizeAngle(this.angles[0] - examTable.DxBATsupineAzRefSav[2]);
                    computeOrientation(-this.heading, this.accelSamples, this.accelVector2);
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
                this.candidateZones.clear();
                for (TouchZone zone : this.contact_points[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.candidateZones.add(zone);
                // This clears the list a second time. It was already empty from the top of the
                // method.
                this.hit_pads.clear();
                it = this.candidateZones.iterator();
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
                                if (this.patient.genderSav != 2 || headYaw <= 3) {
                                    // When computeDiffW is within ±2, its sign is not used. The
                                    // comparison falls back to bins 9 and 17, and equal bins give
                                    // no hit.
                                    if (Math.abs(computeDiffW()) <= 2) {
                                        if (candidate.polar.isNegative() && this.binCounts[2][9] > this.binCounts[2][17] ||
                                                candidate.polar.isPositive() && this.binCounts[2][17] > this.binCounts[2][9])
                                            audibleSound = true;
                                    } else {
                                        if (candidate.polar.isNegative() && computeDiffW() > 0 ||
                                                candidate.polar.isPositive() && computeDiffW() < 0)
                                            audibleSound = true;
                                    }
                                }
                                candidate.hit = audibleSound;
                            }
                            break;
                        case 4:
                            // Gated on genderSav not being 2 or headYaw being at most 3. The same
                            // gate leaves slot 3 a miss.
                            if (this.patient.genderSav != 2 || headYaw <= 3)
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
                            // For genderSav 2 both slots ignore side and hit only when headYaw
                            // exceeds 3.
                            if (this.patient.genderSav == 2) {
                                if (headYaw > 3) {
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
                            if (this.patient.genderSav == 2) {
                                if (headYaw > 3) {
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
                            if (this.sectors.size() <= 0) break;
                            if (headYaw < 180) {
                                for (int i = 0; i < this.sectors.size(); i++)
                                    if (this.sectors.get(i).amplitude() > 0.0F &&
                                            this.sectors.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        // The supine bands are narrower than the seated ones:
                                        // 22.5°..60° instead of 22.5°..67.5°.
                                        if (this.sectors.get(i).containsAngle(1.0472F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.0472F))
                                                audibleSound = false;
                                        } else if (this.sectors.get(i).containsAngle(-0.3927F, -1.0472F))
                                            if (hasCandidateAbove(0, 20, 1.0472F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            float[] R_2D = toCartesian(this.sectors.get(i).velocity, this.sectors.get(i).angle());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(R_2D[0] * this.patient.vtxUfctXSav),
                                                    Math.round((R_2D[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            candidate.name = "PD " + Integer.toString((int) (this.sectors.get(i).angle() * 180.0F / 3.14159F));

                                            candidate.hit = true;
                                        }
                                        break;
                                    }
                            }
                            break;
                    }
                    if (candidate.hit) {
                        this.hit_pads.add(candidate);
                        break;
                    }
                }
                break;
            case SUPINE_30DEG:
                // Uses the same orientation as non-head-up supine. There is no head-up handling in
                // this posture.
                this.heading = -normalizeAngle(this.angles[0] - examTable.DxBATsupineAzRefSav[2]);
                computeOrientation(-this.heading, this.accelSamples, this.accelVector2);
                this.elevation = -this.calibAngles[2];
                this.forwardTilt = -this.calibAngles[1];
                processFrame(this.heading);
                this.candidateZones.clear();
                this.hit_pads.clear();
                for (TouchZone zone : this.contact_points[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.candidateZones.add(zone);
                it = this.candidateZones.iterator();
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
                                // no genderSav or headYaw gate.
                                if (Math.abs(computeDiffW()) > 2) {
                                    if (candidate.polar.isNegative() && computeDiffW() > 0 ||
                                            candidate.polar.isPositive() && computeDiffW() < 0)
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
                            if (this.sectors.size() <= 0) break;
                            if (headYaw < 180) {
                                for (int i = 0; i < this.sectors.size(); i++)
                                    if (this.sectors.get(i).amplitude() > 0.0F &&
                                            this.sectors.get(i).containsAngle(1.5708F, -1.5708F)) {
                                        boolean audibleSound = true;
                                        if (this.sectors.get(i).containsAngle(1.1781F, 0.3927F)) {
                                            if (hasCandidateAbove(0, 20, -0.3927F, -1.1781F))
                                                audibleSound = false;
                                        } else if (this.sectors.get(i).containsAngle(-0.3927F, -1.1781F))
                                            if (hasCandidateAbove(0, 20, 1.1781F, 0.3927F))
                                                audibleSound = false;

                                        if (audibleSound) {
                                            float[] R_2D = toCartesian(this.sectors.get(i).velocity, this.sectors.get(i).angle());
                                            candidate.polar = new PolarPoint(
                                                    Math.round(R_2D[0] * this.patient.vtxUfctXSav),
                                                    Math.round((R_2D[1] + 1.905F) * this.patient.vtxUfctYSav)
                                            );
                                            candidate.name = "PD " + Integer.toString((int) (this.sectors.get(i).angle() * 180.0F / 3.14159F));

                                            candidate.hit = true;
                                        }
                                        break;
                                    }
                            }
                            break;
                    }
                    if (candidate.hit) {
                        this.hit_pads.add(candidate);
                        break;
                    }
                }
                break;
            case LATERAL_LEFT:
                // Lateral azimuth relative to calibration[0]. When fitted, heading is its negation
                // and elevation is offset by +90°.
                float lat_filter_azimuth = normalizeAngle(angles[0] - calibration[0]);
                if (fitted) {
                    this.heading = -lat_filter_azimuth;
                    computeOrientation(lat_filter_azimuth, this.accelSamples, this.accelVector2);
                    this.elevation = this.calibAngles[2] + 1.5708F;
                    this.forwardTilt = this.calibAngles[1];
                } else {
                    if (!headsUp) {
                        azimuth = computeAzimuth(this.accelSamples, this.accelVector2, true);
                        // Recomputed after computeAzimuth, so it reads angles and calibration as
                        // they stand after that call. When head-up, the azimuth from estimatePose
                        // is used instead.
                        lat_filter_azimuth = normalizeAngle(angles[0] - calibration[0]);
                    }
                    // Tilt is measured from the patient's stored lateral reference angle and
                    // normalized.
                    this.forwardTilt = normalizeAngle(lat_filter_azimuth - patient.angsLatXyphSav[1]);
                    this.heading = normalizeAngle(azimuth + 1.5708F);
                    this.elevation = -angles[1];
                }
                processFrame(heading);
                this.candidateZones.clear();
                this.hit_pads.clear();
                for (TouchZone zone : this.contact_points[this.posture.ordinal()])
                    if (zone.contains(this.forwardTilt, this.elevation))
                        this.candidateZones.add(zone);
                it = this.candidateZones.iterator();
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
                        this.hit_pads.add(candidate);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // Only the first hit is applied. Posture switches to that zone's anchor, so the next call
        // takes the branch for the new posture. With no hit, posture, auscZone and angleRange keep
        // their previous values and frameIndex is not reset.
        if (hit_pads.size() > 0) {
            this.posture = hit_pads.get(0).anchor;
            this.auscZone = hit_pads.get(0).kind;
            this.angleRange = hit_pads.get(0).polar;
            this.frameIndex = 0;
        }
    }
}
