/*
 * Plays per-phase audio cues through one SoundPool and a chime through a second pool with alarm
 * usage. Callers first pass each cue to loadCue, which caches the sound id and duration by file
 * name, and then to addCue, which files it under its phase. schedule then fires a phase's cues on
 * a repeating period, and beginFadeIn and beginFadeOut ramp their volumes. One Handler tick chain
 * drives both the fades and the timers, and it is reposted every tickMs while any of the three
 * pending flags is set. When activeCount drops to zero, a looping silent sound is restarted in the
 * cue pool, and starting any phase stops it.
 */
package com.mimelio.dxbat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class BreathSoundPlayer {
    private Context context;
    /**
     * Holds the phase cues, the silent loop, the short chime and the beat, so all of them share
     * its limit of maxStreams streams.
     */
    private SoundPool cuePool;
    /**
     * Built with alarm usage in createChimePool, so playChime is routed as alarm audio while
     * everything in cuePool uses media usage.
     */
    private SoundPool chimePool;
    private int chimeSoundId;

    /**
     * Cache of loaded files keyed by file name, which lets loadCue reuse a sound id and duration
     * instead of loading the file again; reset() empties it.
     */
    private ArrayList<LoadedSound> loadedSounds;
    /**
     * Each per-phase array here is indexed by BreathPhase ordinal and sized by phaseCount in the
     * constructor.
     */
    private ArrayList<MediaCue>[] cuesByPhase;
    private int[] maxDurationMs;
    /**
     * A period of 0 means the phase has no timer, and the tick's timer loop skips it; cancelPhase
     * stops repeats this way.
     */
    private long[] periodMs;
    /**
     * Wall-clock due times in System.currentTimeMillis units.
     */
    private long[] nextFireAt;
    /**
     * 0 means no fade is in progress; a running fade counts up from 1 past fadeSteps, one step per
     * tick.
     */
    private int[] fadeInStep;
    private int[] fadeOutStep;
    /**
     * Records which level the last start used, so that a fade-out ramps down from that level.
     */
    private boolean[] startedAtLowVolume;

    private SoundPool.OnLoadCompleteListener loadListener;
    private Handler tickHandler;
    private final long tickMs = 40L;
    private final int maxStreams = 9;
    private final int fadeSteps = 6;
    private final int loopDelay = 60;
    private final float minVolume = 0.05f;
    /**
     * Stream id of the looping silent sound, or 0 when none is playing.
     */
    private int silentStreamId;
    /**
     * Becomes true when any load in the cue pool completes with status 0, and becomes false again
     * only in reset().
     */
    boolean loaded = false;
    /**
     * The three pending flags also show whether a tick is queued: a new tick is posted only when
     * all are false, and each tick reposts only if one of them is true again.
     */
    private boolean timersPending = false;
    private boolean fadeInPending = false;
    private boolean fadeOutPending = false;
    /**
     * Number of phase starts not yet matched by a stop; when it reaches zero the silent loop
     * restarts.
     */
    private int activeCount = 0;
    private int noneSoundId = 0;
    private int shortChimeId = 0;
    private int thudSoundId = 0;
    private int beatSoundId = 0;
    private int unusedCount = 0;

    BreathSoundPlayer(Context context) {
        this.context = context;
        loadedSounds = new ArrayList<>();
        cuesByPhase = new ArrayList[BreathPhase.phaseCount()];
        for (int i = 0; i < cuesByPhase.length; i++) {
            cuesByPhase[i] = new ArrayList<>();
        }
        maxDurationMs = new int[BreathPhase.phaseCount()];
        periodMs = new long[BreathPhase.phaseCount()];
        nextFireAt = new long[BreathPhase.phaseCount()];
        fadeInStep = new int[BreathPhase.phaseCount()];
        fadeOutStep = new int[BreathPhase.phaseCount()];
        startedAtLowVolume = new boolean[BreathPhase.phaseCount()];

        loadListener = new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) {
                    loaded = true;
                }
            }
        };

        // Handler() with no Looper argument binds to the constructing thread's Looper, so that
        // thread must have one, and every tick runs on it.
        tickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A what of 1 only decrements activeCount and restarts the silent loop at zero;
                // any other what is a tick.
                if (msg.what == 1) {
                    if (activeCount > 0) {
                        activeCount--;
                        if (activeCount <= 0) {
                            restartSilentLoop();
                        }
                    }
                } else {
                    // One timestamp serves the whole tick and is taken before the fades run.
                    long now = System.currentTimeMillis();
                    if (fadeOutPending) {
                        // Cleared first and set again by any phase still fading, so the chain ends
                        // once every fade is done.
                        fadeOutPending = false;
                        // Starts at 1, so fades never touch NONE.
                        for (int ph = 1; ph < cuesByPhase.length; ph++) {
                            if (fadeOutStep[ph] > 0) {
                                for (MediaCue cue : cuesByPhase[ph]) {
                                    float loud = startedAtLowVolume[ph] ? cue.getLowVolume() : cue.getVolume();
                                    // Linear ramp from the start level toward minVolume: with loud
                                    // 0.65, step 3 gives 0.65 - 3 * 0.6 / 6 = 0.35, and step 6
                                    // reaches 0.05.
                                    float vol = loud - (fadeOutStep[ph] * (loud - minVolume) / fadeSteps);
                                    // Only ever lowers a stream, so a cue whose level is at or
                                    // below minVolume keeps its volume.
                                    if (vol < loud) {
                                        cuePool.setVolume(cue.streamId, vol, vol);
                                    }
                                }
                                // Once the step has passed fadeSteps, the phase is stopped on that
                                // tick, which also zeroes both of its fade steps.
                                if (fadeOutStep[ph] <= fadeSteps) {
                                    fadeOutStep[ph]++;
                                    fadeOutPending = true;
                                } else {
                                    stopPhase(BreathPhase.phaseAt(ph));
                                }
                            }
                        }
                    }
                    if (fadeInPending) {
                        fadeInPending = false;
                        for (int ph = 1; ph < cuesByPhase.length; ph++) {
                            if (fadeInStep[ph] > 0) {
                                for (MediaCue cue : cuesByPhase[ph]) {
                                    // Rises from the low volume by a sixth of the current volume
                                    // per step: with low 0.2 and current 0.6, step 3 gives 0.2 + 3
                                    // * 0.6 / 6 = 0.5 and step 6 gives 0.8.
                                    float vol = cue.getLowVolume() + (fadeInStep[ph] * cue.getCurrentVolume() / fadeSteps);
                                    cuePool.setVolume(cue.streamId, vol, vol);
                                }
                                // A finished fade-in stays at fadeSteps + 1 and is not cleared
                                // here, so beginFadeIn ignores the phase until stopPhase,
                                // beginFadeOut or a full clearCues resets it.
                                if (fadeInStep[ph] <= fadeSteps) {
                                    fadeInStep[ph]++;
                                    fadeInPending = true;
                                }
                            }
                        }
                    }
                    if (timersPending) {
                        timersPending = false;
                        // Starts at 0, so a NONE timer also fires; any phase with a period keeps
                        // the chain alive even if it is not yet due.
                        for (int ph = 0; ph < periodMs.length; ph++) {
                            if (periodMs[ph] > 0) {
                                fireIfDue(BreathPhase.phaseAt(ph), now);
                                timersPending = true;
                            }
                        }
                    }
                    // Reposts only while work remains; otherwise the chain stops until schedule or
                    // a fade call starts it again.
                    if (timersPending || fadeOutPending || fadeInPending) {
                        tickHandler.sendEmptyMessageDelayed(0, tickMs);
                    }
                }
            }
        };

        // Both pools are built here, so construction already begins loading the built-in sounds.
        createChimePool();
        createCuePool();
    }

    /**
     * Cache entry pairing a file name with its cue-pool sound id and padded duration.
     */
    class LoadedSound {
        String name;
        int soundId;
        int durationMs;
        int streamId = -1;

        LoadedSound(String name, int id, int durationMs) {
            this.name = name;
            this.soundId = id;
            this.durationMs = durationMs;
        }
    }

    /**
     * Matches by file name, so two cues with the same name share one loaded sound even if their
     * paths differ; returns -1 when the name is absent.
     */
    private int indexOfSound(MediaCue cue) {
        for (LoadedSound s : loadedSounds) {
            if (cue.getFileName().equals(s.name)) {
                return loadedSounds.indexOf(s);
            }
        }
        return -1;
    }

    private int readDurationMs(MediaCue cue) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(context, cue.getUri());
            // Metadata duration plus 1000 ms, so a 2500 ms file yields 3500; a missing duration
            // makes parseInt throw, and the retriever is still released in finally.
            return Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) + 1000;
        } finally {
            try {
                r.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void createChimePool() {
        if (chimePool != null) {
            chimePool.release();
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        chimePool = new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(3).build();
        // The load is asynchronous and this pool has no completion listener, so the loaded flag
        // says nothing about the chime.
        chimeSoundId = chimePool.load(context, R.raw.pling, 1);
    }

    private void createCuePool() {
        if (cuePool != null) {
            cuePool.release();
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        cuePool = new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(maxStreams).build();
        // The listener is set before the loads below so that their completions reach the loaded
        // flag.
        cuePool.setOnLoadCompleteListener(loadListener);
        noneSoundId = cuePool.load(context, R.raw.none, 1);
        thudSoundId = cuePool.load(context, R.raw.thud80hz100ms, 1);
        shortChimeId = cuePool.load(context, R.raw.pling_sh, 1);
        beatSoundId = cuePool.load(context, R.raw.test_beat, 1);
        // Streams end with a released pool, so the old silent stream id no longer applies.
        silentStreamId = 0;
    }

    private void fireIfDue(BreathPhase phase, long now) {
        if (now >= nextFireAt[phase.ordinal()]) {
            // The next due time is one period after the current due time, minus the lateness: due
            // 1000, period 3000 and now 1040 give 1000 + 3000 - 40 = 3960.
            nextFireAt[phase.ordinal()] += periodMs[phase.ordinal()] - (now - nextFireAt[phase.ordinal()]);
            startCueAtVolume(phase);
        }
    }

    /**
     * Cues match on soundId, set by loadCue. A louder new cue evicts the existing
     * one. A quieter or equal one is rejected. With no match the cue is accepted.
     */
    private boolean replaceIfStronger(MediaCue cue) {
        for (MediaCue existing : cuesByPhase[cue.getPhaseType().ordinal()]) {
            if (existing.soundId == cue.soundId) {
                if (existing.getVolume() < cue.getVolume()) {
                    cuesByPhase[cue.getPhaseType().ordinal()].remove(existing);
                    // Returning right after remove ends the loop, so the modified list is not
                    // iterated any further.
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Any running silent loop stream is stopped first. Each cue's stream id from play is kept in
     * streamId for later setVolume and stop calls.
     */
    private void startCue(int phaseIdx, boolean useLowVolume) {
        if (silentStreamId != 0) {
            cuePool.stop(silentStreamId);
            silentStreamId = 0;
        }
        // The flag that picks the start level is stored below as the baseline for a later
        // fade-out.
        if (useLowVolume) {
            for (MediaCue cue : cuesByPhase[phaseIdx]) {
                cue.streamId = cuePool.play(cue.soundId, cue.getLowVolume(), cue.getLowVolume(), 1, 0, 1.0f);
            }
        } else {
            for (MediaCue cue : cuesByPhase[phaseIdx]) {
                cue.streamId = cuePool.play(cue.soundId, cue.getVolume(), cue.getVolume(), 1, 0, 1.0f);
            }
        }
        startedAtLowVolume[phaseIdx] = useLowVolume;
        // Counts once per phase start, not once per cue, matching the single decrement in
        // stopPhase; starting a phase twice without a stop adds two.
        activeCount++;
    }

    private void stopPhase(BreathPhase phase) {
        for (MediaCue cue : cuesByPhase[phase.ordinal()]) {
            // Stops the stream ids saved by the most recent start of each cue.
            cuePool.stop(cue.streamId);
        }
        activeCount--;
        if (activeCount <= 0) {
            restartSilentLoop();
        }
        fadeInStep[phase.ordinal()] = 0;
        fadeOutStep[phase.ordinal()] = 0;
    }

    void beginFadeIn(BreathPhase phase) {
        // Ignored while a fade-in is running or held at its end; any fade-out in progress for the
        // phase is cancelled.
        if (fadeInStep[phase.ordinal()] == 0) {
            fadeInStep[phase.ordinal()] = 1;
            fadeOutStep[phase.ordinal()] = 0;
            // A tick is queued only when no chain is running, because any set flag means one is
            // already posted.
            if (!timersPending && !fadeOutPending && !fadeInPending) {
                tickHandler.sendEmptyMessageDelayed(0, tickMs);
            }
            // Set after the check above, so that the check sees the state from before this call.
            fadeInPending = true;
        }
    }

    void beginFadeOut(BreathPhase phase) {
        // Cancels any fade-in for the phase; the fade-out ends by stopping the phase.
        if (fadeOutStep[phase.ordinal()] == 0) {
            fadeOutStep[phase.ordinal()] = 1;
            fadeInStep[phase.ordinal()] = 0;
            if (!timersPending && !fadeInPending && !fadeOutPending) {
                tickHandler.sendEmptyMessageDelayed(0, tickMs);
            }
            fadeOutPending = true;
        }
    }

    void playChime(float volume) {
        chimePool.play(chimeSoundId, volume, volume, 1, 0, 1.0f);
    }

    void playShortChime(float volume) {
        // Played on the cue pool, so it takes one of its streams but neither stops the silent loop
        // nor counts as active.
        cuePool.play(shortChimeId, volume, volume, 1, 0, 1.0f);
    }

    void playBeat(float volume) {
        cuePool.play(beatSoundId, volume, volume, 1, 0, 1.0f);
    }

    void release() {
        // Queued ticks would keep reposting and touch the released pools.
        tickHandler.removeMessages(0);
        if (cuePool != null) {
            cuePool.release();
        }
        if (chimePool != null) {
            chimePool.release();
        }
    }

    /**
     * Only the first fire can be immediate: a delayMs of 0 or less fires at once and moves
     * nextFireAt one period ahead.
     */
    void schedule(BreathPhase phase, long delayMs, long intervalMs) {
        periodMs[phase.ordinal()] = intervalMs;
        nextFireAt[phase.ordinal()] = System.currentTimeMillis() + delayMs;
        if (delayMs <= 0) {
            fireIfDue(phase, System.currentTimeMillis());
        }
        if (!fadeOutPending && !fadeInPending && !timersPending) {
            tickHandler.sendEmptyMessageDelayed(0, tickMs);
        }
        timersPending = true;
    }

    void cancelPhase(BreathPhase phase) {
        // Stops future fires but not streams already playing; the next tick drops the phase from
        // its timer loop.
        periodMs[phase.ordinal()] = 0;
    }

    void reset() {
        // Emptying the cache makes the next loadCue load each file into the pool again; cue lists
        // and timers are kept.
        loadedSounds.clear();
        activeCount = 0;
        loaded = false;
    }

    /**
     * maxDurationMs keeps the largest durationMs of any accepted cue for the phase.
     */
    void addCue(MediaCue cue) {
        if (replaceIfStronger(cue)) {
            cuesByPhase[cue.getPhaseType().ordinal()].add(cue);
            if (cue.durationMs > maxDurationMs[cue.getPhaseType().ordinal()]) {
                maxDurationMs[cue.getPhaseType().ordinal()] = cue.durationMs;
            }
        }
    }

    /**
     * A file seen before reuses its cached id and duration; otherwise it is loaded by path and its
     * duration is read right away.
     */
    void loadCue(MediaCue cue) {
        int idx = indexOfSound(cue);
        if (idx > -1) {
            cue.soundId = loadedSounds.get(idx).soundId;
            cue.durationMs = loadedSounds.get(idx).durationMs;
        } else {
            cue.soundId = cuePool.load(cue.getPath(), 1);
            cue.durationMs = readDurationMs(cue);
            loadedSounds.add(new LoadedSound(cue.getFileName(), cue.soundId, cue.durationMs));
        }
    }

    void startCueAtVolume(BreathPhase phase) {
        startCue(phase.ordinal(), false);
    }

    void startCueAtLowVolume(BreathPhase phase) {
        startCue(phase.ordinal(), true);
    }

    void clearCues(boolean resumePool, boolean fullReset) {
        if (fullReset) {
            if (cuePool != null) {
                // autoPause pauses every active stream in the pool, including the silent loop.
                cuePool.autoPause();
            }
            activeCount = 0;
            // Index 0, NONE, keeps its cues and its timer.
            for (int i = 1; i < cuesByPhase.length; i++) {
                cuesByPhase[i].clear();
                maxDurationMs[i] = 0;
                periodMs[i] = 0;
                fadeOutStep[i] = 0;
                fadeInStep[i] = 0;
            }
            fadeOutPending = false;
            fadeInPending = false;
            timersPending = false;
            // The queued tick goes too, so the next schedule or fade starts the only chain.
            tickHandler.removeMessages(0);
            // Without resumePool, no new silent loop is started.
            if (resumePool) {
                restartSilentLoop();
            }
        } else {
            // A partial clear drops only the cues; timers, fades and activeCount stay, so a
            // scheduled phase keeps firing with whatever cues are added next.
            for (int i = 1; i < cuesByPhase.length; i++) {
                cuesByPhase[i].clear();
                maxDurationMs[i] = 0;
            }
        }
    }

    void restartSilentLoop() {
        // 60 is SoundPool's repeat count, so the silent sound plays 61 times in all.
        playLoop(60);
    }

    // Replaces the current stream with the silent "none" sound, repeated loopCount times.
    void playLoop(int loopCount) {
        if (silentStreamId != 0) {
            cuePool.stop(silentStreamId);
        }
        silentStreamId = cuePool.play(noneSoundId, 0.5f, 0.5f, 1, loopCount, 1.0f);
        // Any phase still playing is no longer counted after this.
        activeCount = 0;
    }
}
