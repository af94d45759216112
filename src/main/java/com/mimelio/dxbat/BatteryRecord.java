package com.mimelio.dxbat;

/**
 * Holds one battery's identity and its sample arrays. Which constructor built it sets fromPrefs,
 * and that decides whether isActive() needs activate().
 */
class BatteryRecord {
    String name;
    String model = "";
    String serial = "";
    String note = "";
    boolean[] flags = new boolean[]{false, false};
    int level;
    int cpuOnCount = 0;
    int batteryOnCount = 0;
    int cpuMasterCount = 0;
    int cpuAwakeCount = 0;
    int batteryMasterCount = 0;
    int batteryAwakeCount;
    float[] cpuOnline;
    float[] batteryOnline;
    float[] cpuMaster;
    float[] cpuAwake;
    float[] batteryMaster;
    float[] batteryAwake;
    int[] batteryIr;
    int count;
    int index;
    boolean fromPrefs = true;
    boolean hasId = false;
    boolean finished = false;
    private boolean active = false;

    /**
     * Sets fromPrefs false, so this record counts as active only after activate() and stops
     * counting after clearSamples().
     */
    BatteryRecord(String batteryLabel, String product, int accum, int currentPct, int sampleCount, int position, int cpuCount) {
        name = batteryLabel;
        model = product;
        batteryAwakeCount = accum;
        level = currentPct;
        count = sampleCount;
        index = position;
        cpuOnCount = cpuCount;
        fromPrefs = false;
    }

    BatteryRecord(String label) {
        name = label;
    }

    /**
     * Records built here keep fromPrefs true, so isActive() stays true even after clearSamples().
     */
    BatteryRecord(String label, String serialNumber, int bulk, int percent, int extra, String tag) {
        name = label;
        model = serialNumber;
        batteryAwakeCount = bulk;
        level = percent;
        count = extra;
        serial = tag;
        fromPrefs = true;
    }

    /**
     * Same as the six-argument form, but also stores a note and sets hasId.
     */
    BatteryRecord(String noteText, String label, String serialNumber, int bulk, int percent, int extra, String tag) {
        note = noteText;
        hasId = true;
        name = label;
        model = serialNumber;
        batteryAwakeCount = bulk;
        level = percent;
        count = extra;
        serial = tag;
        fromPrefs = true;
    }

    /**
     * Drops only the master, awake and IR arrays. cpuOnline and batteryOnline are kept.
     */
    void clearSamples() {
        active = false;
        cpuMaster = null;
        cpuAwake = null;
        batteryMaster = null;
        batteryAwake = null;
        batteryIr = null;
    }

    boolean isActive() {
        return active || fromPrefs;
    }

    void activate() {
        active = true;
    }

    /**
     * Output is the name, then " ,", then tag/value groups in a fixed order. BATir comes last and
     * has no trailing comma.
     */
    String serialize() {
        String all = name + " ,";
        all += "CPUo," + DataFiles.formatFloats(cpuOnline) + ",";

        all += "BATo," + DataFiles.formatFloats(batteryOnline) + ",";

        all += "CPUm," + DataFiles.formatFloats(cpuMaster) + ",";

        all += "CPUa," + DataFiles.formatFloats(cpuAwake) + ",";

        all += "BATm," + DataFiles.formatFloats(batteryMaster) + ",";

        all += "BATa," + DataFiles.formatFloats(batteryAwake) + ",";

        all += "BATir," + DataFiles.joinInts(batteryIr);

        return all;
    }

    @Override
    public String toString() {
        return name;
    }
}
