/*
 * Paces breathing with timed audio cues and, in parallel, detects breath phases from accelerometer
 * tilt. A Handler loop cycles pause, inhale, hold and exhale using durations derived from a breath
 * rate, while sensor samples become a tilt angle that one of two detectors turns into phase
 * changes. Both paths write the shared phaseState, whose values 0 to 4 mean pause or none, inhale,
 * deep inhale, hold and exhale, and both hand it to dispatchPhase to drive the cue player while
 * pacing is on. Detected changes also reach an optional PhaseListener, a symbol indicator and an
 * optional sample log written when listening stops.
 */
package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class SequenceTimer {
	// breath cue player
	private BreathSoundPlayer sink;
	// log buffers
	private ArrayList<Long> eventTimes;
	/**
	 * Times and angles are kept index-aligned: recordSample appends to both lists and flushLog
	 * reads them pairwise.
	 */
	private ArrayList<Integer> eventValues;
	
	/**
	 * Gates the Handler loop: a message arriving while this is false is dropped without scheduling
	 * the next one, which ends the cycle.
	 */
	private boolean playing;
	// android elements
    private Context appContext;
    private SymbolTextBuilder indicator;
	private PhaseListener phaseListener;
    // phase timers
    private Handler phaseHandler;
    /**
     * Message codes double as phase values: they are stored straight into phaseState and read by
     * dispatchPhase, and the detector states INHALING, HOLDING and EXHALING reuse 1, 3 and 4.
     */
    private final int MSG_PAUSE = 0, MSG_INHALE = 1, MSG_DEEP_INHALE = 2, MSG_HOLD = 3, MSG_EXHALE = 4, MAX_BYTE = 0xFF;
    // sensor
    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener sensorListener;
    // state flags
    private boolean pacing, sensorRegistered, sensorInitialized, deepInhale, ready, logging;
    /**
     * useNewDetector selects detectSample over detectSlope and also the sensor rate; resetPending
     * asks for a reset on a sample taken while analysis is off.
     */
    private boolean useNewDetector = true, analysisEnabled, resetPending = true;
    /**
     * timingValid is set only by a successful setTiming and cleared by a rejected one or by
     * registering the sensor; pause and resume touch the timer only while it is true.
     */
    private boolean timingValid, startOnResume, invertY;
    // timer data
    private String logFileName = "";
    /**
     * Returned by getTimings until setTiming accepts a new rate.
     */
    private int breathRate = 12;
    private boolean pendingFlag = false;
    /**
     * pauseMs first holds the full cycle length and, after an accepted setTiming, only the part
     * left after inhale, hold and exhale.
     */
    private long pauseMs, inhaleMs, holdMs, exhaleMs;
    
    // detector parameters
    private float sensitivity = 0.8f;
    private float[] sampleBufferA = new float[3], sampleBufferB = new float[3];
    // previous detector parameters
    private final int INHALE_START_LEVEL = -40;
    private final int MAX_SLOPE = 25;
    private final int DEEP_INHALE_LEVEL = -85;
    private final int MIN_SLOPE = -10;
    private final int HOLD_SLOPE_LIMIT = 50;
    private final int SLOPE_MARGIN = 5;
    // New detector parameters 
    private final int RAW_LOW = -500;		
    private final int RAW_VERY_LOW = -2500; 
    private final int RAW_HIGH = 500;		
    private final int RAW_VERY_HIGH = 1500; 
    private final int VEL_LOW = -7000;		
    private final int VEL_MID = -5000;		
    private final int VEL_VERY_LOW = -8000;	
    // Parameters for detecting raw wrapping
    private final int WRAP_HIGH = (int)(10000 * Math.PI);
    private final int WRAP_LOW = (int)(-5000 * Math.PI);
	
    // phase timeout (ms)
    private final long MAX_BREATH_MS = 4000;
	// inhale guard window (ms)
	private final long INHALE_GUARD_MS = 500;
    private final long SPARE_WINDOW_MS= 500;
	/**
	 * Old detector: the short window averages the last 5 angles, the long window averages the last
	 * 10 short averages.
	 */
	private MovingAverage shortWindow = new MovingAverage(5), longWindow = new MovingAverage(10);
	private boolean breathStarted = false;
	/**
	 * Records whether the long slope dropped on the previous sample, so detectSlope can spot the
	 * upward turn that ends an inhale.
	 */
	private boolean slopeFalling = false;
    private int maxGapMs = 10000, gapFactor = 2;
	// detector phase states
	static private final int  INHALING = 1, HOLDING = 3, EXHALING = 4;
	/**
	 * slope and shortSlope hold half the change of the long and short averages across two samples;
	 * the prev/last pairs keep the two most recent averages for that difference.
	 */
	private int phaseState = 0, slope = 0, previousSlope = 0, lastLongAvg = 0, prevLongAvg = 0;
	private int shortSlope = 0, lastShortAvg = 0, prevShortAvg = 0;
	// detector timestamps and levels
	private int inhaleStartValue = 0, holdStartLevel = 0, exhaleEndLevel = 0;
	/**
	 * Wall-clock deadlines in milliseconds: phaseTimeoutAt forces a return to state 0,
	 * inhaleGuardUntil bounds the deep-inhale check, and cooldownUntil blocks new events.
	 */
	private long phaseTimeoutAt = 0, inhaleGuardUntil = 0,  cooldownUntil = 0;

    // Fields for new detector
    private MovingAverage rawSamples, velocityWindow, accelWindow, smoothWindow, trendWindow; // Moving average windows
    private int prevRaw = 0, prevVelocity = 0; // Previous averages for velocity and acceleration calculation
    /**
     * risingCount counts the run of falling-velocity samples before an inhale, then the samples
     * spent waiting for a deep inhale; peakLevel tracks the extreme velocity of the current phase.
     */
    private int risingCount = 0, spareCounter = 0, peakLevel = 0, spareState = 0;
    private int rawAtStart = 0, rawAtPeak = 0, midpoint = 0;
    private boolean spareFlag = false, awaitingDeepInhale = false;
    
 	/**
 	 * Must run on a thread with a Looper, because the no-argument Handler binds to the
 	 * constructing thread's Looper and every timer callback runs there.
 	 */
 	public SequenceTimer(Context context, BreathSoundPlayer player, DeviceModel model){
 		// data buffers
        eventTimes = new ArrayList<Long>(); 
        eventValues = new ArrayList<Integer>();
        // moving window average data
        rawSamples = new MovingAverage(30); 
        velocityWindow = new MovingAverage(50);
        accelWindow = new MovingAverage(15);
        smoothWindow = new MovingAverage(10);
        trendWindow = new MovingAverage(3);
        appContext = context;
        indicator = new SymbolTextBuilder();
        // maximum symbols
        indicator.setMaxSymbols(35);
        // screen update interval
        indicator.setDelay(300);
		sink = player;
        // this model reports the Y axis inverted
        invertY = (model == DeviceModel.UH_JELLY2);
        
        // Each message records its phase and queues the next with that phase's own duration, e.g.
        // INHALE queues HOLD after inhaleMs; DEEP_INHALE falls to default and queues nothing.
        phaseHandler = new Handler(){
            public void handleMessage(Message msg) {
            	if(playing){
	               phaseState = msg.what;
	               switch(msg.what){
	               case MSG_PAUSE:
	               		phaseHandler.sendEmptyMessageDelayed(MSG_INHALE, pauseMs);
	               		break;
	               case MSG_INHALE:
	            	   phaseHandler.sendEmptyMessageDelayed(MSG_HOLD, inhaleMs);	                  
	            	   break;
	               case MSG_HOLD:
	               		phaseHandler.sendEmptyMessageDelayed(MSG_EXHALE, holdMs);
	               		break;
	               case MSG_EXHALE:
	               		// restart cycle
	               		phaseHandler.sendEmptyMessageDelayed(MSG_PAUSE, exhaleMs);
	               		break;
	               default:
	            	   break;
	               }
	               // Without pacing the cycle still advances phaseState but sends nothing to the
	               // player.
	               if(pacing)
	            	   dispatchPhase();
            	}
            }
         };
	}

	public interface PhaseListener{
		void onPhase(int phaseState);
	}

	void setPhaseListener(PhaseListener listener){
		phaseListener = listener;
	}
	
    /**
     * Runs once, since a non-null sensorManager marks the work done; only the default
     * accelerometer is used.
     */
    private void initSensors(){
        if(sensorManager == null){
            // initialize sensor
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
            sensorListener = new SensorEventListener() {
                public void onSensorChanged(SensorEvent event) {
                	// theta is atan2 of a horizontal axis against Z scaled by 10000, so it lies
                	// within about plus or minus 31416; for the inverted model the negated Y axis
                	// replaces X.
                	int theta = 0;
                	if(invertY)
                		theta = (int)(Math.atan2(-event.values[1], event.values[2])* 10000);
                	else
                		theta = (int)(Math.atan2(event.values[0], event.values[2])* 10000);
                	onSensorValue(theta);
                }
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sensorInitialized = true;
        }
    }

    /**
     * deepInhale is set only by the deep-inhale state 2 and cleared at pause. An exhale after a deep
     * inhale therefore starts at the cue volume, and any other exhale at the low volume.
     */
    private void dispatchPhase() {
        // synchronize phase and sound
        switch(phaseState){
        // Labels match detector states as well as timer messages, since both use 0 to 4; pause
        // also clears deepInhale so the next exhale starts low.
        case MSG_PAUSE:
        	sink.beginFadeOut(BreathPhase.EXPIRATION);
        	deepInhale = false;
        	break;
        case MSG_INHALE:
        	sink.startCueAtLowVolume(BreathPhase.INSPIRATION);
        	break;
        case MSG_DEEP_INHALE:
        	deepInhale = true;
        	sink.beginFadeIn(BreathPhase.INSPIRATION);
        	break;
        case MSG_HOLD:
        	sink.beginFadeOut(BreathPhase.INSPIRATION);
        	break;
        case MSG_EXHALE:
        	if(deepInhale)
        		sink.startCueAtVolume(BreathPhase.EXPIRATION);
        	else
        		sink.startCueAtLowVolume(BreathPhase.EXPIRATION);
        	break;
		default:
			break;
        }
    }

    /**
     * Clears only the active detector's windows and returns to phase 0, telling the listener; with
     * breathStarted false the next samples repeat the warm-up before any detection.
     */
    private void resetState(){
    	resetPending = false;
    	if(useNewDetector){
	        rawSamples.clearInt();
	        velocityWindow.clearInt();
	        accelWindow.clearInt();
	        trendWindow.clearInt();
	        smoothWindow.clearInt();
	        prevRaw = 0;
	        prevVelocity = 0;
	        awaitingDeepInhale = false;
	        cooldownUntil = 0;
    	}else{
    		shortWindow.clearInt();
    		longWindow.clearInt();
    	}
        // notify listener of the reset phase
        phaseState = 0;
        if(phaseListener != null)
        	phaseListener.onPhase(0);
        breathStarted = false;
    }


    // Raw sensor data processor using old algorithm
    private boolean detectSlope(int theta){
    	// Returns true when phaseState changed on this sample, by a detected transition or by the
    	// 4000 ms timeout.
    	boolean state = false;
        // breathStarted is set on the 14th sample: the short window fills on the 5th, and from
        // then on each sample feeds the long window, which fills ten samples later.
        if(!breathStarted){
            // initialize the moving averages
            if(shortWindow.pushAndCheck(theta) && longWindow.pushAndCheck(shortWindow.getAverage())){
                // Seeding both previous averages with one value makes the first slope the
                // one-sample change halved; afterwards prevLongAvg lags two samples, so e.g.
                // averages 100 and then 120 two samples later give slope 10.
                lastLongAvg = longWindow.getAverage();
                prevLongAvg = lastLongAvg;
                lastShortAvg = shortWindow.getAverage();
                prevShortAvg = lastShortAvg;
                previousSlope = 0;
                breathStarted = true;
            }
        }else{
        	// raw sensor theta -> detector stage

            // short moving average holds last 5 samples
        	shortWindow.pushInt(theta);
            // long moving average of the short average
            longWindow.pushInt(shortWindow.getAverage());
            
            // calculate long term DSP output / 2 to normalize
            slope = (longWindow.getAverage() - prevLongAvg) / 2;
            // remember the longWindow average one sample earlier
            prevLongAvg = lastLongAvg;
            // remember current average
            lastLongAvg = longWindow.getAverage();
            
            // calculate the short term average DSP output
            shortSlope = (shortWindow.getAverage() - prevShortAvg) / 2;
            // remember the shortWindow average one sample earlier
            prevShortAvg = lastShortAvg;
            // remember current average
            lastShortAvg = shortWindow.getAverage();
            
            // After each accepted transition no new one is considered for 500 ms, though the
            // timeout check below still runs.
            long currentTime = System.currentTimeMillis();
            // gate onset of new event
            if(currentTime > cooldownUntil){
                switch(phaseState){
	                case INHALING:
	                	// slopeFalling is true when slope fell on the previous sample. Hold starts
	                	// at a turn upward in slope, provided the earlier slope was not below
	                	// MIN_SLOPE (-10).
	                	if(slopeFalling && (slope > previousSlope) && (previousSlope >= MIN_SLOPE))
                            state = true;
                        else
                            state = false;
                        if(state){
                            // transition to hold
                            phaseState = HOLDING;
                            holdStartLevel = longWindow.getAverage();
                        }else{
                            // steep fall shortly after onset: deep inhale
                            state = (slope <= DEEP_INHALE_LEVEL && currentTime < inhaleGuardUntil);
                            // A deep inhale needs slope at or below -85 before inhaleGuardUntil,
                            // i.e. within 500 ms of onset; once in state 2 only the hold turn is
                            // checked.
                            if(state)
                                phaseState = MSG_DEEP_INHALE;
                        }
                    	break;
	                case MSG_DEEP_INHALE:
	                	if(slopeFalling && (slope > previousSlope) && (previousSlope >= MIN_SLOPE))
                            state = true;
                        else
                            state = false;
                        if(state){
                            // transition to hold
                            phaseState = HOLDING;
                            holdStartLevel = longWindow.getAverage();
                        }
                    	break;
                	case HOLDING:
                        if(slope > HOLD_SLOPE_LIMIT)
                            state = true;
                        else
                            state = false;
                        if(state){
                            // transition to exhale
                            phaseState = EXHALING;
                            // The exhale end level lies halfway between the long averages at
                            // inhale onset and at hold, e.g. -2000 and -6000 give -4000.
                            exhaleEndLevel = (inhaleStartValue + holdStartLevel) / 2;
                        }
                		break;
                	case EXHALING:
                        // Exhale ends once the long average is back above that level and the slope
                        // has flattened below 5.
                        state = ((longWindow.getAverage() > exhaleEndLevel) && (slope < SLOPE_MARGIN));
                        if(state)
                            // exhale finished
                            phaseState = 0;
                		break;
                    case 0: // not in a breath
                        // within intake window
                        if(slope < INHALE_START_LEVEL && shortSlope < MAX_SLOPE){
                            phaseState = INHALING;
                            state = true;
                            inhaleStartValue = longWindow.getAverage();
                            inhaleGuardUntil = currentTime + INHALE_GUARD_MS;
                        }else
                        	state = false;
                        break;
                    default:
                        state = false;
                        break;
                }
                if(state)
                    // hold off the next event
                    cooldownUntil = currentTime + 500;
            }else
                state = false;
            // In a breath each event pushes the timeout 4000 ms ahead; with no event for that long
            // the detector falls back to 0 and reports it as a change. A transition to 0 skips
            // this block, so it is not reported twice.
            if(phaseState != 0){
            	if(state)
            		// update phase timeout
            		phaseTimeoutAt = currentTime + MAX_BREATH_MS;
            	else if(currentTime > phaseTimeoutAt){
            		state = true;
            		phaseState = 0;
            	}
            }
            // set falling flag for next sample
            slopeFalling = (slope < previousSlope);
            // remember slope
            previousSlope = slope;
        }
        return state;        
    }
    
    // Raw sensor data processor using new algorithm
    private boolean detectSample(int theta){
    	boolean state = false;
    	
    	// While analysis is off only a pending reset is done and every sample reports a change, so
    	// onSensorValue re-dispatches and re-notifies the current phase each time.
    	if(!analysisEnabled){
	        // start new sampling session
	        if(resetPending)
	        	resetState();
    		return true;
    	}
    	
        long currentTime = System.currentTimeMillis();

        // shift samples below -PI/2 up by PI
        if (theta < WRAP_LOW) {
            // E.g. -20000 becomes 11415; angles from -15707 upward are left unchanged.
            theta += WRAP_HIGH;
        }

        // Warm-up chains the windows, each starting only once the one before is full and its
        // previous average is nonzero; with nonzero averages detection begins on the 95th sample
        // (30 for angles, 50 velocity pushes, then 15 acceleration pushes).
        if (!breathStarted) {
            // initialize the moving averages
            if (rawSamples.pushAndCheck(theta)) {

                if (prevRaw != 0 && velocityWindow.pushAndCheck((rawSamples.getAverage() - prevRaw) * 100)) {

                    if (prevVelocity != 0 && accelWindow.pushAndCheck((velocityWindow.getAverage() - prevVelocity) * 100)) {
                        breathStarted = true;
                    }
                    prevVelocity = velocityWindow.getAverage();
                }
                prevRaw = rawSamples.getAverage();
            }
        } else {

            rawSamples.pushInt(theta);

            // Velocity uses prevRaw before it is updated, so it is 100 times the one-sample change
            // of the angle average; e.g. averages 5000 then 5003 give 300. Acceleration is built
            // the same way from velocity.
            velocityWindow.pushInt((rawSamples.getAverage() - prevRaw) * 100);
            prevRaw = rawSamples.getAverage();
            accelWindow.pushInt((velocityWindow.getAverage() - prevVelocity) * 100);
            prevVelocity = velocityWindow.getAverage();

            // after a quick inhale onset, wait a limited number of samples for a steep deceleration
            if(awaitingDeepInhale){
                // Quick-onset wait: this branch replaces the phase switch and ignores cooldown, so
                // no hold check runs until acceleration drops below -2000 or risingCount reaches
                // 25.
                ++risingCount;
                if(accelWindow.getAverage() < -2000){
                	// deep inhale
                	state = true;
                	phaseState = MSG_DEEP_INHALE;
                	awaitingDeepInhale = false;
                }
                else if(risingCount < 25)
                	state = false;
                else
                	awaitingDeepInhale = false;
            }else
            // gate onset of new event
           	if(currentTime > cooldownUntil){
                switch(phaseState){
                	case 0: // not in a breath
                		// count samples of falling velocity
                        if(velocityWindow.getAverage() < 0){
                        	// risingCount is -1 after a non-negative velocity and counts up from 0
                        	// on each negative one, so it equals the run of falling samples minus
                        	// one.
                        	if(risingCount < 0)
                        		risingCount = 0;
                        	else
                        		risingCount++;
                        }else
                        	risingCount = -1;
                        // Onset needs the acceleration average below -300 and the velocity average
                        // below -40.
                        if(accelWindow.getAverage() < -300 && velocityWindow.getAverage() < -40)
                            state = true;
                        else
                            state = false;
                        if (state) {
                            // transition to inhale
                            phaseState = INHALING;
                            // A run of fewer than 26 falling samples counts as a quick onset and
                            // arms the deep-inhale wait, which continues counting from this value;
                            // e.g. 10 here leaves 15 samples to see the deceleration.
                            awaitingDeepInhale = (risingCount < 25);
                            // peakLevel starts at the negative onset velocity and is lowered while
                            // velocity keeps falling.
                            peakLevel = velocityWindow.getAverage();
                            rawAtStart = prevRaw;
                            if(rawAtPeak != 0)
                            	midpoint = (rawAtPeak + rawAtStart) / 2;
                        }
                		break;
                	case INHALING:
                	case MSG_DEEP_INHALE:
                		// inhale -> hold transition
                        if(velocityWindow.getAverage() >= peakLevel){
                            // Hold starts once velocity has stopped falling and recovered past
                            // half its most negative value; e.g. a peak of -800 switches at -399
                            // or above.
                            if(velocityWindow.getAverage() > peakLevel / 2){
                                // transition to hold
                                phaseState = HOLDING;
                                rawAtPeak = prevRaw;
                                if(rawAtStart != 0)
                                	midpoint = (rawAtPeak + rawAtStart) / 2;
                                state = true;
                            }else
                                state = false;
                        }else{
                            peakLevel = velocityWindow.getAverage();
                            state = false;
                        }
                		break;
                	case HOLDING:
                        // Exhale starts on acceleration above 200 with velocity above 50;
                        // peakLevel then restarts at that positive velocity to search for the
                        // exhale peak.
                        if(accelWindow.getAverage() > 200 && velocityWindow.getAverage() > 50)
                            state = true;
                        else
                            state = false;
                        if(state){
                            // transition to exhale
                            phaseState = EXHALING;
                            peakLevel = velocityWindow.getAverage();
                        }
                		break;                	
                	case EXHALING:
                		// check for exhale -> pause
                		if(velocityWindow.getAverage() > peakLevel){
                            // new peak velocity
                            peakLevel = velocityWindow.getAverage();
                           	state = false;
                        }else if(velocityWindow.getAverage() < peakLevel / 2){
                            // return to inhale gate
                            phaseState = 0;
                            // Exhale ends when velocity drops below half its highest value, e.g.
                            // peak 600 ends below 300; the angle here becomes the start level of
                            // the next breath.
                            rawAtStart = prevRaw;
                            if(rawAtPeak != 0)
                            	midpoint = (rawAtPeak + rawAtStart) / 2;
                            state = true;
                           }else
                        	   state = false;
                		break;
                	default:
                		state = false;
                		break;
                }
            }
            // Entering hold sets no cooldown, so an exhale can be detected on the very next
            // sample.
            if(state && phaseState != HOLDING)
                // hold off the next event
                cooldownUntil = currentTime + 500;
           	
            // Same 4000 ms phase timeout as in detectSlope.
            if(phaseState != 0){
            	if(state)
            		// update phase timeout
            		phaseTimeoutAt = currentTime + MAX_BREATH_MS;
            	else if(currentTime > phaseTimeoutAt){
            		state = true;
            		phaseState = 0;
            	}
            }
        }
        return state;        
    }

    /**
     * Accepts timings only if they fit in one cycle of 60000 / bpm ms, leaving the rest as pause;
     * e.g. 12 bpm gives 5000 ms and 1700 + 500 + 2100 leaves 700. On rejection the earlier phase
     * durations stay while pauseMs holds the new full cycle.
     */
    private void setTiming(int bpm, int inhale, int hold, int exhale){
    	timingValid = false;
    	// breath cycle timing
    	if(bpm > 0){
	    	pauseMs = 60000 / bpm;
	    	if(pauseMs >= (inhale + hold + exhale)){
		    	inhaleMs = inhale;
		    	holdMs = hold;
		    	exhaleMs = exhale;
		    	// adjust pause duration
		    	pauseMs -= (inhaleMs + holdMs + exhaleMs);
	            // save new breath rate
		    	breathRate = bpm;
		    	timingValid = true;
	    	}
    	}
    }

    private void onSensorValue(int sensorValue){
        boolean changed;

        // changed is true when the detector reports a new phase, a forced timeout, or any sample
        // while analysis is off.
        if(useNewDetector)
            changed = detectSample(sensorValue);
        else
            changed = detectSlope(sensorValue);

        if(changed){
        	// update the audio cue
	       	if(pacing)
	       		dispatchPhase();
        	// notify phase change
			if(phaseListener != null)
				phaseListener.onPhase(phaseState);
        }
		// While the indicator is busy it receives 1 during inhale, deep inhale and hold and 0
		// otherwise, stamped with the current time.
		if(indicator.isBusy()){
	       	// animate if running
	    		indicator.append((phaseState == INHALING || phaseState == MSG_DEEP_INHALE || phaseState == HOLDING) ? 1 : 0, System.currentTimeMillis());
	    }
        // log event to file buffer
        if(logging)
        	recordSample(sensorValue);
    }

    /**
     * Writes each buffered sample as a 'time,angle' line ending in CRLF, replacing the whole file;
     * nothing is written when the buffer is empty.
     */
    private void flushLog(){
        if(eventTimes.size() > 0){
        	String s = "";
            for(int i = 0; i < eventTimes.size(); i++)
            	s +=  Long.toString(eventTimes.get(i)) + "," + Integer.toString(eventValues.get(i)) + "\r\n";
            DataFiles.overwriteText(logFileName, s);
        }
    }
    
    private void recordSample(int theta){
        eventTimes.add(System.currentTimeMillis());
        eventValues.add(theta);
    }
    
    // Halt pacing and release the sensor.
    void stop(){
    	// Queued timer messages stay queued, but the next one arrives with playing false and is
    	// dropped, so the loop ends there.
    	pacing = false;
        setListening(false);
        playing = false;
    }

    // requested breath timings
    int[] getTimings(int factor){
    	// Returns breath rate, inhale, hold and exhale with the durations divided by factor, e.g.
    	// factor 100 turns 1700 ms into 17; a factor of 0 or less gives all zeros.
    	int[] params = new int[4];
    	if(factor > 0){
    		params[0] = breathRate;
    		params[1] = (int)(inhaleMs / factor);
    		params[2] = (int)(holdMs / factor);
    		params[3] = (int)(exhaleMs / factor);
    	}
    	return params;
    }

    /**
     * Below 14 bpm fixed 1700/500/2100 ms are used; from 14 up one second comes off the cycle and
     * the rest is split 6:7 around a 500 ms hold. E.g. 20 bpm: 3000 - 1000 = 2000, inhale 923,
     * exhale 1076, leaving a 501 ms pause.
     */
    void setBreathRate(int bpm, boolean withPause){
        if(bpm > 0){
        	if(bpm < 14){
        		setTiming(bpm, 1700, 500, 2100);
        	}else{ 
        		int breathMs = 60000 / bpm - 1000, inhale, hold, exhale;
        		inhale =  breathMs * 6 / 13;
        		hold = 500;
        		exhale =  breathMs * 7 / 13;
                setTiming(bpm, inhale, hold, exhale);
        	}
        	// withPause false lets resume start pacing on its own.
        	startOnResume = !withPause;
        }
	}

    // Start pacing with an inhale after 500 ms.
    void start(){
    	sendPhase(MSG_INHALE, 500);
    }

    // Start a breath cycle for one phase of the cycle.
    void sendPhase(int phase, long delay){
    	// phaseState is preset to the phase before the one requested, e.g. sendPhase(MSG_HOLD, d)
    	// shows INHALING until the hold message arrives d ms later; unlisted codes leave it
    	// unchanged.
    	playing = true;
        // phaseState is set to the phase before the requested one.
        switch(phase){
		case MSG_PAUSE:
			phaseState = EXHALING;
			break;
         case MSG_INHALE:
             phaseState = 0;
         	break;
		case MSG_HOLD:
			phaseState = INHALING;
			break;
		case MSG_EXHALE:
			phaseState = HOLDING;
			break;
		default:
			break;
         }
         phaseHandler.sendEmptyMessageDelayed(phase, delay);
    }

    // Halt all breath timings.
    void cancelPhase(){
    	playing = false;
    	// The detector also sets phaseState, so the pending message is removed whatever it holds.
    	phaseHandler.removeCallbacksAndMessages(null);
    }

    void setListening(boolean detect){
        if(detect && !sensorRegistered){
            if(!sensorInitialized)
                initSensors();
            // The new detector requests a 10000 microsecond sampling period; the old one passes 1,
            // which the platform reads as SENSOR_DELAY_GAME.
            if(useNewDetector)
            	sensorManager.registerListener(
                    sensorListener, sensor, 10000);
            else
            	sensorManager.registerListener(
                    sensorListener, sensor, 1);
            // Clearing timingValid here means pause and resume leave the timer alone until
            // setBreathRate succeeds again.
            sensorRegistered = true;
            // invalidate timings
            timingValid = false;
        }else if(!detect && sensorRegistered){
            // Unregistering resets the detector and, when logging, writes the buffered samples and
            // empties the buffers for the next session.
            sensorManager.unregisterListener(sensorListener);
            sensorRegistered = false;
            // start new sampling session
            resetState();
	    	if(logging){
		        // write and release log buffers
		        flushLog();
		        eventTimes.clear();
		        eventValues.clear();
	    	}
        }
    }

    /**
     * Enabling only raises resetPending; detectSample acts on it on a sample taken while analysis
     * is off, and any resetState call clears it.
     */
    void setAnalysis(boolean enabled){
        analysisEnabled = enabled;
        if(enabled)
        	resetPending = true;
    }

    void setLogFile(boolean enabled, String filename){
        logFileName = filename;
        // Logging needs a non-empty name; with enabled true a null name throws here.
        logging = (enabled && !filename.isEmpty());
    }
	
    // Resume pacing.
    void resume(){
    	pacing = true;
    	// Pacing starts by itself only when the last setBreathRate was accepted, had withPause
    	// false, and no sensor registration came after it.
    	if(timingValid && startOnResume)
       		start();
    }

    // Pause pacing.
    void pause(){
    	pacing = false;
    	// With invalid timings the timer is left running, though no cues reach the player while
    	// pacing is false.
    	if(timingValid)
   			cancelPhase();
    }
}
