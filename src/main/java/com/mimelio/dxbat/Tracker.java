/*
 * Holds one tracker's angle, hit counts, per-index scores and distances; ArcSector reads angle,
 * scores[2] and distances[2]. Changing a score clears the ready or locked flag.
 */
package com.mimelio.dxbat;

class Tracker {
    // Minimum hit counts per index for scores 5 down to 1
    private static final int[][] thresholds = new int[][] {
            {500, 150,  40,  10,  5}
           ,{500, 150,  30,  10,  5}
           ,{ 50,  30,  10,   5,  1}
           ,{ 50,  30,  10,   5,  2}
    };

    float bearing = 0;
    float midAngle = 0;
    float angle = 0;    // tracker angle in radians

    boolean ready = false;
    boolean locked = false;

    int[] hitCounts = new int[4];

    // Scores 0..5 per index; -5 marks a penalty
    int[] scores = new int[4];
    int[] prevScores = new int[4];

    float[] distances = new float[]{0, 0, 0, 0};
    int firstPeak = -1;
    int secondPeak = -1;
    int thirdPeak = -1;
    int fourthPeak = -1;
    int sampleCount = 0;
    int sampleTotal = 0;
    int slot = 0;
    int strength = 0;

    Tracker(int slot) {
        this.slot = slot;
    }

    void setScore(int index, int value) {
        scores[index] = value;
        locked = false;
        ready = false;
    }

    void setScoreFromCount(int index) {
        int i = 0;
        while (i < 5 && hitCounts[index] < thresholds[index][i]) i++;
        scores[index] = 5 - i;
        ready = false;
    }

    void setPenalty(int index) {
        scores[index] = -5;
        locked = false;
    }

    void clearFlags() {
        ready = false;
        locked = false;
    }

    /**
     * Splits hitCounts[0] by value: a total of 40 and a value of 12.6 give distances 12.6 and 27.4
     * and counts 13 and 27.
     */
    void setDistance(float value) {
        distances[1] = value;
        distances[2] = hitCounts[0] - value;
        hitCounts[1] = Math.round(value);
        hitCounts[2] = hitCounts[0] - hitCounts[1];
    }

    void reset() {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = prevScores[i] = 0;
        }
        clearFlags();
    }
}
