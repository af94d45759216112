package com.mimelio.dxbat;

/**
 * One step of a calibration walk: its name, instructions, pictures and button text, and the
 * phone's (cpu) and DxBAT's (bat) readings taken at it. Which constructor built it sets
 * alwaysActive, and that decides whether isActive() needs activate().
 */
class CalibrationStep {
    String name;
    String instructions = "";
    String buttonText = "";
    String stepId = "";
    boolean[] flags = new boolean[]{false, false};
    int imageId;
    int liftImageId = 0;
    int modelImageId = 0;
    int modelSecondImageId = 0;
    int cpuAwakeCount = 0;
    int batteryMasterCount = 0;
    int batteryAwakeCount;
    float[] cpuOrientation;
    float[] batOrientation;
    float[] cpuMag;
    float[] cpuAcc;
    float[] batMag;
    float[] batAcc;
    int[] batIr;
    int cpuImageId;
    int secondImageId;
    boolean alwaysActive = true;
    boolean hasId = false;
    boolean finished = false;
    private boolean active = false;

    /**
     * Sets alwaysActive false, so this record counts as active only after activate() and stops
     * counting after clearSamples().
     */
    CalibrationStep(String label, String instructionText, int accum, int image, int cpuImage, int secondImage, int liftImage) {
        name = label;
        instructions = instructionText;
        batteryAwakeCount = accum;
        imageId = image;
        cpuImageId = cpuImage;
        secondImageId = secondImage;
        liftImageId = liftImage;
        alwaysActive = false;
    }

    CalibrationStep(String label) {
        name = label;
    }

    /**
     * Records built here keep alwaysActive true, so isActive() stays true even after clearSamples().
     */
    CalibrationStep(String label, String instructionText, int bulk, int image, int cpuImage, String button) {
        name = label;
        instructions = instructionText;
        batteryAwakeCount = bulk;
        imageId = image;
        cpuImageId = cpuImage;
        buttonText = button;
        alwaysActive = true;
    }

    /**
     * Same as the six-argument form, but also stores a step ID and sets hasId.
     */
    CalibrationStep(String id, String label, String instructionText, int bulk, int image, int cpuImage, String button) {
        stepId = id;
        hasId = true;
        name = label;
        instructions = instructionText;
        batteryAwakeCount = bulk;
        imageId = image;
        cpuImageId = cpuImage;
        buttonText = button;
        alwaysActive = true;
    }

    /**
     * Drops only the magnetic, acceleration and IR arrays. cpuOrientation and batOrientation are kept.
     */
    void clearSamples() {
        active = false;
        cpuMag = null;
        cpuAcc = null;
        batMag = null;
        batAcc = null;
        batIr = null;
    }

    boolean isActive() {
        return active || alwaysActive;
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
        all += "CPUo," + DataFiles.formatFloats(cpuOrientation) + ",";

        all += "BATo," + DataFiles.formatFloats(batOrientation) + ",";

        all += "CPUm," + DataFiles.formatFloats(cpuMag) + ",";

        all += "CPUa," + DataFiles.formatFloats(cpuAcc) + ",";

        all += "BATm," + DataFiles.formatFloats(batMag) + ",";

        all += "BATa," + DataFiles.formatFloats(batAcc) + ",";

        all += "BATir," + DataFiles.joinInts(batIr);

        return all;
    }

    @Override
    public String toString() {
        return name;
    }
}
