/*
 * Enumerates the breath phases; phaseAt maps an index back to its phase, and zero, negative or
 * too-large indexes give NONE.
 */
package com.mimelio.dxbat;

enum BreathPhase {
    NONE,
    HEART,
    INSPIRATION,
    EXPIRATION,
    OTHER;

    private static final BreathPhase[] phases = values();

    static int phaseCount() {
        return phases.length;
    }

    static BreathPhase phaseAt(int index) {
        if (index <= 0 || index >= phases.length) {
            return phases[0];
        }
        return phases[index];
    }
}
