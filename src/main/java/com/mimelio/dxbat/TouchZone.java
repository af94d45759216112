/*
 * Describes a named zone tied to a posture, an auscultation site and a position, and tests whether
 * an x value and an angle fall inside it. The y range is stored as two angle bounds, upper then
 * lower, and contains() compares them with differences passed through
 * PostureTracker.normalizeAngle. Several constructors fill different subsets of fields, and each
 * first writes the same defaults before applying its arguments.
 */
package com.mimelio.dxbat;

class TouchZone {
    String name = "";
    int slot;
    /**
     * Stays -1 except with the site constructor.
     */
    int phaseIndex;
    boolean hit;
    Posture anchor;
    AuscultationSite kind;
    float weight;
    PolarPoint polar;
    /**
     * Only the constructors that take bounds set xRange and yRange; the name-only and site
     * constructors leave them null, so contains() must not be called on those zones.
     */
    private float[] xRange;
    private float[] yRange;
    float bias;
    float offset;
    /**
     * False when xMin equals xMax in the two bounds constructors that compute it; the zone then
     * ignores x.
     */
    private boolean testsX;

    TouchZone(String name) {
        this.slot = 0;
        this.phaseIndex = -1;
        this.hit = false;
        this.anchor = Posture.ANY;
        this.kind = AuscultationSite.NONE;
        this.weight = 0.0f;
        this.bias = 0.0f;
        this.offset = 0.0f;
        this.testsX = true;
        this.name = name;
    }

    TouchZone(String name, AuscultationSite site, int posX, int posY, int phaseIndex) {
        this.slot = 0;
        this.phaseIndex = -1;
        this.hit = false;
        this.anchor = Posture.ANY;
        this.kind = AuscultationSite.NONE;
        this.weight = 0.0f;
        this.bias = 0.0f;
        this.offset = 0.0f;
        this.testsX = true;
        this.name = name;
        // A site-only zone has no bounds, and phaseIndex links it to a phase.
        this.polar = new PolarPoint(posX, posY);
        this.kind = site;
        this.phaseIndex = phaseIndex;
    }

    TouchZone(String name, Posture anchor, AuscultationSite kind, int posX, int posY, int slot, float xMin, float xMax, float yCenter, float yRadius) {
        this.slot = 0;
        this.phaseIndex = -1;
        this.hit = false;
        this.anchor = Posture.ANY;
        this.kind = AuscultationSite.NONE;
        this.weight = 0.0f;
        this.bias = 0.0f;
        this.offset = 0.0f;
        this.testsX = true;
        this.name = name;
        this.polar = new PolarPoint(posX, posY);
        this.slot = slot;
        xRange = new float[]{xMin, xMax};
        // Stored as {upper, lower}: a center of 10 and radius of 20 give 30 and -10 before
        // normalizing.
        yRange = new float[]{PostureTracker.normalizeAngle(yCenter + yRadius),
                PostureTracker.normalizeAngle(yCenter - yRadius)};
        this.testsX = xMin != xMax;
        this.anchor = anchor;
        this.kind = kind;
    }

    TouchZone(String name, Posture anchor, AuscultationSite kind, int posX, int posY, int slot, float xMin, float xMax, float[] yRange) {
        this.slot = 0;
        this.phaseIndex = -1;
        this.hit = false;
        this.anchor = Posture.ANY;
        this.kind = AuscultationSite.NONE;
        this.weight = 0.0f;
        this.bias = 0.0f;
        this.offset = 0.0f;
        this.testsX = true;
        this.name = name;
        this.polar = new PolarPoint(posX, posY);
        this.slot = slot;
        xRange = new float[]{xMin, xMax};
        // The array is used as given, in {upper, lower} order, with no normalizing and no copy.
        this.yRange = yRange;
        this.testsX = xMin != xMax;
        this.anchor = anchor;
        this.kind = kind;
    }

    TouchZone(String name, Posture anchor, AuscultationSite kind, int posX, int posY, int slot, float xMin, float xMax, float yCenter, float yRadius, float weight) {
        this.slot = 0;
        this.phaseIndex = -1;
        this.hit = false;
        this.anchor = Posture.ANY;
        this.kind = AuscultationSite.NONE;
        this.weight = 0.0f;
        this.bias = 0.0f;
        this.offset = 0.0f;
        this.testsX = true;
        this.name = name;
        this.polar = new PolarPoint(posX, posY);
        this.slot = slot;
        xRange = new float[]{xMin, xMax};
        this.yRange = new float[]{PostureTracker.normalizeAngle(yCenter + yRadius),
                PostureTracker.normalizeAngle(yCenter - yRadius)};
        // testsX stays true here, so x is always tested, even when xMin equals xMax.
        this.anchor = anchor;
        this.kind = kind;
        // Only this constructor sets weight; all others leave it at 0.
        this.weight = weight;
    }

    /**
     * The y test is the same in both branches. Zones with testsX set also require x to be within
     * [xMin, xMax], inclusive. hit keeps the last result.
     */
    boolean contains(float x, float normalizedY) {
        if (testsX) {
            // y passes when both normalized differences, y minus the lower bound and the upper
            // bound minus y, are at least 0.
            hit = x >= xRange[0] && x <= xRange[1]
                    && PostureTracker.normalizeAngle(normalizedY - yRange[1]) >= 0.0f
                    && PostureTracker.normalizeAngle(yRange[0] - normalizedY) >= 0.0f;
        } else {
            // Zones without the x test accept any x and are judged by the angle alone.
            hit = PostureTracker.normalizeAngle(normalizedY - yRange[1]) >= 0.0f
                    && PostureTracker.normalizeAngle(yRange[0] - normalizedY) >= 0.0f;
        }
        return hit;
    }

    @Override
    public String toString() {
        // Returns only the name, so two zones with the same name print alike.
        return name;
    }
}
