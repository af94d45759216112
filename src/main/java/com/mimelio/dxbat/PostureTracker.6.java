package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import java.util.ArrayList;

class PostureTracker {

    /**
     * Builds the listeners only once: a non-null sensorManager ends the call. context must be set
     * before this runs. Nothing is registered with the SensorManager here.
     */
    private void initSensors(){
        if(sensorManager != null) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        // Fallback on Moto E4
        if(accelSensor == null && deviceModel == DeviceModel.MOTO_E4)
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        accelListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // skip a number of events before processing starts again
                if(finished){
                    // Once finished is set, events are dropped until pointIndex reaches maxShakes.
                    // From 0 with maxShakes 5, five events are dropped, and the fifth clears
                    // finished. pointIndex is not reset here, so a later run drops only one event
                    // unless it is reset first.
                    pointIndex++;
                    if(pointIndex >= maxShakes) finished = false;
                    return;
                }
                if(!active) return;
                // In export mode 8 with a result, raw values are recorded and the filters are not
                // fed.
                if(hasResult && activeExportMode == 8){
                    recordSample(event.values, event.accuracy);
                }else {
                    // The baseline is taken off each axis before filtering. baseline and
                    // event.values need at least three entries.
                    float accBuf[] = new float[]{
                            event.values[0] - baseline[0],
                            event.values[1] - baseline[1],
                            event.values[2] - baseline[2]
                    };
                    // On isJellyBean the axes are turned a quarter turn about z (x' = -y, y' = x).
                    // The magnetic listener applies the same mapping, and both must stay in step
                    // so the averages share one frame.
                    if (isJellyBean) {
                        filtersB[0].pushFloat(-accBuf[1]);
                        filtersB[1].pushFloat(accBuf[0]);
                        filtersB[2].pushFloat(accBuf[2]);
                    } else {
                        filtersB[0].pushFloat(accBuf[0]);
                        filtersB[1].pushFloat(accBuf[1]);
                        filtersB[2].pushFloat(accBuf[2]);
                    }
                }
                if(recording) recordSample(event.values, event.accuracy);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // An accuracy change is logged as an all-zero six-value sample, marking where
                // accuracy shifted.
                if(recording) recordSample(new float[]{0,0,0,0,0,0}, accuracy);
            }
        };

        magListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if(isJellyBean){
                    canalSets[0].pushFloat(-event.values[1]);
                    canalSets[1].pushFloat(event.values[0]);
                    canalSets[2].pushFloat(event.values[2]);
                }else {
                    canalSets[0].pushFloat(event.values[0]);
                    canalSets[1].pushFloat(event.values[1]);
                    canalSets[2].pushFloat(event.values[2]);
                }

                // cpuRoll / orientation change
                if(!captured) return;
                if(!patient.hasSeatedCPUrollForCase && !patient.hasSeatedCPUrollPlus) return;
                // Orientation is evaluated on every 16th event: frameCount climbs 0..15 and the
                // event that finds 15 computes and resets it.
                if(frameCount < 15){
                    frameCount++;
                }else{
                    frameCount = 0;
                    float accelVector[] = new float[3], magVector[] = new float[3];
                    float rm[] = new float[9], angles[] = new float[3];
                    // canalSets and filtersB must both hold three channels to fill the 3-element
                    // vectors.
                    for(int i = 0; i < canalSets.length; i++){
                        accelVector[i] = canalSets[i].getFloatAverage();
                        magVector[i] = filtersB[i].getFloatAverage();
                    }
                    // If no rotation matrix can be formed, angles keeps its zeros and is still
                    // classified.
                    if(SensorManager.getRotationMatrix(rm, inclinationMatrix, accelVector, magVector))
                        SensorManager.getOrientation(rm,angles);
                    // Posture.ANY counts as no reading and never changes the posture.
                    Posture newPosture = getBodyPosition(angles, 0);
                    if(newPosture != Posture.ANY && newPosture != posture){
                        // only allow transitions between neighbouring postures
                        boolean allowed = false;
                        // Only neighbouring changes are accepted: SEATED with SEATED_FWD, and
                        // LATERAL_LEFT with SUPINE or SUPINE_30DEG. From any other posture nothing
                        // is accepted. posture must be non-null, or the switch throws
                        // NullPointerException. The listener hears only accepted changes.
                        switch(posture){
                            case SEATED: if(newPosture == Posture.SEATED_FWD) allowed = true; break;
                            case SEATED_FWD: if(newPosture == Posture.SEATED) allowed = true; break;
                            case LATERAL_LEFT: if(newPosture == Posture.SUPINE || newPosture == Posture.SUPINE_30DEG) allowed = true; break;
                            case SUPINE:
                            case SUPINE_30DEG: if(newPosture == Posture.LATERAL_LEFT) allowed = true; break;
                        }
                        if(allowed){
                            posture = newPosture;
                            if(postureListener != null) postureListener.onPostureChanged(newPosture);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        initialized = true;
    }

    // read filter averages, then update orientation
    private void readFilters(){
        if(busy){
            // wait 2 ms
            SystemClock.sleep(2);
        }
        busy = true;
        // accBuf and accelRaw must each hold at least three entries.
        for(int i = 0; i < 3; i++) {
            accBuf[i] = canalSets[i].getFloatAverage();
            accelRaw[i] = filtersB[i].getFloatAverage();
        }
        busy = false;
        updateOrientation();
    }

    /**
     * Scores peaks and penalises troughs of hitCounts[chan] around the ring of trackers. It runs
     * only while channelDone[chan] is false and sets it true at the end.
     */
    private void smoothPeaks(Tracker[] trackers, int chan){
        if(channelDone[chan]) return;
        // The walk starts at -1 so the last tracker is compared first, against its wrapped
        // neighbours, and then again at the end of the pass. With 4 trackers, i=-1 gives idx 3,
        // back 2, fwd 0, and i=0 gives idx 0, back 3, fwd 1. An empty array throws here.
        for(int i=-1; i < trackers.length; i++) {
            int idx = i, fwdIdx;
            if(idx < 0) idx = trackers.length + idx;    // allow wrapping on first point
            fwdIdx = idx + 1;
            if(fwdIdx >= trackers.length) fwdIdx -= trackers.length; // allow wrapping on last point
            int backIdx = idx - 1;
            if(backIdx < 0) backIdx += trackers.length; // allow wrapping on first point

            // A ready flag on the previous tracker is consumed once and cleared, so it only
            // affects the tracker straight after it.
            if (trackers[backIdx].ready) {
                if (trackers[idx].hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) {
                    trackers[backIdx].setScoreFromCount(chan);
                    trackers[idx].setScoreFromCount(chan);
                }
                trackers[backIdx].ready = false;
            } else if (trackers[backIdx].locked) {
                Tracker testTrack = trackers[idx];
                if (testTrack.hitCounts[chan] < trackers[fwdIdx].hitCounts[chan]) {
                    trackers[backIdx].setPenalty(chan);
                    trackers[idx].setPenalty(chan);
                } else if (testTrack.hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) {
                    testTrack.setScoreFromCount(chan);
                } else if (testTrack.hitCounts[chan] == trackers[fwdIdx].hitCounts[chan]) {
                    testTrack.locked = true;
                }
                trackers[backIdx].locked = false;
            } else {
                if (trackers[idx].hitCounts[chan] > trackers[backIdx].hitCounts[chan]) {    // this point is higher than the previous
                    if (trackers[idx].hitCounts[chan] >= trackers[fwdIdx].hitCounts[chan]) { // and not less than the next (a local max)
                        trackers[idx].setScoreFromCount(chan);
                    }
                } else if (trackers[idx].hitCounts[chan] != trackers[backIdx].hitCounts[chan]) {
                    if (trackers[idx].hitCounts[chan] < trackers[backIdx].hitCounts[chan]) {
                        // A dip below both neighbours is penalised. A dip that levels off with the
                        // next point locks it, so the following step settles the plateau.
                        if (trackers[idx].hitCounts[chan] < trackers[fwdIdx].hitCounts[chan]) {
                            trackers[idx].setPenalty(chan);
                        } else {
                            trackers[idx].locked = trackers[idx].hitCounts[chan] == trackers[fwdIdx].hitCounts[chan];
                        }
                    }
                } else if (trackers[idx].hitCounts[chan] > trackers[fwdIdx].hitCounts[chan]) { // level with the previous, next is lower
                    trackers[idx].setScoreFromCount(chan);
                }
            }
        }
        Tracker alltracks[] = trackers;
        alltracks[alltracks.length-1].clearFlags(); // reset sequence flags
        channelDone[chan] = true;
    }

    @SuppressWarnings("unchecked")
    private void buildPointTables(){
        // One list per posture ordinal. Only SEATED and SUPINE are filled here, and every other
        // entry stays null.
        altPointsByPosture = new ArrayList[Posture.count()];

        // seated
        Posture idx = Posture.SEATED;
        int i = idx.ordinal();
        altPointsByPosture[i] = new ArrayList<>();
        // Right and left zones are mirrors: they differ in the sign of the first number and of the
        // ninth argument. Keep pairs mirrored when editing. Several float values equal fractions
        // of π (0.7854 = π/4, 1.5708 = π/2, 3.14159 = π).
        altPointsByPosture[i].add(new TouchZone("T", idx, AuscultationSite.ANTERIOR, -35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMed", idx, AuscultationSite.ANTERIOR, 35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMidClv", idx, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, 0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("LtLowMidClv", idx, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("RtLowLat", idx, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("LtLowLat", idx, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("RtLungMid", idx, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.2f, -0.2f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLungMid", idx, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.2f, 0.2f, 0.3f));
        // genderSav 2 picks a lower fourth bound for the pendant and apex zones (-0.7854 instead
        // of -0.65 or -0.6).
        if(patient.genderSav == 2){
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.7854f, 0, 0, 0.6f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.4707999f, -0.7854f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.4707999f, -0.7854f, -0.5236f, 1.0472f));
        }else{
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, 0, 0, 0.6f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.4707999f, -0.6f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.4707999f, -0.6f, -0.5236f, 1.0472f));
        }
        altPointsByPosture[i].add(new TouchZone("RtCarotid", idx, AuscultationSite.ANTERIOR, 33, -75, 17, -0.25f, 0.7854f, 0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("LtCarotid", idx, AuscultationSite.ANTERIOR, -33, -75, 17, -0.25f, 0.7854f, -0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("RtLatLungLow", idx, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLatLungLow", idx, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLungMidMidScpl", idx, AuscultationSite.POSTERIOR, -62, 125, 18, -0.5236f, 0.2618f, 3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungMidMidScpl", idx, AuscultationSite.POSTERIOR, 62, 125, 18, -0.5236f, 0.2618f, -3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungMidMed", idx, AuscultationSite.POSTERIOR, -40, 125, 11, -0.5236f, 0.2618f, -3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungMidMed", idx, AuscultationSite.POSTERIOR, 40, 125, 11, -0.5236f, 0.2618f, 3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowMed", idx, AuscultationSite.POSTERIOR, -45, 200, 12, -0.2618f, 0.5236f, -3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowMed", idx, AuscultationSite.POSTERIOR, 45, 200, 12, -0.2618f, 0.5236f, 3.1f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowMidScpl", idx, AuscultationSite.POSTERIOR, -72, 200, 19, -0.2618f, 0.5236f, 3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowMidScpl", idx, AuscultationSite.POSTERIOR, 72, 200, 19, -0.2618f, 0.5236f, -3.14159f, 0.45f));
        altPointsByPosture[i].add(new TouchZone("RtLungLowLat", idx, AuscultationSite.POSTERIOR, -100, 220, 13, -0.2618f, 0.5236f, 2.3f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLungLowLat", idx, AuscultationSite.POSTERIOR, 100, 220, 13, -0.2618f, 0.5236f, -2.3f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("PosPendant", idx, AuscultationSite.POSTERIOR, 0, 30, 0, -1.0472f, 0.2618f, 3.14159f, 0.6f));
        altPointsByPosture[i].add(new TouchZone("RtLungUpMidScpl", idx, AuscultationSite.POSTERIOR, -62, 65, 23, -1.0472f, -0.3491f, 2.74f, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLungUpMidScpl", idx, AuscultationSite.POSTERIOR, 62, 65, 23, -1.0472f, -0.3491f, -2.74f, 0.4f));

        // supine
        idx = Posture.SUPINE;
        i = idx.ordinal();
        altPointsByPosture[i] = new ArrayList<>();
        altPointsByPosture[i].add(new TouchZone("RtUpAbd", idx, AuscultationSite.ANTERIOR, 65, 300, 14, -0.5236f, 0.5236f, 0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtUpAbd", idx, AuscultationSite.ANTERIOR, -65, 300, 14, -0.5236f, 0.5236f, -0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("RtLowAbd", idx, AuscultationSite.ANTERIOR, 65, 415, 15, -0.5236f, 0.5236f, 0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("LtLowAbd", idx, AuscultationSite.ANTERIOR, -65, 415, 15, -0.5236f, 0.5236f, -0.38F, 0.4f));
        altPointsByPosture[i].add(new TouchZone("T", idx, AuscultationSite.ANTERIOR, -35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMed", idx, AuscultationSite.ANTERIOR, 35, 190, 3, -0.25f, 0.5f, 0f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("RtLowMidClv", idx, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, 0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("LtLowMidClv", idx, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[i].add(new TouchZone("RtLowLat", idx, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("LtLowLat", idx, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[i].add(new TouchZone("RtLungMid", idx, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.2f, -0.2f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLungMid", idx, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.2f, 0.2f, 0.3f));
        if(patient.genderSav == 2){
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.7854f, 0, 0, 0.45f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.670800f, -0.7854f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.670800f, -0.7854f, -0.5236f, 1.0472f));
        }else{
            altPointsByPosture[i].add(new TouchZone("AntPendantSimple", idx, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, 0, 0, 0.45f));
            altPointsByPosture[i].add(new TouchZone("RtApex", idx, AuscultationSite.ANTERIOR, 75, -40, 16, -1.670800f, -0.6f, 0.5236f, 1.0472f));
            altPointsByPosture[i].add(new TouchZone("LtApex", idx, AuscultationSite.ANTERIOR, -75, -40, 16, -1.670800f, -0.6f, -0.5236f, 1.0472f));
        }
        altPointsByPosture[i].add(new TouchZone("RtCarotid", idx, AuscultationSite.ANTERIOR, 33, -75, 17, -0.25f, 0.7854f, 0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("LtCarotid", idx, AuscultationSite.ANTERIOR, -33, -75, 17, -0.25f, 0.7854f, -0.925f, 0.675f));
        altPointsByPosture[i].add(new TouchZone("RtLatLungLow", idx, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[i].add(new TouchZone("LtLatLungLow", idx, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));
    }

    private static int blockSize = 4;
    /**
     * Counts of 6 or less, including zero and negatives, get a flat 15 and never reach pow. Above
     * that the value falls as 58.734 * n^-0.814: 7 gives about 12.05 and 20 gives about 5.13. The
     * curve alone would give about 13.66 at 6, so the value steps down from 15 to 12.05 between 6
     * and 7.
     */
    static float scaleForCount(int hitcount){
        if(hitcount <= 6) return 15.0f;
        return (float)(Math.pow(hitcount, -0.814) * 58.734);
    }

    private cStandardizedPatient patient;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private Sensor magnetometer;
    private SensorEventListener accelListener;
    private SensorEventListener magListener;
    private CalibrationMarker markerListener = null;
    private PostureCallback postureListener = null;
    private boolean recording;
    private boolean dataReady;
    float[] accBuf;
    float[] accelRaw;
    float[] inclinationMatrix;
    private boolean busy;
    private boolean initialized;
    private boolean fieldUpdated;
    private boolean captured;
    boolean active;
    private Posture posture;
    private int pointCount;
    private int frameCount;
    private String label;
    private String cpuMagRawFileName;
    private boolean hasResult;
    private boolean isJellyBean;
    private ArrayList<TouchZone>[] altPointsByPosture;
    private ArrayList<TouchZone> completedSteps;
    private ArrayList<Integer> indexHistory;
    ArrayList<ArcSector> segments;
    private int activeExportMode;
    private DeviceModel deviceModel;
    MovingAverage[] canalSets;
    MovingAverage[] filtersB;
    private float[] baseline;
    private boolean[] channelDone;
    int fieldCount;
    private boolean standaloneMode;
    private boolean finished;
    private int pointIndex;
    private int maxShakes;
    private Context context;
}
