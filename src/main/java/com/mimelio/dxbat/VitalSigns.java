package com.mimelio.dxbat;

/**
 * The case's rhythm mode, heart rate and breath rate, by default 0, 70 and 12.
 */
class VitalSigns {
    int rhythm = 0;
    int heartRate = 70;
    int breathRate = 12;
}
