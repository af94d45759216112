/*
 * Turns camera frames of a covered lens into heart cues on the BreathSoundPlayer, and plays timed
 * cues when no finger is measured. Each Camera2 YUV frame is reduced by planeSums to three plane
 * sums. processFrame uses those sums to start measuring when the luma sum is dark, to keep
 * measuring while the V sum stays high, and to pass a combined signal to detectBeat, whose falling
 * edges set up delayed cues. Capture opens after a sharp accelerometer swing in onAccelSample or
 * through checkRetry, and stopAndCooldown closes it once the idle window passes without a finger.
 * start and stop run the fallback cues, through sink.schedule in mode 0 or through pulseHandler
 * messages in modes 1 and 2.
 */
package com.mimelio.dxbat;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Detects heart beats from camera frames of a fingertip over the lens with the torch lit, and
 * drives cues through the BreathSoundPlayer. A sharp accelerometer movement, or checkRetry after a
 * cooldown, starts capture. Frames and handler messages run on the constructing thread's looper.
 */
public class PulseMonitor {
    private final static long beatTimeoutMs = 860;
    /**
     * Length of the grace windows held in suppressUntil and of the Camera2 retry delay written to
     * retryAt.
     */
    private final static long oneSecondMs = 1000;
    /**
     * startCapture sets cooldownUntil this far ahead; once it passes, any frame without a finger
     * closes the capture.
     */
    private final static long idleTimeoutMs = 5000;
    /**
     * Used both as the length of the accelerometer return window and for the holdUntil offset
     * after each edge.
     */
    private final static long settleMs = 300;
    /**
     * Subtracted from the predicted next beat time, so the cue is started this much before the
     * beat is expected.
     */
    private final static long refractoryMs = 320;
    /**
     * Both the last low span and the last high span of the filtered signal must exceed this for an
     * edge to count as a beat.
     */
    private final static long minPeakGapMs = 200;

    private Range<Integer> fpsRange;

    private String outputDir;

    private final static int baseline = 0;
    /**
     * Feedback share of the previous short average in detectBeat, applied as integer percent.
     */
    private final static int ratioPercent = 85;

    // weights of the chroma sums subtracted from the luma sum
    private final static float   vCoefficient = 2.792004f;
    private final static float uCoefficient = 1.350532f;

    /**
     * The phase passed on every sink call, so start, stop and beat handling all act on the same
     * cue stream.
     */
    private final static BreathPhase pulseType = BreathPhase.HEART;

    public interface PulseCallback {
        /**
         * Receives the new phase, 0 or 1, after each counted beat edge, and 0 from stopCapture.
         */
        void onState(int symbol);
    }
    private PulseCallback callback = null;
    public interface StateListener {
    }
    StateListener listener = null;

    private SurfaceTexture previewTexture = null;
    private Camera camera = null;
    private Camera.PreviewCallback previewCallback = null;
    private CameraDevice cameraDevice = null;
    private String cameraId = "";
    private float lastLevel = 0;

    private CameraManager cameraManager = null;
    private ImageReader imageReader = null;
    private ImageReader.OnImageAvailableListener imageListener = null;
    private Handler backgroundHandler = null;
    private CaptureRequest.Builder requestBuilder = null;
    private CameraCaptureSession captureSession = null;

    private DeviceModel deviceModel = DeviceModel.MOTO_E4;
    private SymbolTextBuilder indicator = null;

    /**
     * Chooses the branch in processFrame: true from finger detection until the finger-lost branch
     * or stopCapture clears it.
     */
    boolean measuring = false;
    private boolean running = false;
    /**
     * Set once a Camera2 session is configured or a legacy preview starts; while true,
     * accelerometer samples are ignored and openCamera2 and checkRetry do nothing.
     */
    private boolean captureOpen = false;
    private boolean inhibit = false;
    private boolean sensorRegistered = false;
    private boolean useCamera2 = false;
    /**
     * While set, a frame callback returns without acquiring an image, so a frame is never handled
     * inside another.
     */
    private boolean processing = false;
    private boolean logEnabled = false;

