/*
 * Keeps a three-component vector and turns it into magnitude, yaw, tilt and roll angles, plus
 * calibrated power terms. updateFromAccel feeds accelerometer axes through PostureTracker
 * rotations and then recomputes everything. computeDelta instead sets the vector relative to the
 * offset stored by setReference and does not recompute the angles. A start/stop pair measures
 * elapsed time, and describe formats the current values as text.
 */
package com.mimelio.dxbat;

import java.util.Locale;

import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

class MotionTracker {
    private final float exponent = -0.383f;
    private final float scale = 36.644f;
    private float[] offset = new float[3];
    float[] vector;
    float[] coeffs;
    float yaw;
    float tilt;
    float roll;
    float rate;
    float lastYaw;
    float magnitude;
    float rawPower;
    float scaledTerm;
    float threshold;
    long elapsedMs;
    private boolean running = false;
    private boolean calibrated = false;
    boolean jerked = false;
    boolean inverted = false;
    byte id = 0;

    /**
     * Out-of-range ids leave id at 0, so 300 gives 0. The byte cast wraps values above 127, so 200
     * is stored as -56.
     */
    MotionTracker(int deviceId) {
        vector = new float[3];
        coeffs = new float[5];
        threshold = 8.5f;
        elapsedMs = 0;
        id = 0;
        if (deviceId>=0 && deviceId < 256) {
            id = (byte) deviceId;
        }
    }

    private void computeAngles(boolean invert) {
        magnitude = (float) sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        // This latches: once the magnitude exceeds 3 it stays true until setReference clears it or
        // computeDelta recomputes it.
        jerked = jerked || magnitude > 3.0f;

        float rawYaw = -PostureTracker.normalizeAngle((float) atan2(vector[0], vector[1]));
        yaw = rawYaw;
        if (invert) {
            yaw = PostureTracker.normalizeAngle(rawYaw + 3.14159f);
        }

        lastYaw = yaw;
        // Set when yaw is beyond roughly ±90 degrees (π/2 radians).
        inverted = Math.abs(yaw) > 1.5708f;

        float rawTilt = -PostureTracker.normalizeAngle((float) atan2(vector[1], vector[2]));
        tilt = rawTilt;
        if (invert) {
            tilt = PostureTracker.normalizeAngle(rawTilt + 3.14159f);
        }

        float horizontal = (float) sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
        // When x and y are both zero, roll is taken from the sign of z alone; z equal to 0 falls
        // into the -90 degree branch.
        if (horizontal != 0) {
            roll = (float) atan2(vector[2], horizontal);
        } else if (vector[2] > 0) {
            roll = 1.5708f;
        } else {
            roll = -1.5708f;
        }

        if (invert) {
            roll = -roll;
        }

        // Because coeffs[3] is value^-0.383, rate equals (magnitude/value)^-0.383. For example, a
        // magnitude twice the calibration value gives about 0.767, and equal values give 1.
        if (calibrated) {
            rate = (float) pow(magnitude, exponent) / coeffs[3];
            rawPower = (float) (pow(magnitude, exponent) * scale);
            // rawPower and coeffs[4] share the same scale, so when magnitude equals the
            // calibration value this reduces to threshold (8.5). A negative radicand yields NaN.
            scaledTerm = (float) sqrt(pow(rawPower, 2) - pow(coeffs[4], 2) + pow(threshold, 2));
        } else {
            rate = 0.0f;
        }
    }

    /**
     * The rotations take the axes in the order z, x, y, with az and ay negated. The angles are
     * then recomputed from the resulting vector.
     */
    void updateFromAccel(float ax, float ay, float az) {
        PostureTracker.rotateAxisInverse(vector, 2, -az);
        PostureTracker.rotateAxisInverse(vector, 0, -ay);
        PostureTracker.rotateAxisInverse(vector, 1, ax);
        computeAngles(false);
    }

    void setReference(float[] ref) {
        offset[0] = ref[0];
        offset[1] = ref[1];
        offset[2] = ref[2];
        jerked = false;
    }

    void computeDelta(float[] readings) {
        vector[0] = readings[0] - offset[0];
        vector[1] = readings[1] - offset[1];
        vector[2] = readings[2] - offset[2];
        // Unlike the latch in computeAngles, this recomputes jerked each call and tests only
        // positive excess. A delta of {2, 0, 0} sets it, but {-2, 0, 0} does not.
        jerked = vector[0] > 1.5 || vector[1] > 1.5 || vector[2] > 1.5;
    }

    /**
     * While running, elapsedMs holds the start timestamp; here it becomes the duration. Without a
     * prior startTimer this does nothing.
     */
    void stopTimer() {
        if (running) {
            elapsedMs = System.currentTimeMillis() - elapsedMs;
            running = false;
        }
    }

    void startTimer() {
        elapsedMs = System.currentTimeMillis();
        running = true;
    }

    void setCalibration(float value) {
        coeffs[3] = (float) pow(value, exponent);
        coeffs[4] = scale * coeffs[3];
        calibrated = true;
    }

    float getYawDegrees() {
        // Converts radians to degrees using 3.14159 for π.
        return yaw * 180.0f / 3.14159f;
    }

    float getRollDegrees() {
        return roll * 180.0f / 3.14159f;
    }

    String describe() {
        // Locale.US keeps '.' as the decimal mark. A magnitude of 1.234 with a yaw of 0.5 rad
        // prints as "1.23 a:29 …".
        return String.format(Locale.US, "%.2f", magnitude) + " a:" + String.format(Locale.US, "%.0f", getYawDegrees()) + " e:" + String.format(Locale.US, "%.0f", getRollDegrees()) + " t:" + Long.toString(elapsedMs) + " d:" + String.format(Locale.US, "%.2f", rate);
    }
}
