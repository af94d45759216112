package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import java.util.ArrayList;
import java.util.List;

class PostureTracker {

    private static final PolarPoint ORIGIN = new PolarPoint(0,0);
    private float[]            maxRaw, calRightBase, calLeftBase;
    private int                cachedWidth;
    private ArrayList<GuideItem> guideItems;
	ArrayList<BatteryRecord>		allSteps, activeRecords, calibSteps, candidatesZ, lateralSteps, accRefCandidates;
    private cStandardizedPatient patient;
	private MonitorState calibOffset;
    cRoomExamTable          examTable;
	private SensorManager 		sensorManager;
	private Sensor 				accelSensor;
	float[]    magVector;
	private Sensor magnetometer;
    float[]    accelVector;
	private SensorEventListener accelListener;
	private SensorEventListener magListener;
	private int[]               rawCounts;

    private CalibrationMarker markerListener = null;
	private AccuracyCallback listener = null;
    private PostureCallback        postureListener = null;

	private final int		sampleCount;

	private boolean			collectSamples, recording, dataReady;
	float[] accBuf, filteredAccel;
	private boolean			hasGyro, fieldUpdated, examStarted, gotFirstSample, initialized,
							isFlat, isStable, magSynced, isMoving, accelerometerReady, fieldReady,
							targetReached, captured, accurate;
    private Posture		    posture,  endPosture;
    private AuscultationSite   facing;
    float		    heading, elevation, forwardTilt;

	private int     		currentIndex, bestIndex, leftIndex, itemIndex, itemLimit,
							bestFrame, batchIndex, currentRow, currentStep, pointCount;
	String  label;
	String  cpuMagRawFileName;
	private boolean			hasOrientation, hasResult, finished2, isJellyBean;
    private PolarPoint        angleRange;
    private int             rowCount, countS, countT;
    ArrayList<BatteryRecord>  candidatesW;
	private	ArrayList<TouchZone>[]			altPointsByPosture, pathsB;
    private ArrayList<Long> sampleTimes;
    private ArrayList<float[]> rawSamples;
	private ArrayList<Integer>		indexHistory;
    ArrayList<ArcSector>               candidateCanals;
    private int                 activeExportMode, secondaryMode;
    private DeviceModel deviceModel;
	MovingAverage[]    canalSets, filtersB;
	private float[]        baseline;
	private boolean 		isMagneticValid;
	private boolean[]					currentCounts;
	MotionTracker fitA, fitB;
	boolean dualSensor, hasReference;
	int sampleCount2;
	boolean cancelled;
	private boolean dirty;
	private int guideIndex;
	boolean guideStarted, guideActive;
	private boolean		    isTilted, hasSample, hasCachedX, hasCachedY, hasCachedW, isInverted, flipSide,
							isMirror2, active3, hasOffset, calibReady, angleSettled, isFirstRun, active5, activeFlag;
    private int             rotation2;
	String fileNameSuffix;
	private boolean						isPaused2;
    public int              selectedItem;
    private boolean isRotated2, changed, isRotated;
	private int alignCount;
	private List<float[]> magSamples;
    private Context         context;
    private SensorEventListener orientationListener;

    /**
     * Steps backward through pathsB. At the start of a posture's list it moves to the previous
     * posture (LATERAL_LEFT, SUPINE_30DEG, SUPINE, SEATED) and returns that list's last item. It
     * returns null only at item 0 of SEATED. Any other posture wraps to the end of its own list,
     * and the list it lands on must be non-empty.
     */
    TouchZone previousStep() {
		if (bestFrame == 0 && endPosture==Posture.SEATED) return null;
		if (bestFrame-1 >-1) { bestFrame--; return pathsB[endPosture.ordinal()].get(bestFrame);}
		// reculer en sens inversé?
		switch (endPosture) {
			case LATERAL_LEFT: 		endPosture=Posture.SUPINE_30DEG; break;
            case SUPINE_30DEG:	    endPosture=Posture.SUPINE; break;
			case SUPINE: 			endPosture=Posture.SEATED; break;
            default: break;
		}
		bestFrame = pathsB[endPosture.ordinal()].size()-1;
		return pathsB[endPosture.ordinal()].get(bestFrame);
	}

