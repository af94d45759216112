/*
 * Scores an arc of adjacent trackers, running from startSector to endSector around a ring of 16,
 * and decides whether it should fire. Callers set velocity, radius, decay, the offsets and
 * strength, then call computeRatios, then evaluate. evaluate reads alphaA and each end tracker's
 * scores[2] and distances[2]. updateCenter works apart from scoring: it derives the arc's angles
 * from the trackers' angle fields.
 */
package com.mimelio.dxbat;

class ArcSector {

    boolean valid = false;
    boolean shouldFire = false;  // true if score >= 75
    boolean blocked = false;
    boolean wrapped = false;
    int rank = 0;
    int strength = 0;

    int baseOffset = 0;
    int leftOffset = 0;
    int rightOffset = 0;

    int startSector = 0;
    int endSector = 0;
    private int sectorCount = 0;    // number of trackers spanned, wrapping after 16
    private int phase = 0;
    private float centerAngle = 0;
    private float endAngle = 0;
    private float startAngle = 0;
    private float spanAngle = 0;
    float alphaA = 0;
    float alphaB = 0;
    float alphaC = 0;
    float alphaD = 0;
    float velocity = 0;
    float offset = 0;
    float radius = 0;
    float decay = 0;
    float score = 0;
    int leftBound = 0;
    int rightBound = 0;
    boolean linkedPrevious = false;
    boolean linkedNext = false;

    ArcSector(int startIndex, int endIndex, int leftBound, int rightBound) {
        startSector = startIndex;
        endSector = endIndex;
        this.leftBound = leftBound;
        this.rightBound = rightBound;
        // Both ends are counted, so a wrapped range such as start 14 and end 1 gives 16 - 14 + 1 +
        // 1 = 4 (trackers 14, 15, 0, 1).
        if (endIndex == startIndex) sectorCount = 1;
        else {
            if (endIndex > startIndex)
                sectorCount = endIndex - startIndex + 1;
            else
                sectorCount = 16 - startIndex + endIndex + 1;
        }
    }

    /**
     * An offset of 4 or more gives 95, 1 to 3 gives 75, -2 to 0 gives 50, and anything lower gives
     * 0.
     */
    private int scoreFor(int offset) {
        if (offset >= 4)
            return 95;
        else if (offset > 0)
            return 75;
        else if (offset > -3)
            return 50;
        else
            return 0;
    }

    /**
     * Must run before evaluate, which rejects arcs by alphaA. A zero decay or radius, or a radius
     * equal to decay, yields infinity or NaN rather than an exception.
     */
    void computeRatios() {
        alphaA = -velocity / decay;
        alphaC = velocity / radius;
        alphaB = -radius / decay;
        alphaD = velocity / (radius - decay);
    }

    void evaluate(Tracker[] trackers) {
        // Score is cleared first, but the two early returns skip the final assignment, so
        // shouldFire keeps its value from the previous call.
        score = 0;
        if (velocity > 30 && alphaA > 3.5f) return;
        if (alphaA > 5) return;

        switch (sectorCount) {
        case 3:
            if (velocity > 8 && velocity < 65) {
                score = scoreFor(Math.abs(leftOffset + rightOffset) - baseOffset);
                // The bonus needs both end trackers scored at least 1 on index 2. Their summed
                // distances, times 10 over radius, must also exceed 15; the bonus then lifts 75 to
                // 85 or 95 to 105.
                if (trackers[startSector].scores[2] >= 1 && trackers[endSector].scores[2] >= 1) {
                    if ((trackers[startSector].distances[2] + trackers[endSector].distances[2]) * 10 / radius > 15)
                        score += 10;
                }
            }
            break;
        case 4:
            if (velocity < 30) {
                score = scoreFor(Math.abs(leftOffset + rightOffset) - baseOffset);
            }
            break;
        case 2:
            // Example: distances 30 and 30 with radius 40 give 600 / 40 = 15, which is above 12,
            // so the two-tracker velocity rule applies.
            if ((trackers[startSector].distances[2] + trackers[endSector].distances[2]) * 10 / radius > 12) {
                if (velocity > 25 && velocity < 80) {
                    score = scoreFor(Math.abs(leftOffset + rightOffset) - baseOffset);
                }
                break;
            }
            // otherwise scored like a single-tracker arc
        case 1:
            if (strength > 75) {
                // Uses the same bands as scoreFor, except that 95 needs a margin of 10. For
                // example, radius 20 and velocity 25 give 15, so the score is 95.
                float offset = radius * 2 - velocity;
                if (offset >= 10)
                    score = 95;
                else if (offset > 0)
                    score = 75;
                else if (offset > -3)
                    score = 50;
            }
        }
        shouldFire = (score >= 75);
    }

    float getCenter() {
        return centerAngle;
    }

    float getScore() {
        return score;
    }

    int getSectorCount() {
        return sectorCount;
    }

    // True when the centre lies between the lower and the upper bound.
    boolean containsAngle(float upper, float lower) {
        upper = PostureTracker.normalizeAngle(upper - centerAngle);
        return (upper > 0 && PostureTracker.normalizeAngle(centerAngle - lower) > 0);
    }

    void setArc(float startAngle, float endAngle) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        // The arc runs from endAngle up to startAngle, and a negative span wraps by adding 2π. For
        // example, start 0.2 and end 6.0 give a span of 0.483 and a centre near 6.24 before
        // normalizing.
        spanAngle = startAngle - endAngle;
        if (spanAngle < 0) spanAngle = spanAngle + 6.28319f;
        centerAngle = PostureTracker.normalizeAngle(endAngle + spanAngle / 2);
    }

    void updateCenter(Tracker[] trackers) {
        switch (sectorCount) {
        case 1:
            centerAngle = endAngle = startAngle = trackers[endSector].angle;
            spanAngle = 0;
            break;
        case 2:
            setArc(trackers[startSector].angle, trackers[endSector].angle);
            break;
        case 3:
            setArc(trackers[startSector].angle, trackers[endSector].angle);
            // With three trackers the centre is the middle tracker's own angle; its index wraps to
            // 0 past the last tracker.
            centerAngle = trackers[startSector + 1 != trackers.length ? startSector + 1 : 0].angle;
            break;
        case 4:
            setArc(trackers[startSector].angle, trackers[endSector].angle);
            int index1 = startSector + 1 != trackers.length ? startSector + 1 : 0;
            // With four trackers the centre is midway between the two inner trackers, using the
            // same wraparound span rule as setArc.
            int index2 = endSector - 1 >= 0 ? endSector - 1 : endSector - 1 + trackers.length;
            float innerSpan = trackers[index1].angle - trackers[index2].angle;
            if (innerSpan < 0) innerSpan = innerSpan + 6.28319f;
            centerAngle = PostureTracker.normalizeAngle(trackers[index2].angle + innerSpan / 2);
            break;
        default:
            setArc(trackers[startSector].angle, trackers[endSector].angle);
        }
    }
}
