package com.mimelio.dxbat;

/**
 * Default display range is 0 to 70 in steps of 12.
 */
class DisplayConfig {
    int minLevel = 0;
    int maxLevel = 70;
    int step = 12;
}