    /**
     * One-shot read: returns true once per set of isPaused2, clearing it.
     */
    boolean consumePendingFlag() {
		if (isPaused2) {
			isPaused2 = false;
			return true;
		}
		return false;
	}
	
	void setPostureListener(PostureCallback listener) {
		postureListener = listener;
	}

	boolean isMagneticValid() {
		return isMagneticValid;
	}

	/**
	 * itemLimit only grows, and stays one past the highest itemIndex reached.
	 */
	void advanceStep() { if (itemIndex>=itemLimit) itemLimit=itemIndex+1;}


	 /**
	  * Same order and null-skipping as selectStep, so a position in this list is a valid
	  * selectStep value.
	  */
	 List<String> describeSteps() {
        List<String> array = new ArrayList<String>();
        if (altPointsByPosture!= null)
        for (int i=0;i<altPointsByPosture.length;i++){
            if (altPointsByPosture[i]!= null)
            for (TouchZone zone : altPointsByPosture[i]) {
                array.add(zone.anchor.name() +"-"+ zone.kind.name()+" "+zone.name);
            }
        }
        return array;
    }

    /**
     * value is a flat index across the non-null lists in order. With sizes 3 and 2, value 4 picks
     * item 1 of the second list. A value past the total selects nothing. altPointsByPosture must
     * be non-null and value non-negative.
     */
    void selectStep(int value){
        int sum = 0;
        for (int i=0;i<altPointsByPosture.length;i++){
            if (altPointsByPosture[i]!= null) {
                if ((sum + altPointsByPosture[i].size()) > value) {
                    value -= sum;
                    TouchZone zone = altPointsByPosture[i].get(value);
                    setPose(zone.anchor, zone.kind, zone.polar);
                    break;
                }
                sum += altPointsByPosture[i].size();
            }
        }
    }

    void setPose(Posture posture, AuscultationSite side, PolarPoint orientation) {
        this.posture=posture;
        this.facing =side;
        angleRange = orientation;
    }


    /**
     * Sensors are stopped before anything is written. Only modes 7, 1, 5, 6 and 2 append
     * per-record lines; 8 and 3 write through their own savers, and other modes write nothing. The
     * millisecond suffix gives each export its own file.
     */
    int exportData(String patientFileName, String headerLine,String exportInfo,String customFileName) {
		setSensorsActive(false);
		ArrayList<BatteryRecord> data = null;
		String storedFileName = "";
		switch (activeExportMode) {
			case 7:
			case 1:
			// Mode 7 shares this branch and differs only in the flag passed here.
			case 5: savePatientCalibration(patientFileName,activeExportMode==7);
					patient.UpdateMissingCalibVarNames();
					setPatient(patient);
					storedFileName=exportInfo +patient.fileName+"_"+ Long.toString(System.currentTimeMillis())+".txt";
					data = activeRecords; break;
			case 6:
			case 2: saveStepRecords(activeExportMode ==2? calibSteps : candidatesZ, headerLine);
					storedFileName=exportInfo +examTable.NameSav+"_"+  Long.toString(System.currentTimeMillis())+".txt";
					data = activeRecords;
					break;
            case 8: saveCustomData(customFileName); break;
			case 3: saveMagRef(headerLine); break;
		}
		if (data!=null)
		{
			for(BatteryRecord item: data ) {
				DataFiles.writeText(storedFileName, item.serialize()+"\r\n", true);
			}
		}
		return activeExportMode;
	}
	
	void beginSession(AuscultationSite site, int start, int end){
        updateOrientation();
		angleRange = new PolarPoint(start, end);
        facing =site;
    }


	/**
	 * The mode-to-list mapping here must match exportData. An unknown mode leaves activeRecords
	 * null, keeps the previous activeExportMode and returns false.
	 */
	boolean startExport(int mode, int start) {
        activeRecords = null;
        switch (mode) {
			case 1:
				buildSteps(start,false);
                activeRecords =allSteps;
			break;
			case 8:
				buildCalibSteps();
                activeRecords =accRefCandidates;
				clearHistory();
				break;
            case 7:
                buildSteps(start,true);
                activeRecords =allSteps;
                break;
            case 2:
                buildCalibSteps2();
                activeRecords =calibSteps;
                break;
            case 5:
                buildSteps(start,false);
                // Mode 5 reuses the step build but collects into an emptied candidatesW.
                candidatesW.clear();
                activeRecords =candidatesW;
                break;
            case 6:
                buildSetupSteps();
                activeRecords =candidatesZ;
                break;
            case 3:
                buildScanRefSteps();
                activeRecords =lateralSteps;
                break;
		}
		if (activeRecords!=null) {
			activeExportMode = mode;
			for (BatteryRecord item : activeRecords) {
				item.clearSamples();
			}
			initAngleBuffer();
            // Starts before the first record; setMode(1) instead starts at 0.
            itemIndex = -1;
            itemLimit = 0;
            hasResult = true;
            return true;
		}
        return false;
	}
	
