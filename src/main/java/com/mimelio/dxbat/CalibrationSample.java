package com.mimelio.dxbat;

/**
 * One entry of a timed calibration protocol: a name, a delay before the entry and its duration,
 * both in milliseconds, and a type that tells what is examined (1 heart, 2 lungs, 3 abdomen, 0 a
 * move or wrap-up, 4 the start).
 */
class CalibrationSample {
    String name;
    int delayMs;
    int durationMs;
    int type;

    CalibrationSample(String name, int delayMs, int durationMs, int type) {
        this.name = name;
        this.delayMs = delayMs;
        this.durationMs = durationMs;
        this.type = type;
    }
}
