/*
 * Holds one monitored device's settings, readings and link status as package-visible fields that
 * other code reads and writes directly. updateRange derives span and endIndex from the two-element
 * range. setMode keeps lowMode in step with the private mode.
 */
package com.mimelio.dxbat;

class MonitorState {
    float[] thresholds = new float[]{0, 0, 0};
    float[] scales = new float[]{1, 1};
    int[] rightBlocks = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    int[] leftBlocks = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    float[] rightFactors = new float[]{1, 1, 1, 1, 1, 1, 1, 1};
    float[] leftFactors = new float[]{1, 1, 1, 1, 1, 1, 1, 1};
    int[] range = new int[]{0, 0};
    String macAddress = "00:00:00:00";
    String appName = "DxBAT";
    String description = "";
    int startIndex = 0;
    int maxMode = 2;
    int minCount = 1;
    int step = 1;
    int endIndex = 0;
    int span = 0;
    boolean debug = false;
    boolean enabled = false;
    boolean visible = false;
    float ratio = 0.0f;
    float[] bias = new float[]{0, 0, 0};
    float[] rawReadings = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    float[] offsetReadings = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    float[] params;
    boolean connected = false;
    boolean ready = false;
    boolean modeFixed = false;
    boolean factorsSet = false;
    int signalLevel = 0;
    int minorVersion = 0;
    int protocol = 0;
    float batteryVolts = 0.0f;
    private int mode = 0;
    private boolean lowMode = false;
    private int majorVersion = 0;

    void updateRange() {
        // With range {10, 20}, span is 10 and endIndex is 19. With range {10, 11}, span is 1, so
        // endIndex stays 11.
        span = range[1] - range[0];
        endIndex = span > 1 ? range[1] - 1 : range[1];
    }

    int getMode() {
        return mode;
    }

    boolean isConnected() {
        return connected;
    }

    int getMajorVersion() {
        return majorVersion;
    }

    void setMajorVersion(int major) {
        majorVersion = major;
    }

    /**
     * Only the lower bound is checked, and it must lie strictly between 0 and 255, so 0 and 255
     * both fail.
     */
    boolean isRangeValid() {
        return range[0] > 0 && range[0] < 255;
    }

    void setMode(int newMode) {
        mode = newMode;
        // Any mode of 2 or less, negatives included, counts as low.
        lowMode = newMode <= 2;
    }

    @Override
    public String toString() {
        return appName;
    }
}