	boolean isOutputReady() {
		return hasResult;
	}
	
	 /**
	  * Returns false and keeps the current state when the MAC matches. macAddress must be
	  * non-null.
	  */
	 boolean updateSession(String deviceId,String macAddress,String description) {
		if (calibOffset!=null && macAddress.equals(calibOffset.macAddress)) return false;
		calibOffset=new MonitorState();
		calibOffset.appName = description;
        // Text after the first space becomes the description: "App v2" gives "v2". With no space,
        // or a leading space, description stays unset.
        if (description.indexOf(" ")>0) {
            calibOffset.description = description.substring(description.indexOf(" ") + 1);
        }
        calibOffset.macAddress=macAddress;
		return true;
	}

	void stopCapture() {
        activeExportMode =0;
        setSensorsActive(false);
    }


    boolean onAccelerometer(float[] vector) {
        this.accelVector=vector;
        accelerometerReady=true;
        return updateCalibration();
    }


    void setMode(int mode) {
        activeExportMode =mode;
        if (activeExportMode ==1) {
            loadStepNames();
            itemIndex = 0;
            hasResult = true;
        }
    }




    boolean onSensorSample(float[] values, boolean isFirst) {
        if (isFirst) {
            isMoving=false;
            fieldReady=false; }
        return onAccelerometer(values);
    }



    /**
     * Requires calibOffset to be set. The rescale writes into the caller's array, since rawCounts
     * is the same reference.
     */
    boolean onRawCounts(int[] values) {
        rawCounts = values;
        if (calibOffset.step==1){
            // rescale the raw counts of mode-1 sensors
            for (int i=0;i<rawCounts.length;i++) {
                // Example: 0 maps to (0+204.8)*0.6875-140.8 = 0, and 100 maps to 68.75, rounded to
                // 69.
                rawCounts[i] = Math.round(((float)rawCounts[i] +204.8f)*0.6875f-140.8f);
            }
        }
        // Steps other than 0, 1 and 2 ignore the counts and return false.
        switch (currentStep) {
            case 0: {
                fieldReady=true;
                return updateCalibration();
            }
            case 1: {
                updateLanes(rawCounts);
                updateRunningStats();
                return false;
            }
            case 2: {
                updateLanes(rawCounts);
                recordSample();
                return false;
            }
        }
        return false;
    }


    void clearOutputState() {
		hasResult=false; finished2 =false;
    }

	boolean isDataValid() {
        return isJellyBean;
    }

    void stepHistoryBack() {
        // Example: 0 steps back to 7.
        cachedWidth--;
        // wrap around the 8 history slots
        if (cachedWidth < 0) cachedWidth += 8;
    }

    boolean isTargetReached() {
        return targetReached;
    }

    /**
     * With isRotated2 false, samples feed orientation. With it true, they feed range calibration.
     */
    boolean onMagneticSample(float[] values) {
        if (!isRotated2) {
            if (dualSensor) {
                // the first three samples seed the two trackers
                switch (sampleCount2) {
                    case 0:
                        // Cloned, so later changes to the caller's array do not alter the stored
                        // copy.
                        magVector = values.clone();
                        fitA.setStart(values);
                        fitB.setStart(values);
                        break;
                    case 1:
                        fitA.setEnd(values);
                        break;
                    case 2:
                        fitB.setEnd(values);
                        hasReference = true;
                        break;
                }
                // Keeps counting past 2, but the switch ignores later values. resetOrientation
                // sets it back to 0.
                sampleCount2++;
                if (!hasReference) return false;
            } else {
                magVector = values.clone();
            }
            if (dataReady) logSample(values, 1);
            isMoving = true;
            return updateCalibration();
        }
        // range calibration in progress
        if (collectSamples) magSamples.add(values.clone());
        if (!isRotated) {
            // skip the first samples
            if (alignCount <= 20) {
                alignCount++;
                return false;
            }
            isRotated = true;
        }
        processCalibrationSample(values);
        return false;
    }