    private boolean pendingBeat = false;
    private boolean started = false;
    private boolean rising = false;
    /**
     * While measuring, frames before this time are treated as covered even when the V sum is low;
     * while not measuring, no new measurement starts before it.
     */
    private long suppressUntil = 0; // millisec. since epoch
    private long cooldownUntil = 0;
    private long lastDelay = 0;
    /**
     * checkRetry opens a new capture only after this time; it starts at 0, so the first call can
     * open at once.
     */
    private long retryAt = 0;   // millisec. since epoch
    /**
     * Time at which the one pending cue is played by the next frame that arrives after it.
     */
    private long pendingBeatAt = 0;
    /**
     * 60000 / beats per minute; the default 860 ms matches about 70 per minute.
     */
    private long beatIntervalMs = 860;
    /**
     * Only edges that leave phase at this value, falling edges, are counted as beats.
     */
    private int targetPhase = 0;
    /**
     * timestamps and the three value lists grow together, one entry per measured frame, so index c
     * of each describes the same frame.
     */
    private ArrayList<Long> timestamps = new ArrayList<>();
    private ArrayList<Integer> yValues = new ArrayList<>();
    private ArrayList<Integer> uValues = new ArrayList<>();
    private ArrayList<Integer> vValues = new ArrayList<>();
    private long minPeriodA = 300;
    private long minPeriodB = 300;
    private long holdUntil = 0;
    /**
     * 0 means no beat has been counted since the current measurement began.
     */
    long lastBeatTime = 0;
    /**
     * Time of the last falling edge; 0 until one is seen, which keeps the next low span at 0.
     */
    private long lastFallAt = 0;
    private long lastRiseAt = 0;
    /**
     * Length of the last low and high stretch of the filtered signal, measured from the opposite
     * edge.
     */
    private long lowSpanMs = 0;
    private long highSpanMs = 0;
    /**
     * Current direction of the filtered signal, 1 rising and 0 falling; resetState sets it to 1.
     */
    private int phase = 0;
    private int lastMean = 0;
    private int lastShortAverage = 0;
    /**
     * 0 uses sink.schedule for fallback cues, 1 a steady handler chain, 2 a randomized handler
     * chain; any other value lets a running chain end at its next message.
     */
    private int mode = 0;
    /**
     * Counts the beats played in mode 1; values 0 to 2 play and 3 resets it.
     */
    private int beatCounter = 0;
    /**
     * Mode 2 waits 50 ms × (pulseBase + 0..pulseRange-1); with 12 and 19 that is 600 to 1500 ms.
     */
    private int pulseRange = 19;
    private int pulseBase = 12;
    // camera adaptation parameters
    private int imageBufferCount = 2;
    /**
     * Index into the camera's AE target FPS ranges; initCamera2 clamps it to the last entry.
     */
    private int fpsRangeIndex = 5;
    /**
     * Smoothing stages of detectBeat: samples averages the raw signal and shortSamples the leaky
     * difference of those averages; longSamples is only cleared in resetState.
     */
    private MovingAverage samples        = new MovingAverage(10);
    private MovingAverage longSamples    = new MovingAverage(30);
    private MovingAverage shortSamples   = new MovingAverage(4);
    private Vibrator vibrator;
    private Handler pulseHandler;
    private Random random = new Random();
    private final int minCount = 1;
    private boolean settling = false;
    private boolean descending = false;
    /**
     * Accelerometer jump, in thousandths of the sensor unit, that arms the return test in
     * onAccelSample.
     */
    private final int maxDelta   = 2000;
    /**
     * Vibration length, and also the offset from the average that a returning accelerometer sample
     * must cross.
     */
    private final int   vibrateMs   = 300;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SensorEventListener sensorListener;
    private final long   idleMs      = 300;
    /**
     * Level the accelerometer must pass back over, and the deadline for doing so, after a jump.
     */
    private int targetLevel = 0;
    private long settleUntil = 0;
    // device specific parameters
    private final int brightnessLimit;
    private final int chromaLimit;
    /**
     * Rolling window of accelerometer levels that jumps are measured against.
     */
    private MovingAverage levelWindow = new MovingAverage(10);
    private BreathSoundPlayer sink;
    /**
     * Must be built on a thread that has a Looper, since both Handlers are bound to it; the device
     * switch runs before initCamera2 because that reads deviceModel and fpsRangeIndex.
     */
    public PulseMonitor(Context ctx, BreathSoundPlayer feedback
        , DeviceModel _deviceModel) {
        sink = feedback;
        indicator = new SymbolTextBuilder();
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // Motion is only checked while no capture is open; values[1] is the device's y
                // axis.
                if (!captureOpen) {
                    onAccelSample(sensorEvent.values[1]);
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Handler() binds to the constructing thread's looper, which must exist. What 0 reposts
        // itself per mode and what 1 plays a single cue. While not running, a message is dropped
        // without reposting; stop() also removes the pending one.
        pulseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (running) {
                    switch (msg.what) {
                        case 0:
                            switch (mode) {
                                case 1: // steady rate, every fourth beat silent
                                    if (beatCounter < 3) {
                                        sink.startCueAtVolume(pulseType);
                                        beatCounter++;
                                    } else {
                                        beatCounter = 0;
                                    }
                                    pulseHandler.sendEmptyMessageDelayed(0, beatIntervalMs);
                                    break;
                                case 2: // natural rhythm
                                    sink.startCueAtVolume(pulseType);
                                    pulseHandler.sendEmptyMessageDelayed(0, 50l * (pulseBase + random.nextInt(pulseRange)));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            sink.startCueAtVolume(pulseType);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        useCamera2 = true;
        deviceModel = _deviceModel;
        // Both final limits must be assigned on every branch; models not listed also step the FPS
        // range index down to 4.
        switch (deviceModel) {
            case UH_JELLY2:
                brightnessLimit = 45000;
                chromaLimit = 300000;
                break;
            case SM_J3_2018:
                brightnessLimit = 2000;
                chromaLimit = 600000;
                break;
            default:
                brightnessLimit = 5000;
                chromaLimit = 500000;
                fpsRangeIndex = 4;
                break;
        }
        if (useCamera2) {
            imageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader ir) {
                    if (!processing) {
                        processing = true;
                        int[] sums = {0, 0, 0};
                        Image image = null;
                        try {
                            // Takes only the newest queued frame, dropping older ones; exceptions
                            // are printed and leave image null, so the frame is skipped.
                            image = ir.acquireLatestImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != image) {
                            sums = planeSums(image);
                            // Closed before processing so the reader's buffer is freed; the reader
                            // holds at most imageBufferCount images.
                            image.close();
                            processFrame(sums);
                        }
                        processing = false;
                    }
                }
            };
            cameraManager = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
            if (null != cameraManager) {
                initCamera2();
            }
        } else {
            previewCallback = new Camera.PreviewCallback() {
                private Camera.Size previewSize = null;
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    if (!processing) {
                        processing = true;
                        if (null == previewSize) {
                            previewSize = camera.getParameters().getPreviewSize();
                        }

                        processing = false;
                    }
                }
            };
            previewTexture = new SurfaceTexture(10, false);
            openLegacyCamera();
        }
    }
    /**
     * With Camera2 the torch is set in the capture request, so the session is closed and reopened
     * with torch on; closeCamera2Session clears captureOpen first, which openCamera2 needs before
     * it will open.
     */
    private void applyTorch() {
        if (captureOpen) {
            if (useCamera2) {
                closeCamera2Session();
                openCamera2(true);
            }
            else {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
            }
        }
    }
    /** Sums the Y plane and the centred U and V planes of a YUV_420_888 image. **/
    private int[] planeSums(Image image) {
        int[] sums = {0, 0, 0};
        Image.Plane[] planes = image.getPlanes();
        // Images without three planes give all-zero sums.
        if (planes.length == 3) {
            int width = image.getWidth();
            int height = image.getHeight();
            int row = 0;
            int yRowStride = planes[0].getRowStride();
            int uvRowStride = planes[1].getRowStride();
            int uvPixelStride = planes[1].getPixelStride();
            ByteBuffer[] buffers = new ByteBuffer[planes.length];
            for (int p = 0; p < planes.length; p++) {
                buffers[p] = planes[p].getBuffer();
            }
            // In 4:2:0 the chroma planes have half the rows and half the columns of luma.
            int uvHeight = height / 2;
            // Rows are addressed by row stride to skip padding, and only the row's pixels are summed
            // (width luma, width / 2 chroma). The int sum holds up to about 8.4 million pixels
            // (2^31 / 255).
            for (int y = 0; y < height; y++) {
                int pos = y * yRowStride;
                int end = pos + width;
                for (; pos < end; pos++) {
                    sums[0] += buffers[0].get(pos) & 0xff;
                }
            }
            for (; row < uvHeight; row++) {
                int pos = row * uvRowStride;
                // The pixel stride steps over interleaved bytes: with stride 2 and width 176, 88
                // samples are read across 176 bytes; plane 2 is read with plane 1's strides.
                int end = pos + width / 2 * uvPixelStride;
                for (; pos < end; pos += uvPixelStride) {
                    // Subtracting 128 centres each chroma sample, so a neutral pixel adds 0 and
                    // the sums can go negative.
                    sums[1] += (buffers[1].get(pos) & 0xff) - 128;
                    sums[2] += (buffers[2].get(pos) & 0xff) - 128;
                }
            }
        }
        return sums;
    }
    /**
     * Picks the last entries of the supported preview sizes and FPS ranges; a preview texture must
     * be set before a preview can start.
     */
    private void openLegacyCamera() {
        camera = Camera.open();
        try {
            camera.setPreviewTexture(previewTexture);
        } catch (Throwable t) {
            Log.e("camera", "Exc. in setPreviewTexture()", t);
        }
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size fastest = sizes.get(sizes.size()-1);
        params.setPreviewSize(fastest.width, fastest.height);
        List<int[]> fpsSupported = params.getSupportedPreviewFpsRange();
        int[] fpsMax = fpsSupported.get(fpsSupported.size()-1);
        params.setPreviewFpsRange(fpsMax[0], fpsMax[1]);
        camera.setParameters(params);
    }
    /**
     * Uses the first camera id only and binds the reader's frames to a Handler on the calling
     * thread's looper; if anything throws, the exception is printed and imageReader stays null.
     */
    private void initCamera2() {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length > 0) {
                cameraId = cameraIds[0];   // the first camera only
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
                int[] AEmode = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                Size[] outputSizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
                Range<Integer>[] fpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                // For example, index 5 with four ranges selects the fourth, index 3.
                fpsRange = fpsRanges[Math.min(fpsRangeIndex, fpsRanges.length - 1)];
                // The last YUV output size is used, or the second-to-last on UH_JELLY2 when it has two.
                Size previewSize = outputSizes[outputSizes.length - 1];
                if (deviceModel == DeviceModel.UH_JELLY2 && outputSizes.length > 1) {
                    previewSize = outputSizes[outputSizes.length - 2];
                }
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, imageBufferCount);
                backgroundHandler = new Handler();
                imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns the torch off and stops the legacy preview only when one is running, but always
     * shrinks the indicator, clears measuring and reports state 0.
     */
    private void stopCapture() {
        if (captureOpen && null != camera) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            captureOpen = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        indicator.setMaxSymbols(3);
        measuring = false;
        if (null != callback) callback.onState(0);
    }
    /**
     * Stops the repeating request, aborts and closes the session, then the device, then turns the
     * torch off; captureOpen is cleared even with no session or after a failed step, so a later
     * open is not blocked.
     */
    private void closeCamera2Session() {
        if (null != captureSession) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
                captureSession.close();
                cameraDevice.close();
                captureSession = null;
                cameraDevice = null;
                cameraManager.setTorchMode(cameraId, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        captureOpen = false;
    }
    /**
     * The Camera2 path sets retryAt one second ahead so checkRetry cannot reopen at once; the
     * frame log is written after the capture ends.
     */
    private void stopAndCooldown() {
        if (useCamera2) {
            closeCamera2Session();
            retryAt = System.currentTimeMillis() + oneSecondMs;
        } else {
            stopCapture();
        }
        if (logEnabled) {
            savePulseData();
        }
    }
    /**
     * samples averages the raw level; when it reports, shortSamples gets its change since lastMean
     * plus 85% of the last short average, a leaky difference. The level is 1 while that short
     * average grows. On each change of level the span since the opposite edge is stored, and a
     * beat is reported when both the low and high spans exceed 200 ms. Example: a rise at 1000 ms
     * after a 400 ms low span, then a fall at 1300 ms, gives a 300 ms high span and a beat on the
     * fall.
     */
    private boolean detectBeat(int currentLevel, long now) {
        boolean beatDetected = false;
        if (samples.pushAndCheck(currentLevel)) {
            if (shortSamples.pushAndCheck(samples.getAverage() - lastMean
                    + (lastShortAverage * ratioPercent / 100))) {
                int level = (shortSamples.getAverage() > lastShortAverage) ? 1: 0;
                // lastMean and lastShortAverage advance only when shortSamples reports.
                lastMean = samples.getAverage();
                lastShortAverage = shortSamples.getAverage();
                if (level != phase) {
                    phase = level;
                    if (level == 0) {
                        // lastRiseAt is 0 before the first rise, so the span is 0 and no beat can
                        // be reported on the first edges.
                        highSpanMs = lastRiseAt > 0 ? now - lastRiseAt : 0;
                        lastFallAt = now;
                    } else {
                        lowSpanMs = lastFallAt > 0 ? now - lastFallAt : 0;
                        lastRiseAt = now;
                    }
                    if (lowSpanMs > minPeakGapMs && highSpanMs > minPeakGapMs) {
                        rising = true;
                        beatDetected = true;
                    } else {
                        rising = false;
                    }
                }
            }
        }
        return beatDetected;
    }
    /**
     * Prepares a new measurement: phase 1 makes the first falling output a change of level, and
     * the cleared edge times keep the first spans at 0.
     */
    private void resetState() {
        samples.clearInt();
        longSamples.clearInt();
        lastMean = 0;
        phase = 1;
        rising = false;
        lastFallAt = 0;
        lastRiseAt = 0;
        pendingBeat = false;
        indicator.resetSymbol();
    }
    /**
     * Runs once per frame. While measuring it plays any due pending cue, feeds Y − 2.79·V − 1.35·U
     * to detectBeat, and stops measuring when the V sum drops after the grace time. While not
     * measuring it starts a measurement on a dark frame, or closes the capture once the idle
     * window ends.
     */
    private void processFrame(int[] yuvSum) {
        long now = System.currentTimeMillis();
        if (measuring) {
            if ((yuvSum[2] >= chromaLimit) || (now <= suppressUntil)) {
                // At most one cue is pending; it plays on the first frame after its time, so frame
                // timing decides the exact delay.
                if (pendingBeat && now > pendingBeatAt) {
                    pendingBeat = false;
                    sink.startCueAtVolume(pulseType);
                }
                int signal = (int)( yuvSum[0] - yuvSum[2]*vCoefficient - yuvSum[1]*uCoefficient);
                if (detectBeat(signal, now)) {
                    if (phase == targetPhase && running) {
                        // The first beat of a measurement cancels the fallback cues instead of
                        // scheduling one.
                        if (lastBeatTime == 0) {
                            sink.cancelPhase(pulseType);
                        } else {
                            // Schedules a cue one beat interval after this beat, less the
                            // refractory time: beats at 1000 and 1800 ms give 1800 + 800 − 320 =
                            // 2280 ms.
                            pendingBeatAt = now - lastBeatTime + now - refractoryMs;
                            pendingBeat = true;

                        }
                        lastBeatTime = now;
                    }
                    holdUntil = now + settleMs;
                    if (null != callback) callback.onState(phase);
                }
                if (logEnabled) {
                    timestamps.add(now);
                    yValues.add(yuvSum[0]);
                    uValues.add(yuvSum[1]);
                    vValues.add(yuvSum[2]);
                }
                if (indicator.isBusy()) {
                    indicator.append(phase, now);
                }
            } else {    // finger lost
                // Finger lost: a one-second guard blocks a restart, the fallback schedule resumes
                // at the set rate if running, and the capture closes only when the idle window has
                // passed; otherwise frames keep arriving in the non-measuring branch.
                suppressUntil = now + oneSecondMs;
                indicator.setMaxSymbols(3);
                measuring = false;
                if (running) sink.schedule(pulseType, beatIntervalMs, beatIntervalMs);
                if (now > cooldownUntil) {
                    stopAndCooldown();
                }
            }
        }
        else {
            // A dark luma sum before the torch is on starts a measurement; the two-second guard
            // lets the torch-lit session start before the V sum is tested.
            if (now > suppressUntil && yuvSum[0] < brightnessLimit) {
                applyTorch();
                suppressUntil = now + oneSecondMs*2;
                holdUntil = now + settleMs;
                resetState();
                indicator.setMaxSymbols(32);
                if (logEnabled) {
                    timestamps.clear();
                    yValues.clear();
                    uValues.clear();
                    vValues.clear();
                }
                lastBeatTime = 0;
                measuring = true;
                started = true;
            } else {
                // This branch also runs during the guard time, so a capture that sees no finger is
                // closed once the idle window ends.
                if (now > cooldownUntil) {
                    stopAndCooldown();
                }
                else {
                    if (indicator.isBusy()) {
                        indicator.append(0, now);
                    }
                }
            }
        }
    }
    /**
     * Writes one CRLF-terminated time,Y,U,V line per logged frame, named after the first
     * timestamp; outputDir is joined with no separator, so it must end with one. Nothing is
     * written when no frames were logged.
     */
    private void savePulseData() {
        String con = "";
        if (timestamps.size() > 0) {
            for (int c = 0; c < timestamps.size(); c++) {
                con += Long.toString(timestamps.get(c)) + "," + Integer.toString(yValues.get(c)) + "," + Integer.toString(uValues.get(c)) + "," + Integer.toString(vValues.get(c)) + "\r\n";
            }
            DataFiles.overwriteText(outputDir + "pulseData - " + Long.toString(timestamps.get(0)) + ".txt", con);
        }
    }
    /**
     * No measurement can start in the first second, and the capture closes after five seconds
     * without a finger.
     */
    private void startCapture(boolean torch) {
        measuring = false;
        suppressUntil = System.currentTimeMillis() + oneSecondMs;
        cooldownUntil = System.currentTimeMillis() + idleTimeoutMs;
        lastDelay = 0;
        if (useCamera2) {
            openCamera2(torch);
        } else {
            startLegacyPreview();
        }
    }
    private void startLegacyPreview() {
        if (!captureOpen && null != camera) {
            try {
                camera.setPreviewCallback(previewCallback);
            } catch (Throwable t) {
                Log.e("camera", "Exc. in setPreviewCallback()", t);
                return;
            }
            captureOpen = true;
            camera.startPreview();
        }
    }
    /**
     * Opening is asynchronous: captureOpen only becomes true when the session is configured.
     * Autofocus is fixed, auto-exposure is switched off on the two listed models, and the chosen
     * FPS range and torch setting go into the repeating preview request.
     */
    private void openCamera2(final boolean torch) {
        if (!captureOpen && null != cameraManager) {
            try {
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice device) {
                        cameraDevice = device;
                        if (null == cameraDevice) {
                        }
                        else {
                            try {
                                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                requestBuilder.addTarget(imageReader.getSurface());

                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 1.0f);

                                if (deviceModel == DeviceModel.SM_J3_2018 || deviceModel == DeviceModel.UH_JELLY2) {
                                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                                }
                                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                                if (torch) {
                                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                } else {
                                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                }
                                cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession session) {
                                        // cameraDevice is nulled by closeCamera2Session or
                                        // release, so a session configured after that is not used.
                                        if (null == cameraDevice) {
                                            return;
                                        }
                                        captureSession = session;
                                        captureOpen = true;
                                        try {
                                            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                                        } catch (Exception e) {
                                            // A failed repeating request leaves captureOpen false,
                                            // so checkRetry or the accelerometer can open again.
                                            captureOpen = false;
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession session) {
                                    }
                                }, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Closed, or each retry would leave one more device open.
                                cameraDevice.close();
                            }
                        }
                    }
                    @Override
                    public void onDisconnected(CameraDevice device) {
                    }
                    @Override
                    public void onError(CameraDevice device, int error) {
                    }
                }, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * With openedInBg false only the sensor listener is removed; with true every camera object is
     * closed and nulled as well.
     */
    void release(boolean openedInBg) {
        if (openedInBg) {
            if (null != camera) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        }
        setSensorListening(false);
    }
    /**
     * Registers or unregisters only on a change; unregistering also clears the level window, so a
     * new registration refills it before jumps are tested.
     */
    void setSensorListening(boolean enabled) {
        if (enabled && !sensorRegistered) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorRegistered = true;
        }
        else if (!enabled && sensorRegistered) {
            sensorManager.unregisterListener(sensorListener);
            sensorRegistered = false;
            resetLevelWindow();
        }
    }
    void setOutputDir(String dir) {
        outputDir = dir;
        // An empty dir turns frame logging off; a null dir throws.
        logEnabled = !dir.isEmpty();
    }
    void setRate(int _mode, int _beatRate) {
        if (_mode == 2) {   // natural rhythm
            // The clamp to at least 75 keeps pulseBase at 16 or less and pulseRange positive for
            // nextInt. At 75 this gives base 16 and range 5, so 800 to 1000 ms; at 120 it gives
            // base 10 and range 11, so 500 to 1000 ms.
            _beatRate = _beatRate > 75 ? _beatRate : 75;
            pulseBase = (60 * 1000 / _beatRate / 50);
            pulseRange = 21 - pulseBase;
        }
        // 60000 / 70 gives 857 ms; rates outside 1 to 199 keep the previous interval, and in mode
        // 2 a rate below 75 has already been raised to 75, giving 800 ms. A running handler chain
        // uses the new values from its next message.
        if (_beatRate > 0 && _beatRate < 200) beatIntervalMs = (60 * 1000 / _beatRate);
        mode = _mode;
    }
    void showOn(TextView view) {
        indicator.setView(view);
    }
    void checkRetry() {
        // Retries without the torch, after vibrating, once the capture is closed and retryAt has
        // passed.
        if (!captureOpen && System.currentTimeMillis() > retryAt) {
            vibrator.vibrate(vibrateMs);
            startCapture(false);
        }
    }
    void start() {
        if (!running) {
            // A fallback chain starts only when no finger is being measured; during a measurement,
            // cues come from detected beats.
            if (!captureOpen || !measuring) {
                if (mode == 0) {
                    sink.schedule(pulseType,0,beatIntervalMs);
                } else {
                    pulseHandler.sendEmptyMessageDelayed(0, 40);
                }
            }
            running = true;
        }
    }
    void stop() {
        running = false;
        // Ends the cues of either chain, so a start() soon after runs one chain only.
        pulseHandler.removeMessages(0);
        sink.cancelPhase(pulseType);
    }
    /** Starts a capture when the device is moved sharply and then comes back. **/
    private void onAccelSample(float level) {
        // The reading is scaled by 1000 to an int; until the window is filled samples are only
        // collected. A jump of more than 2000 from the average arms a 300 ms window in which the
        // level must come back past the average offset by 300 toward the jump. Example: average
        // 9800 and sample 7500 set the target to 9500, and a sample above 9500 within 300 ms
        // starts a capture.
        int l = (int)(level * 1000);
        if (levelWindow.isFilled()) {
            if (settling) {
                if (System.currentTimeMillis() < settleUntil) {
                    if (descending ? l > targetLevel : l < targetLevel) {
                        settling = false;
                        vibrator.vibrate(vibrateMs);
                        resetLevelWindow();
                        startCapture(false);
                    }
                } else {
                    settling = false;
                }
            } else {
                if (Math.abs(l - levelWindow.getAverage()) > maxDelta) {
                    settleUntil = System.currentTimeMillis() + settleMs;
                    descending = (l < levelWindow.getAverage());
                    targetLevel = levelWindow.getAverage() + (descending ? - vibrateMs : vibrateMs);
                    settling = true;
                }
            }
            // Also runs after a trigger, so the cleared window starts again from the triggering
            // sample.
            levelWindow.pushInt(l);
        }
        else {
            levelWindow.pushAndCheck(l);
        }
    }
    private void resetLevelWindow() {
        // Also disarms any pending return test, so a stale target cannot fire after the window
        // refills.
        settling = false;
        levelWindow.clearInt();
    }
}
