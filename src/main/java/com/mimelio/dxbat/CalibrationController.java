package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class CalibrationController {

    public interface PostureCallback {

        void onPosture(Posture posture);
    }

    public interface AccuracyCallback {

        void onAccuracy(int level);
    }

    public interface CalibrationMarker {
    }

    private static final PolarPoint ORIGIN = new PolarPoint(0, 0);
    /**
     * These limits are static and not final, so changing one affects every instance and all later
     * range checks in checkChannelRanges.
     */
    private static int upperLimit = 315;
    private static int reducedUpperLimit = 150;
    private static int lowerLimit = 50;
    private static int quietLimit = 55;
    private static int lowBandMin = 150;
    private static int highBandMax = 340;
    private static int highBandMin = 165;
    private static int lowBandMax = 285;
    private static int minFullCount = 12;
    private static int minPartialCount = 4;
    private float[] magRangeMin;
    private float[] magRangeMax;
    private float[] magRangeMid;
    private float[] magRangeSpan;
    private float[] magRangeScale;
    int[][] binCounts;
    private int sampleRowCount;
    private int sampleColCount;
    private int[][] leftGrid;
    private ArrayList<ArcSector> arcSectors;
    private int[][] rightGrid;
    ArrayList<BatteryRecord> calibSteps;
    private int[][] centerGrid;
    private float[] magScale;
    ArrayList<BatteryRecord> accRefCandidates;
    private float[] magBiasVec;
    ArrayList<BatteryRecord> alignNodes;
    float[] rotationValues;
    ArrayList<BatteryRecord> activeRecords;
    ArrayList<BatteryRecord> lateralSteps;
    ArrayList<BatteryRecord> candidateRecords;
    private cStandardizedPatient patient;
    private MonitorState calibOffset;
    cRoomExamTable examTable;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    float[] gravity;
    private Sensor magnetometer;
    float[] geomagnetic;
    float[] linearAccel;
    float[] accelAverage;
    private SensorEventListener accelListener;
    private SensorEventListener rotationListener;
    private int[] zoneIndices;
    private CalibrationMarker markerListener = null;
    private AccuracyCallback accuracyCallback = null;
    private PostureCallback postureCallback = null;
    private int[] pointIndices = new int[35];
    private final double maxFieldStrength;
    private final double minFieldStrength;
    private final int angleLimit;
    private boolean running;
    private boolean recording;
    private boolean dataReady;
    float[] accelValues;
    float[] magValues;
    float[] rotationMatrix;
    float[] orientation;
    private boolean flipped;
    private boolean paused;
    private boolean started;
    private boolean magActive;
    private boolean stable;
    private boolean tilted;
    private boolean awaitingSample;
    private boolean moving;
    private boolean settled;
    private boolean lateralMode;
    private boolean inverted;
    private boolean flat;
    private boolean firstPass;
    private boolean idle;
    private boolean calibrated;
    private boolean reportingEnabled;
    boolean accelReady;
    boolean fieldReady;
    boolean axisAligned;
    boolean axisTilted;
    boolean sensorsActive;
    boolean fieldUpdated;
    private Posture posture;
    private Posture endPosture;
    private AuscultationSite facing;
    float heading;
    float elevation;
    float forwardTilt;
    float lastHeading;
    float rollAngle;
    float angleOffset;
    public float tiltAngle;
    private int xStableMs;
    private int positionCount;
    private int binDelta;
    private int leftDelta;
    private int rightDelta;
    private int staleCount;
    private int pollCount;
    private int errorCount;
    private int itemIndex;
    private int bestFrame;
    private int mainIndex;
    private int leftIndex;
    private int batchIndex;
    private int checkpointA;
    private int checkpointB;
    private String fileNameSuffix;
    private String label;
    private boolean hasCachedX;
    private boolean hasCachedY;
    private boolean hasCachedW;
    private boolean angleSettled;
    private boolean isJellyBean;
    private PolarPoint lastPoint;
    float[] accelVector;
    float[] accelVector2;
    float[] accelRaw;
    float[] accBuf;
    SensorChannel[] sensorChannels;
    Tracker[] bins;
    Tracker[] leftPoints;
    public ArrayList<Tracker> candidates;
    public ArrayList<Tracker> rightSegments;
    public ArrayList<Tracker> negativePeaks;
    public ArrayList<Tracker> positivePeaks;
    public ArrayList<Tracker> leftSegments;
    public ArrayList<Tracker> matchedPairs;
    private int headYaw;
    private int headPitch;
    private int leftCount;
    private int middleCount;
    private int rightCount;
    private int bestZoneIndex;
    int[][] zoneMatrix;
    private int rowTotal;
    private int colTotal;
    private int diagTotal;
    private int cellTotal;
    ArrayList<BatteryRecord> allSteps;
    private ArrayList<TouchZone>[] zonesByPosture;
    private ArrayList<TouchZone>[] pendingZonesByPosture;
    private ArrayList<TouchZone> zones;
    private ArrayList<TouchZone> pendingZones;
    private ArrayList<Long> timestamps;
    private ArrayList<float[]> rawSamples;
    private ArrayList<Integer> indexHistory;
    ArrayList<SiteSample> siteSamples;
    ArrayList<SiteSample> leftSiteSamples;
    ArrayList<SiteSample> rightSiteSamples;
    private int frameIndex;
    private int frameCount;
    private DeviceModel deviceModel;
    MovingAverage[] accelFilters;
    MovingAverage[] magFilters;
    private float[] centroid;
    private boolean finished;
    private boolean[] channelDone;
    MotionTracker longTracker;
    MotionTracker shortTracker;
    boolean trackingStarted;
    boolean trackingDone;
    int progress;
    int progressMax;
    int[] quadrantCounts;
    int selectedQuadrant;
    int quadrantTotal;
    float score;
    String resultText;
    boolean resultReady;
    double fieldMagnitude;
    private int accuracyLevel;
    private boolean inRange;
    private boolean accurate;
    private int calibAttempts;
    boolean exportEnabled;
    boolean autoMode;
    public float offsetZ;
    public float[] offsetVec;
    public float[] offsetVec2;
    private int lastTracedIndex;
    private boolean traceClosed;
    private float[] postureScores;
    private boolean anteriorDone;
    private boolean posteriorDone;
    private boolean leftDone;
    private boolean rightDone;
    private boolean upperDone;
    private boolean lowerDone;
    private boolean centerDone;
    private boolean edgeDone;
    private boolean sweepDone;
    private boolean holdDone;
    private boolean releaseDone;
    private boolean resetPending;
    private boolean binDeltaCached;
    private boolean exportPending;
    private boolean alertShown;
    private int retryCount;
    String statusMessage;
    private boolean messageShown;
    public int rotationSign;
    String lastMessage;
    private boolean calibrationRequired;
    private boolean calibrateForSmoothedSamples;
    private int sampleCounter;
    private int sampleInterval;
    private float[] refField;
    private float[] refScale;
    private float[] refWeights;
    private boolean magLogging;
    private boolean magLogReady;
    private boolean magLogSaved;
    private int magLogCount;
    private List<float[]> magSamples;
    float[] magVector;
    private Context context;
    private SensorEventListener magListener;

    /**
     * Builds the buffers and trackers, then the magnetometer listener, and only then calls
     * initSensorAngles, so the listener exists before angle setup runs.
     */
    CalibrationController(Context context, DeviceModel deviceModel) {
        this.maxFieldStrength = 60.0;
        this.minFieldStrength = 10.0;
        this.angleLimit = 93;
        this.running = false;
        this.recording = false;
        this.dataReady = false;
        this.accelValues = new float[3];
        this.magValues = new float[3];
        this.rotationMatrix = new float[9];
        this.orientation = new float[3];
        this.flipped = false;
        this.paused = false;
        this.started = false;
        this.magActive = false;
        this.stable = false;
        this.tilted = false;
        this.awaitingSample = true;
        this.moving = false;
        this.settled = false;
        this.lateralMode = false;
        this.inverted = false;
        this.flat = false;
        this.firstPass = true;
        this.idle = true;
        this.calibrated = false;
        this.reportingEnabled = false;
        this.accelReady = false;
        this.fieldReady = false;
        this.axisAligned = false;
        this.axisTilted = false;
        this.sensorsActive = true;
        this.fieldUpdated = false;
        this.endPosture = this.posture = Posture.ANY;
        this.facing = AuscultationSite.NONE;
        this.heading = 0.0F;
        this.elevation = 0.0F;
        this.forwardTilt = 0.0F;
        this.lastHeading = 0.0F;
        this.rollAngle = 0.0F;
        this.angleOffset = 0.0F;
        this.tiltAngle = 0.0F;
        this.xStableMs = 0;
        this.positionCount = 0;
        this.binDelta = -1;
        this.leftDelta = -1;
        this.rightDelta = -1;
        this.staleCount = 0;
        this.pollCount = 0;
        this.errorCount = 0;
        this.itemIndex = 0;
        this.bestFrame = -1;
        this.mainIndex = -1;
        this.leftIndex = -1;
        this.batchIndex = -1;
        this.checkpointA = 0;
        this.checkpointB = 0;
        this.fileNameSuffix = "";
        this.label = "";
        this.hasCachedX = false;
        this.hasCachedY = false;
        this.hasCachedW = false;
        this.angleSettled = false;
        this.isJellyBean = false;
        this.lastPoint = new PolarPoint(0, 0);
        this.accelVector = new float[3];
        this.accelVector2 = new float[3];
        this.accelRaw = new float[3];
        this.accBuf = new float[3];
        this.sensorChannels = new SensorChannel[8];
        this.bins = new Tracker[16];
        this.leftPoints = new Tracker[24];
        this.candidates = new ArrayList<>();
        this.rightSegments = new ArrayList<>();
        this.negativePeaks = new ArrayList<>();
        this.positivePeaks = new ArrayList<>();
        this.leftSegments = new ArrayList<>();
        this.matchedPairs = new ArrayList<>();
        this.headYaw = 0;
        this.headPitch = 0;
        this.leftCount = 0;
        this.middleCount = 0;
        this.rightCount = 0;
        this.bestZoneIndex = -1;
        this.zoneMatrix = new int[3][3];
        this.rowTotal = 0;
        this.colTotal = 0;
        this.diagTotal = 0;
        this.cellTotal = 0;
        this.allSteps = new ArrayList<>();
        this.zonesByPosture = null;
        this.pendingZonesByPosture = null;
        this.zones = new ArrayList<>();
        this.pendingZones = new ArrayList<>();
        this.timestamps = new ArrayList<>();
        this.rawSamples = new ArrayList<>();
        this.indexHistory = new ArrayList<>();
        this.siteSamples = new ArrayList<>();
        this.leftSiteSamples = new ArrayList<>();
        this.rightSiteSamples = new ArrayList<>();
        this.frameIndex = 0;
        this.frameCount = 0;
        this.deviceModel = DeviceModel.SM_J3_2018;
        this.accelFilters = new MovingAverage[3];
        this.magFilters = new MovingAverage[3];
        this.centroid = new float[3];
        this.finished = false;
        this.channelDone = new boolean[4];
        this.longTracker = new MotionTracker(128);
        this.shortTracker = new MotionTracker(64);
        this.trackingStarted = false;
        this.trackingDone = false;
        this.progress = 0;
        this.progressMax = 100;
        this.quadrantCounts = new int[4];
        this.selectedQuadrant = -1;
        this.quadrantTotal = 0;
        this.score = 0.0F;
        this.resultText = "";
        this.resultReady = false;
        this.fieldMagnitude = 0.0;
        this.accuracyLevel = 0;
        this.inRange = false;
        this.accurate = false;
        this.calibAttempts = 0;
        this.exportEnabled = true;
        this.autoMode = false;
        this.offsetZ = 0.0F;
        this.offsetVec = new float[3];
        this.offsetVec2 = new float[3];
        this.lastTracedIndex = 0;
        this.traceClosed = false;
        this.postureScores = new float[Posture.count()];
        this.anteriorDone = false;
        this.posteriorDone = false;
        this.leftDone = false;
        this.rightDone = false;
        this.upperDone = false;
        this.lowerDone = false;
        this.centerDone = false;
        this.edgeDone = false;
        this.sweepDone = false;
        this.holdDone = false;
        this.releaseDone = false;
        this.resetPending = false;
        this.binDeltaCached = false;
        this.exportPending = false;
        this.alertShown = false;
        this.retryCount = 0;
        this.statusMessage = "";
        this.messageShown = false;
        this.rotationSign = 0;
        this.lastMessage = "";
        this.calibrationRequired = false;
        this.calibrateForSmoothedSamples = true;
        this.sampleCounter = 0;
        this.sampleInterval = 10;
        this.refField = new float[]{272.75F, 1103.7F, -348.5F};
        this.refScale = new float[]{0.93F, 1.08F, 0.2F};
        this.refWeights = new float[]{0.82F, 0.53F, 1.0F};
        this.magLogging = false;
        this.magLogReady = false;
        this.magLogSaved = false;
        this.magLogCount = 0;
        this.magSamples = new ArrayList<>();
        this.magVector = new float[3];
        this.context = context;

        // A value of -1 in pointIndices marks a slot that has not been assigned yet.
        for (int i = 0; i < pointIndices.length; ++i) {
            pointIndices[i] = -1;
        }

        // accelFilters and magFilters have the same length, so one loop fills both, one filter per
        // axis.
        for (int i = 0; i < accelFilters.length; ++i) {
            accelFilters[i] = new MovingAverage(3.0F);
            magFilters[i] = new MovingAverage(10.0F);
        }

        for (int i = 0; i < bins.length; ++i) {
            bins[i] = new Tracker(i);
        }

        for (int i = 0; i < leftPoints.length; ++i) {
            leftPoints[i] = new Tracker(i);
        }

        // isJellyBean is read from the parameter, which then replaces the default device model.
        this.isJellyBean = deviceModel == DeviceModel.UH_JELLY2;
        this.deviceModel = deviceModel;
        this.magListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // accuracyCallback is called without a null check, so it must be set before
                // reportingEnabled becomes true.
                if (reportingEnabled) {
                    accuracyLevel = accuracy;
                    accurate = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                    // An accuracy change while recording is logged as a zero vector tagged with
                    // the new accuracy.
                    if (recording) {
                        recordSample(new float[] { 0.0F, 0.0F, 0.0F }, accuracy);
                    }

                    accuracyCallback.onAccuracy(accuracy);
                }
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorsActive) {
                    // firstPass lets the first event through even when magActive is false, so an
                    // initial accuracy is reported once.
                    if (magActive || firstPass) {
                        // This device model reports X and Y swapped
                        if (isJellyBean) {
                            // On this model the stored X is the negated Y reading and the stored Y
                            // is the X reading; Z is unchanged. Only the filters get the remapped
                            // values.
                            magFilters[0].pushFloat(-sensorEvent.values[1]);
                            magFilters[1].pushFloat(sensorEvent.values[0]);
                            magFilters[2].pushFloat(sensorEvent.values[2]);
                        }
                        else {
                            magFilters[0].pushFloat(sensorEvent.values[0]);
                            magFilters[1].pushFloat(sensorEvent.values[1]);
                            magFilters[2].pushFloat(sensorEvent.values[2]);
                        }

                        if (firstPass && reportingEnabled) {
                            firstPass = false;
                            accuracyLevel = sensorEvent.accuracy;
                            accurate = sensorEvent.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
                            accuracyCallback.onAccuracy(sensorEvent.accuracy);
                        }

                        if (recording) {
                            // The raw event values are recorded, not the remapped or filtered
                            // ones.
                            recordSample(sensorEvent.values, sensorEvent.accuracy);
                        }
                    }

                    // Once inRange is set, readings are only checked again while accuracy is high,
                    // so at low accuracy inRange stays true.
                    if (accurate || !inRange) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        // The magnitude uses the raw values, so the axis remap does not affect it.
                        // Example: (30, 40, 0) gives 50, which is inside the window.
                        fieldMagnitude = Math.sqrt(x * x + y * y + z * z);
                        // Field strength between 10 and 60 counts as a plausible reading
                        if (!inRange && fieldMagnitude > 10.0 && fieldMagnitude < 60.0) {
                            // The window is exclusive. A magnitude of exactly 10 or 60 neither
                            // sets nor clears inRange. The listener compares with the literals 10
                            // and 60, not with minFieldStrength and maxFieldStrength.
                            inRange = true;
                            if (accurate && reportingEnabled) {
                                // High accuracy is reported only on the transition into range, not
                                // on every in-range reading.
                                accuracyCallback.onAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                            }
                        }

                        if (accurate && (fieldMagnitude < 10.0 || fieldMagnitude > 60.0)) {
                            inRange = false;
                        }
                    }
                }
            }
        };
        this.initSensorAngles();
    }

    /**
     * Each channel is traced at most once. channelDone has four entries, so channel must be 0 to
     * 3.
     */
    private void fillZone(Tracker[] trackers, int channel, int mode) {
        if (channelDone[channel]) {
            return;
        }

        // Reset to -1 so that index 0 is always traced on the first pass.
        lastTracedIndex = -1;
        traceClosed = false;

        // traceEdge may advance lastTracedIndex past the trackers it has consumed
        for (int index = 0; index < trackers.length; ++index) {
            // Indices that an earlier traceEdge call already consumed are skipped.
            if (index > lastTracedIndex) {
                traceEdge(channel, trackers, index, mode);
            }
        }

        channelDone[channel] = true;
    }

    private void saveMagData(String directory) {
        // The millisecond timestamp keeps each save in a new file. The directory must already end
        // with a separator. Lines end in CRLF, and an empty sample list writes an empty file.
        String fileName = directory + "magCalibData_" + Long.toString(System.currentTimeMillis()) + ".txt";
        Iterator<float[]> iterator = magSamples.iterator();
        String text = "";

        while (iterator.hasNext()) {
            text = text + DataFiles.formatVector(iterator.next()) + "\r\n";
        }

        DataFiles.writeText(fileName, text);
    }

    /**
     * Always appends exactly one zone, anchored to the current posture. Its kind depends on
     * |elevation|: below pi/3 it is anterior, from pi/3 to 2pi/3 it is a side, and above 2pi/3 it
     * is posterior.
     */
    private void addEmPoint(ArrayList<TouchZone> zoneList) {
        TouchZone zone = new TouchZone("EMpos");
        zone.anchor = posture;
        if (Math.abs(elevation) < 1.0472F) {
            zone.kind = AuscultationSite.ANTERIOR;
            MotionTracker tracker = longTracker;
            // Written as a negation so that a NaN magnitude also takes the fixed-grid branch.
            if (!(tracker.magnitude >= 5.0F)) {
                float roll = shortTracker.roll;
                int pointX = -65;
                int pointY;
                // Roll below -pi/12 maps to (0, 0). Above pi/12, Y is 415, otherwise Y is 300. X
                // stays -65 when elevation is below -pi/12, becomes 65 above pi/12, and is 0 in
                // between.
                if (roll < -0.2618F) {
                    pointY = 0;
                    pointX = 0;
                }
                else if (roll > 0.2618F) {
                    pointY = 415;
                    if (!(elevation > 0.2618F)) {
                        if (!(elevation < -0.2618F)) {
                            pointX = 0;
                        }
                    }
                    else {
                        pointX = 65;
                    }
                }
                else {
                    pointY = 300;
                    if (!(elevation > 0.2618F)) {
                        if (!(elevation < -0.2618F)) {
                            pointX = 0;
                        }
                    }
                    else {
                        pointX = 65;
                    }
                }

                zone.polar = new PolarPoint(pointX, pointY);
            }
            else {
                float yaw = tracker.lastYaw;
                int offsetX = 25;
                float posX;
                float posY;
                // A yaw beyond plus or minus pi/2 is folded by pi before taking sin and cos, and
                // the sign of the radius is flipped to match.
                if (yaw >= 0.0F) {
                    double negRadius = -tracker.scaledTerm;
                    if (yaw >= 1.5708F) {
                        posX = (float) (negRadius * Math.sin(3.14159F - yaw));
                        posY = (float) (-longTracker.scaledTerm * Math.cos(3.14159F - longTracker.lastYaw));
                        offsetX = 0;
                    }
                    else {
                        posX = (float) (negRadius * Math.sin(yaw));
                        posY = (float) (longTracker.scaledTerm * Math.cos(longTracker.lastYaw));
                        offsetX = 15;
                    }
                }
                else {
                    float radius = tracker.scaledTerm;
                    double scale;
                    float angle;
                    if (yaw <= -1.5708F) {
                        posX = (float) (radius * Math.sin(yaw + 3.14159F));
                        scale = -longTracker.scaledTerm;
                        angle = longTracker.lastYaw + 3.14159F;
                    }
                    else {
                        posX = (float) (-radius * Math.sin(yaw));
                        scale = longTracker.scaledTerm;
                        angle = longTracker.lastYaw;
                    }

                    posY = (float) (scale * Math.cos(angle));
                }

                float shiftedX;
                float shiftedY;
                // This shifts the point 2 units along the current heading. Headings beyond plus or
                // minus pi/2 are folded first.
                if (Math.abs(heading) < 1.5708F) {
                    shiftedX = posX + (float) (Math.sin(heading) * 2.0);
                    shiftedY = posY - (float) (Math.cos(heading) * 2.0);
                }
                else {
                    float currentHeading = heading;
                    float angle;
                    if (currentHeading > 0.0F) {
                        shiftedX = posX + (float) (Math.cos(currentHeading - 1.5708F) * 2.0);
                        angle = heading - 1.5708F;
                    }
                    else {
                        shiftedX = posX - (float) (Math.sin(currentHeading + 3.14159F) * 2.0);
                        angle = heading + 3.14159F;
                    }

                    shiftedY = posY + (float) (Math.sin(angle) * 2.0);
                }

                // Scales to the chart with x*9 + offsetX and (y + 9.5)*11.5. Example: shiftedX 1,
                // shiftedY 0.5 and offsetX 15 give (24, 115).
                zone.polar = new PolarPoint(Math.round(shiftedX * 9.0F) + offsetX, Math.round((shiftedY + 9.5F) * 11.5F));
            }
        }
        else if (!(Math.abs(elevation) > 2.0944F)) {
            if (elevation > 0.0F) {
                zone.kind = AuscultationSite.RIGHT;
                // Positive elevation gives the right side at a fixed point, negative gives the
                // left. Zero counts as left.
                zone.polar = new PolarPoint(-20, 165);
            }
            else {
                zone.kind = AuscultationSite.LEFT;
                zone.polar = new PolarPoint(20, 165);
            }
        }
        else {
            zone.kind = AuscultationSite.POSTERIOR;
            MotionTracker tracker = longTracker;
            // Without a jerk, the posterior zone gets no position here and falls back to (0, 0)
            // below.
            if (tracker.jerked) {
                float yaw = -tracker.lastYaw;
                double angle;
                float posX;
                float radius;
                if (yaw >= 1.5708F) {
                    angle = 3.14159F - yaw;
                    posX = (float) (tracker.scaledTerm * Math.sin(angle));
                    radius = longTracker.scaledTerm;
                }
                else if (yaw <= -1.5708F) {
                    angle = yaw + 3.14159F;
                    posX = (float) (-tracker.scaledTerm * Math.sin(angle));
                    radius = longTracker.scaledTerm;
                }
                else {
                    angle = yaw;
                    posX = (float) (tracker.scaledTerm * Math.sin(angle));
                    radius = -longTracker.scaledTerm;
                }

                float posY = (float) (radius * Math.cos(angle));
                // Example: posX 0 and posY -3 give (0, (-3 + 13)*11.5) = (0, 115).
                zone.polar = new PolarPoint(Math.round(posX * 9.0F), Math.round((posY + 13.0F) * 11.5F));
            }
        }

        // Guarantees that every added zone has a non-null position.
        if (zone.polar == null) {
            zone.polar = new PolarPoint(0, 0);
        }

        zoneList.add(zone);
    }

    private void saveMagRef(String path) {
        // Nothing is saved unless the record exists and is active.
        BatteryRecord record = this.findByName(this.lateralSteps, this.context.getString(R.string.calib2name_tbl_magRef));
        if (record != null && record.isActive()) {
            examTable.SetDxBATaccZRef(record.batteryAwake[2]);
            // When flags[1] is set, X and Y of the master vector are negated and Z is kept.
            // Otherwise a copy is stored, so later changes to the record do not reach the table.
            if (record.flags[1]) {
                float[] master = record.batteryMaster;
                examTable.DxBATmagRefSav = new float[]{-master[0], -master[1], master[2]};
            }
            else {
                examTable.DxBATmagRefSav = record.batteryMaster.clone();
            }

            Date now = Calendar.getInstance().getTime();
            // Date and time are formatted in the default locale and time zone.
            examTable.MagRefDateSav = new SimpleDateFormat("MMM d, yyyy").format(now);
            examTable.MagRefTimeSav = new SimpleDateFormat("HH:mm").format(now);
            // HasDxBATmagBlank is set after ToFile has run.
            examTable.ToFile(path);
            examTable.HasDxBATmagBlank = true;
            // The angle buffer is reset so that later angles use the new reference.
            this.initAngleBuffer();
        }
    }

    // Difference of the bin counts in row 2, computed once and cached
    private int getBinDelta() {
        if (binDeltaCached) {
            return binDelta;
        }

        // binCounts must be non-null, and row 2 needs at least 20 entries. Example: row[11]=5,
        // row[19]=3, row[15]=4 and row[7]=1 give 3.
        int[] row = binCounts[2];
        int delta = binDelta = row[11] + row[19] - (row[15] + row[7]);
        // Later changes to binCounts are not picked up until binDeltaCached is cleared.
        binDeltaCached = true;
        return delta;
    }

    private float[] subtractOffset(float[] values) {
        // Works on a copy, so the caller's array is unchanged. calibOffset must be set, and the
        // input needs at least three values.
        float[] result = values.clone();
        float[] bias = calibOffset.bias;
        result[0] -= bias[0];
        result[1] -= bias[1];
        result[2] -= bias[2];
        return result;
    }

    private void updateAxisAlignment(float value) {
        // The sign is ignored. A magnitude between 4.9 and 8.88 leaves both flags false, and both
        // are overwritten on every call.
        float abs = Math.abs(value);
        axisAligned = abs > 8.88F;
        axisTilted = abs < 4.9F;
    }

    // Only the first element is ever set: true when enough channel readings fall inside their limits
    private boolean[] checkChannelRanges(boolean requireAccZ) {
        boolean[] result = {false, false};
        // When requireAccZ is set and the Z average fails the table check, the result is all
        // false.
        if (requireAccZ && !examTable.IsAccZcloseEnough(accelAverage[2])) {
            return result;
        }

        // Both quiet channels must read below quietLimit (55), or the result stays false.
        if (sensorChannels[1].secondaryLevel() < quietLimit && sensorChannels[2].primaryLevel() < quietLimit) {
            int count;
            // Channel 0 primary seeds the count with 3 when it is in range and 2 otherwise. Every
            // bound is exclusive.
            if (sensorChannels[0].primaryLevel() > lowerLimit && sensorChannels[0].primaryLevel() < upperLimit) {
                count = 3;
            }
            else {
                count = 2;
            }

            if (sensorChannels[1].primaryLevel() > lowerLimit && sensorChannels[1].primaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[2].secondaryLevel() > lowerLimit && sensorChannels[2].secondaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[3].secondaryLevel() > lowerLimit && sensorChannels[3].secondaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[4].primaryLevel() > lowerLimit && sensorChannels[4].primaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[7].secondaryLevel() > lowerLimit && sensorChannels[7].secondaryLevel() < upperLimit) {
                count++;
            }
            // The first group can reach at most 8. Falling below minPartialCount (4) stops early.
            // Example: a seed of 3 plus one in-range reading gives 4 and continues.
            if (count < minPartialCount) {
                return result;
            }

            // The second group adds up to 8 more, for at most 16. Its last four readings use the
            // tighter reducedUpperLimit (150).
            if (sensorChannels[5].primaryLevel() > lowerLimit && sensorChannels[5].primaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[5].secondaryLevel() > lowerLimit && sensorChannels[5].secondaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[6].primaryLevel() > lowerLimit && sensorChannels[6].primaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[6].secondaryLevel() > lowerLimit && sensorChannels[6].secondaryLevel() < upperLimit) {
                count++;
            }
            if (sensorChannels[0].secondaryLevel() > lowerLimit && sensorChannels[0].secondaryLevel() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[3].primaryLevel() > lowerLimit && sensorChannels[3].primaryLevel() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[4].secondaryLevel() > lowerLimit && sensorChannels[4].secondaryLevel() < reducedUpperLimit) {
                count++;
            }
            if (sensorChannels[7].primaryLevel() > lowerLimit && sensorChannels[7].primaryLevel() < reducedUpperLimit) {
                count++;
            }

            // minFullCount is 12, so at least 4 of the second group's 8 readings must be in range
            // even with a perfect first group.
            result[0] = count >= minFullCount;
        }

        return result;
    }
}