    GuideItem currentGuideItem() {
        if (guideActive && guideIndex < guideItems.size()) return guideItems.get(guideIndex);
        return null;
    }

    void resetOrientation() {
        targetReached = false;
        captured = false;
        posture = Posture.ANY;
        facing = AuscultationSite.NONE;
        angleRange = ORIGIN;
        heading = 0.0f;
        elevation = 0.0f;
        forwardTilt = 0.0f;
        accelerometerReady = false;
        fieldReady = false;
        isMoving = false;
        sampleCount2 = 0;
        hasReference = false;
        currentIndex = -1;
        batchIndex = -1;
        active5 = false;
        bestIndex = -1;
        leftIndex = -1;
        hasOrientation = false;
        activeFlag = false;
        isTilted = false;
        hasCachedX = false;
        isFirstRun = false;
        hasCachedW = false;
        flipSide = false;
        active3 = false;
        calibReady = false;
        // currentCounts must hold at least four entries.
        currentCounts[0] = false;
        currentCounts[1] = false;
        currentCounts[2] = false;
        currentCounts[3] = false;
    }

    int getMeasurementCount() {
		    return calibOffset.maxMode;
	}

    /**
     * gotFirstSample tracks whether listeners are registered, so repeated calls with the same
     * value never register twice. Enabling also clears both filter sets, and canalSets and
     * filtersB must be the same length.
     */
    void setSensorsActive(boolean enable) {
        if (enable!=gotFirstSample) {
            if (enable) {
				if (!initialized) initSensors();
				for (int i=0;i<canalSets.length;i++) {
					canalSets[i].clearFloat();
					filtersB[i].clearFloat();
				}
				// sampling period in microseconds
				sensorManager.registerListener(magListener, magnetometer, 100000);
                // cancelled holds only the accelerometer registration result.
                cancelled = sensorManager.registerListener(accelListener , accelSensor, 100000);
			} else {
				 sensorManager.unregisterListener(magListener);
				 sensorManager.unregisterListener(accelListener);
			}
			gotFirstSample=enable;
        }
	}


    float[] getCurrentAngles(){
        return calibOffset!=null?calibOffset.thresholds : new float[3];
    }

    int getStepIndex(){
        return calibOffset!=null ?calibOffset.startIndex : 0;
    }

    void startGuide() {
        guideIndex = 0;
        guideStarted = true;
        guideActive = true;
        loadGuideItems();
    }

    int[] getCounts(boolean raw) {
		// Without a session this returns a one-element array rather than null; getReadings does
		// the same.
		return calibOffset==null ?new int[1] : raw ?calibOffset.counts : calibOffset.offsets;
	}
	
	int getRecordCount() {
		return calibOffset==null ? 0 :  calibOffset.getMode();
	}
	
	String formatCurrentValue(int index) {
		return String.format("%.1f", calLeftBase[index]);
	}

    void requestAdvance() {
        captured = true;
    }

    float[] getReadings(boolean raw) {
        return calibOffset==null ? new float[1] : raw ? calibOffset.rawReadings : calibOffset.offsetReadings;
    }


    int getMode() {
        return calibOffset!=null?calibOffset.step:0;
    }

    String formatRange(int index) {
		return String.format("%.1f", maxRaw[index])
				+" | "+String.format("%.1f", calRightBase[index])
				+" | "+String.format("%.1f", calLeftBase[index]);
	}

    void stopGuide() {
        guideActive = false;
    }

    int getHistoryIndex() {
        return cachedWidth;
    }

    int getCalibrationOffset() {
        return calibOffset==null|| !calibOffset.isRangeValid()?0:calibOffset.endIndex;
    }

    /**
     * Each value is scaled by 10, cast to short and stored big-endian in two bytes. 12.34 gives
     * 123 (0x00, 0x7B), and -1.5 gives -15 (0xFF, 0xF1). Six bytes hold at most three values, and
     * values beyond ±3276.7 wrap in the cast.
     */
    byte[] packCurrentValues() {
        byte[] data = new byte[6];

        for (int i=0;i<calLeftBase.length;i++) {
            short v = (short) ((calLeftBase[i])*10);
            data[i*2] = (byte) (v >> 8);
            data[i*2+1] = (byte) (v & 0xFF);
        }
        return data;
    }

