package com.jaltatia.clientservices.call;

/**
 * Video mode of a call; NONE and DISABLE mean audio only.
 */
public enum VideoMode {
    /**
     * A test for an audio-only call must check both NONE and DISABLE.
     */
    NONE,
    DISABLE,
    SEND_RECEIVE,
    SEND_ONLY,
    RECEIVE_ONLY
}
