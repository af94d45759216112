/*
 * Lists three connection states, whose ordinals follow declaration order from NOT_CONNECTED to
 * CONNECTED.
 */
package com.mimelio.dxbat;

enum ConnectionState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