    int getSensorMode2() {
        return currentStep;
    }

    void setStep(int step) {
        countS = step;
        countT = step;
    }

    boolean loadCpuMag(String path) {
        // Read the stored 3-axis baseline; it is valid only if a full triplet was parsed.
        baseline = DataFiles.parseFloats(DataFiles.readFileText(path + context.getString(R.string.cpumag_file)));
        isMagneticValid = (baseline.length == 3);
        if (!isMagneticValid) baseline = new float[3]; // fall back to a zero baseline
        // listener must be set whenever accurate is true. A failed load reports accuracy 0.
        if (accurate) listener.onAccuracyChanged(isMagneticValid ? SensorManager.SENSOR_STATUS_ACCURACY_HIGH : 0);
        return isMagneticValid;
    }

    void setEndStep(int step) {
        countT = step;
    }

    int getPrimaryCode() {
        return calibOffset!=null ?calibOffset.range[0]: 0;
    }



    /**
     * Returns null for an empty pool or no match. It also returns null if any matching candidate
     * has no groups, even when others matched. A non-null result is never empty.
     */
    ArrayList<Surface2> filterMatching(ArrayList<Surface2> pool, float[] target) {
        if (pool != null && pool.size() > 0 ) {
            ArrayList<Surface2> set = new ArrayList<Surface2>();
            for (Surface2 c : pool) {
                if (c.testPoint(angleRange, posture, target)){
                    if (c.hasNoGroups()) return null;
                    set.add(c);
                }
            }
            if (set.size() > 0) return set;
        }
        return null;
    }

    void setCollecting(boolean active) {
        collectSamples = active;
    }

    void resetRanges(boolean reset) {
        maxRaw = new float[] { -10000.0f, -10000.0f,-10000.0f };
        calRightBase = new float[] { 10000.0f, 10000.0f,10000.0f, };
        calLeftBase = new float[3];
        // Restarts range calibration: isRotated2 routes magnetic samples to that path, and the
        // 21-sample skip runs again.
        if (reset) {
            changed = false;
            magSamples.clear();
            isRotated = false;
            isRotated2 = true;
            alignCount = 0;
        }
    }

    /**
     * An explicit facing wins and leaves angleRange alone. Otherwise elevation picks the side: 1.9
     * and up or -1.9 and below give POSTERIOR, and exactly 1.0 gives ANTERIOR.
     */
    AuscultationSite computeFacing(){
        if(facing!=AuscultationSite.NONE) return facing;
        angleRange =new PolarPoint(0,0);
        return elevation >=1.9f ? AuscultationSite.POSTERIOR :
                elevation > 1 ? AuscultationSite.RIGHT :
                        elevation > -1 ? AuscultationSite.ANTERIOR :
                                elevation > -1.9f ? AuscultationSite.LEFT:
                                        AuscultationSite.POSTERIOR;
    }

    boolean isCalibrated() { return calibOffset!=null && calibOffset.isRangeValid(); }

    Posture getPosture2() {
        return posture;
    }

    void setLogging(boolean enabled, String deviceId ) {
        if (enabled) {
            clearHistory();
            String timeStamp = DataFiles.currentTimeTag();
            label = deviceId + "cpuMag - " + timeStamp + ".txt";
            cpuMagRawFileName = deviceId + "cpuMagRaw - " + timeStamp + ".txt";
            // Logging turns on only with a non-empty deviceId. Both file names share one time tag.
            dataReady = enabled&&!deviceId.isEmpty();
        } else {
            dataReady = false;
        }
        recording = false;
    }

    String formatTilt(String suffix ){
        String delim = suffix;
        return String.format("%.1f" , elevation) + delim + String.format("%.1f" , forwardTilt) + delim + String.format("%.1f" , heading);
    }

    public interface PostureCallback {
        void onPostureChanged(Posture posture);
    }

    public interface AccuracyCallback {
	    public void onAccuracyChanged(int accuracy);
	}

    public interface CalibrationMarker {
    }

}
