package com.mimelio.dxbat;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

class PostureTracker {
    private static int slotCount = 4;
    private float[] pendingParams;
    private float[] deviceParams;
    private float[] rightLevels;
    private float[] leftLevels;
    private int calRow;
    private int calStatus;
    private int[][] calRight;
    private ArrayList<ScriptStep> scriptSteps;
    private int[][] calCenter;
    ArrayList<ExamItem> primaryItems;
    private int[][] calLeft;
    private float[] newRightFactors;
    ArrayList<ExamItem> currentItems;
    private float[] newLeftFactors;
    ArrayList<ExamItem> seatedItems;
    float[] magneticSnapshot;
    ArrayList<ExamItem> supineItems;
    ArrayList<ExamItem> lateralItems;
    private cStandardizedPatient patient;
    private DeviceInfo device;
    cRoomExamTable examTable;
    private Sensor sensor;
    private Callback callback = null;
    private final double scale;
    private boolean loggingEnabled;
    private boolean calibrating;
    float[] gravity;
    float[] magnetic;
    float[] inclination;
    float[] gravitySnapshot;
    private boolean started;
    private boolean paused;
    private boolean active;
    private boolean busy;
    private boolean done;
    boolean needsBaseline;
    boolean baselineSet;
    boolean showHints;
    boolean showLabels;
    boolean showGrid;
    boolean showTimer;
    private Posture currentPosture;
    private Posture scanPosture;
    private BodyAspect aspect;
    public float tilt;
    private int width;
    private int height;
    private int itemIndex;
    private int lastItemIndex;
    private int frontViewIndex;
    private int backViewIndex;
    private int scanIndex;
    private int count;
    private int calState;
    private String vectorLogPath;
    private String arrayLogPath;
    private boolean reviewMode;
    private boolean scanning;
    private TargetPoint target;
    float[] orientation;
    Channel[] sensorChannels;
    Marker[] rightMarkers;
    Marker[] leftMarkers;
    public ArrayList<Marker> seatedMarkers;
    public ArrayList<Marker> supineMarkers;
    public ArrayList<Marker> lateralMarkers;
    private int markerCount;
    private int calMode;
    private int calTarget;
    private int channelLayout;
    ArrayList<ExamItem> extraItems;
    private ArrayList<ScanStep>[] defaultSteps;
    private ArrayList<ScanStep>[] postureSteps;
    private ArrayList<ScanStep> pendingSteps;
    private ArrayList<ScanStep> doneSteps;
    private ArrayList<Long> logTimes;
    private ArrayList<float[]> logValues;
    private ArrayList<Integer> logTypes;
    ArrayList<Zone> emZones;
    ArrayList<Zone> defaultZones;
    ArrayList<Zone> genderedZones;
    private int caseType;
    private int calSampleCount;
    SmoothedValue[] gravityFilters;
    SmoothedValue[] magneticFilters;
    private float[] lastReading;
    private boolean sensorsReady;
    EmFieldModel rightField;
    EmFieldModel leftField;
    boolean emFieldMode;
    int fieldCount;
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
        DeviceInfo device = this.device;
        if (device != null && device.isConnected()) {
            return this.device.signalLevel;
        }
        return 0;
    }

    BodyAspect getAspect() {
        return aspect;
    }

    boolean isDeviceReady() {
        DeviceInfo device = this.device;
        if (device != null) {
            return device.ready;
        }
        return false;
    }

    /**
     * calState is 1 during level calibration, 2 during factor calibration, and 0 when idle.
     */
    boolean isCalibrating() {
        return calState > 0;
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
        if (scriptMode && scriptIndex < scriptSteps.size() && !scriptPaused) {
            int stepPosition = scriptSteps.get(scriptIndex).position;
            Posture posture;
            BodyAspect stepAspect;
            TargetPoint point;
            if (stepPosition != 1) {
                if (stepPosition != 2) {
                    if (stepPosition != 3) {
                        return;
                    }
                    posture = Posture.SUPINE;
                    stepAspect = BodyAspect.ANTERIOR;
                    point = new TargetPoint(65, 300);
                } else {
                    posture = Posture.SEATED;
                    stepAspect = BodyAspect.POSTERIOR;
                    point = new TargetPoint(-100, 220);
                }
            } else {
                posture = Posture.SEATED;
                stepAspect = BodyAspect.ANTERIOR;
                point = new TargetPoint(35, 80);
            }
            setView(posture, stepAspect, point);
        }
    }

    Posture getScanPosture() {
        return scanPosture;
    }

    void clearCalibration() {
        calState = 0;
    }

    boolean isReportReady() {
        return reportPending && reportEnabled;
    }

    void readFilters() {
        for (int axis = 0; axis < 3; axis++) {
            magnetic[axis] = magneticFilters[axis].value();
            gravity[axis] = gravityFilters[axis].value();
        }
    }

    TargetPoint getTarget() {
        return target;
    }

    /**
     * Setting modeFixed stops a later setDeviceVersion from replacing this mode with the one it
     * infers.
     */
    void setDeviceMode(int mode) {
        // 255 means the device reported no mode
        if (mode != 255) {
            DeviceInfo device = this.device;
            device.mode = mode;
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
        DeviceInfo device = this.device;
        if (device != null) {
            device.setMajorVersion(major);
            this.device.minorVersion = minor;
            if (this.device.getMajorVersion() >= 2) {
                this.device.protocol = 1;
            }
            if (!this.device.modeFixed) {
                int version = this.device.getMajorVersion();
                if (version != 1 && version != 2) {
                    if (version == 3 || version == 4 || version == 5) {
                        this.device.mode = 3;
                    }
                } else {
                    this.device.mode = 2;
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
     * The blocks are stored before sending, so sendBlocks sees the new values.
     */
    void setDeviceBlocks(int[] rightBlocks, int[] leftBlocks) {
        DeviceInfo device = this.device;
        if (device != null) {
            device.rightBlocks = rightBlocks;
            device.leftBlocks = leftBlocks;
            sendBlocks();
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
        if (postureSteps == null) {
            buildSteps();
        }
        scanPosture = Posture.SEATED;
        scanIndex = -1;
        resetBaseline();
        scanning = true;
    }

    void readDeviceBlocks(byte[] data, boolean right) {
        DeviceInfo device = this.device;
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
        return calSampleCount >= 10;
    }

    void nextScriptStep() {
        if (++scriptIndex >= scriptSteps.size()) {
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
                    setupEmFieldModel();
                } else if (patient.genderSav != 0) {
                    setupGenderedModel();
                } else {
                    setupDefaultModel();
                }
                this.patient.PlusInitCPUrolls();
                cStandardizedPatient current = this.patient;
                current.hasSeatedCPUrollForCase = false;
                // Both field models attach to the same emFieldRef of the patient.
                if (emFieldMode) {
                    rightField.attach(current.emFieldRef);
                    leftField.attach(this.patient.emFieldRef);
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
        DeviceInfo device = this.device;
        if (device != null && rightPercent.length == device.rightFactors.length
                && leftPercent.length == device.leftFactors.length) {
            if (!device.model.equals("B01")) {
                int index = 0;
                while (true) {
                    DeviceInfo current = this.device;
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
                DeviceInfo current = this.device;
                current.rightFactors = new float[]{0.95F, 1.1F, 0.89F, 0.84F, 0.9F, 1.0F, 1.3F, 0.8F};
                current.leftFactors = new float[]{0.95F, 0.95F, 0.82F, 0.87F, 1.1F, 1.42F, 1.05F, 0.84F};
            }
            this.device.factorsSet = true;
            sendFactors();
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
        DeviceInfo device = this.device;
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
        Channel[] channels = sensorChannels;
        rightLevels = new float[channels.length];
        leftLevels = new float[channels.length];
        calSampleCount = 0;
        calState = 1;
    }

    /**
     * The snapshots are clones, so later filter updates don't alter the vectors this orientation
     * came from. When getRotationMatrix returns false, orientation keeps its previous values.
     */
    void computeOrientation() {
        float[] rotation = new float[9];
        magneticSnapshot = magnetic.clone();
        float[] gravityCopy = gravitySnapshot = gravity.clone();
        if (SensorManager.getRotationMatrix(rotation, inclination, gravityCopy, magneticSnapshot)) {
            SensorManager.getOrientation(rotation, orientation);
        }
    }

    void setDeviceParams(float[] params) {
        DeviceInfo device = this.device;
        if (device != null) {
            device.params = params;
        }
    }

    void setDeviceRange(int low, int high) {
        DeviceInfo device = this.device;
        if (device != null) {
            device.range = new int[]{low, high};
            device.updateRange();
        }
    }

    void showBackView() {
        setFrontView(false);
    }

    ExamItem getCurrentItem() {
        int index = itemIndex;
        if (index > -1) {
            ArrayList<ExamItem> list = currentItems;
            if (list != null && index < list.size()) {
                return currentItems.get(itemIndex);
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
        return calStatus == 255;
    }

    String getFactorsText() {
        String text = "Rt: " + FileUtil.formatFloats(newRightFactors);
        String withLeft = text + "\r\nLf: ";
        return withLeft + FileUtil.formatFloats(newLeftFactors);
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
        calStatus = 0;
        Class intType = int.class;
        calRight = (int[][]) Array.newInstance(intType, 8, 8);
        calCenter = (int[][]) Array.newInstance(intType, 8, 8);
        calLeft = (int[][]) Array.newInstance(intType, 8, 8);
        newRightFactors = new float[8];
        newLeftFactors = new float[8];
        calState = 2;
    }

    /**
     * Records the device's current factors first, then the new factors, then the 8 raw rows as
     * right, center and left. calMode 0 is labelled dual and any other value single. An empty
     * folder writes nothing.
     */
    void saveCalibration(String folder, String suffix) {
        if (!folder.isEmpty()) {
            String path = folder + "phSclCalData_" + device.model + "-" + suffix + ".txt";
            String text = device.name + ", ";
            text = text + "ver " + Integer.toString(device.getMajorVersion()) + "." + Integer.toString(device.minorVersion) + ", ";
            text = text + "batt " + String.format("%.1f", Float.valueOf(device.batteryVolts)) + "v\r\n";
            text = text + "Rt blk:" + FileUtil.formatInts(getBlocks(true)) + "\r\n";
            text = text + "Lf blk:" + FileUtil.formatInts(getBlocks(false)) + "\r\n";
            text = text + "Rt factors:" + FileUtil.formatFloats(device.rightFactors) + "\r\n";
            text = text + "Lf factors:" + FileUtil.formatFloats(device.leftFactors) + "\r\n\r\n";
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
            text = text + "Rt factors:" + FileUtil.formatFloats(newRightFactors) + "\r\n";
            text = text + "Lf factors:" + FileUtil.formatFloats(newLeftFactors) + "\r\n\r\n";
            for (int row = 0; row < 8; row++) {
                text = text + FileUtil.joinInts(calRight[row], 0, "");
                text = text + ", ";
                text = text + FileUtil.joinInts(calCenter[row], 0, "");
                text = text + ", ";
                text = text + FileUtil.joinInts(calLeft[row], 0, "");
                text = text + "\r\n";
            }
            FileUtil.appendToFile(path, text, true);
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
    ExamItem nextItem() {
        ExamItem item = getCurrentItem();
        if (item != null && !item.isDone()) {
            return item;
        }
        int index = itemIndex;
        if (index + 1 <= lastItemIndex) {
            boolean front = true;
            itemIndex = index + 1;
            ExamItem next = getCurrentItem();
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
            if (next != null && next.resetsBaseline) {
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
        if (currentPosture.isSeated()) {
            examTable.SetCPUseatedAzStart(orientation[0]);
        } else {
            examTable.ClearCPUseatedAzStart();
        }
    }

    /**
     * Walks SEATED, then SUPINE, then SUPINE_30DEG, then LATERAL_LEFT, and ends with ANY and null.
     * A posture with an empty list is passed over through the recursion, but one whose list is
     * null ends the walk with null at once.
     */
    ScanStep nextScanStep() {
        if (postureSteps[scanPosture.ordinal()] == null) {
            return null;
        }
        if (scanIndex + 1 < postureSteps[scanPosture.ordinal()].size()) {
            scanIndex++;
            return postureSteps[scanPosture.ordinal()].get(scanIndex);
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
        DeviceInfo device = this.device;
        if (device != null) {
            device.batteryVolts = volts;
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " "
                    + String.format("%.1f", Float.valueOf(volts)) + "\r\n";
            FileUtil.appendToFile(folder + this.device.name + " - batt.txt", line, true);
        }
    }

    int getCaseType() {
        return caseType;
    }

    void logDeviceEvent(String folder, String message) {
        if (device != null) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + " " + message
                    + "\r\n";
            FileUtil.appendToFile(folder + device.name + " - BDT.txt", line, true);
        }
    }

    /**
     * Returns null while scanIndex is -1 or past the end of the current posture's list.
     */
    ScanStep getScanStep() {
        int index = this.scanIndex;
        if (index > -1 && index < postureSteps[scanPosture.ordinal()].size()) {
            return postureSteps[scanPosture.ordinal()].get(this.scanIndex);
        }
        return null;
    }

    /**
     * The lists are parallel by index. Entries holding exactly 3 values go to the vector log and
     * all others to the array log. Nothing is written when no entry was logged.
     */
    void saveLogs() {
        if (logTimes.size() > 0) {
            String arrayText = "";
            String vectorText = "";
            for (int index = 0; index < logTimes.size(); index++) {
                String line = Long.toString(logTimes.get(index).longValue()) + "," + Integer.toString(logTypes.get(index).intValue())
                        + "," + FileUtil.formatFloats(logValues.get(index)) + "\r\n";
                if (logValues.get(index).length == 3) {
                    vectorText = vectorText + line;
                } else {
                    arrayText = arrayText + line;
                }
            }
            FileUtil.writeFile(arrayLogPath, arrayText);
            FileUtil.writeFile(vectorLogPath, vectorText);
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
                int value = raw ? sensorChannels[channel].rawRight() : sensorChannels[channel].cleanRight();
                text = text + Integer.toString(value);
            } else if (column == 1) {
                int value = raw ? sensorChannels[channel].rawCenter() : sensorChannels[channel].cleanCenter();
                text = text + Integer.toString(value);
            } else if (column == 2) {
                int value = raw ? sensorChannels[channel].rawLeft() : sensorChannels[channel].cleanLeft();
                text = text + Integer.toString(value);
            } else if (column == 3) {
                if (raw) {
                    text = text + Integer.toString(sensorChannels[channel].rawFilteredRight());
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
                        value = sensorChannels[index].cleanCenter();
                    } else {
                        value = sensorChannels[index].cleanRight();
                    }
                } else {
                    value = sensorChannels[index].cleanLeft();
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
                    + FileUtil.formatFloats(magnetic) + ", ";
            computeOrientation();
            line = line + String.format("%.2f", Float.valueOf(orientation[0])) + ", ";
            line = line + String.format("%.2f",
                    Float.valueOf((float) Math.sqrt(Math.pow(magnetic[0], 2.0) + Math.pow(magnetic[1], 2.0) + Math.pow(magnetic[2], 2.0))))
                    + "\r\n";
            FileUtil.appendToFile(magneticLogPath, line, true);
        }
    }

    /**
     * Stops at 0, so from the first item it returns that same item again.
     */
    ExamItem previousItem() {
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
            String fileName = "phData_" + device.model + "-" + suffix + ".txt";
            if (!FileUtil.fileExists(folder + fileName)) {
                String info = device.name + ", ";
                info = info + "ver " + Integer.toString(device.getMajorVersion()) + "." + Integer.toString(device.minorVersion) + ", ";
                info = info + "batt " + String.format("%.1f", Float.valueOf(device.batteryVolts)) + "v\r\n";
                info = info + "Rt blk:" + FileUtil.formatInts(getBlocks(true)) + "\r\n";
                info = info + "Lf blk:" + FileUtil.formatInts(getBlocks(false)) + "\r\n\r\n";
                FileUtil.appendToFile(folder + fileName, info, true);
            }
            FileUtil.appendToFile(folder + fileName, entry, true);
        }
    }
}
