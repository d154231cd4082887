package com.jaltatia.clientservices.media;

/**
 * Largest video resolution a call may use.
 */
public enum MaxVideoResolution {
    MAX_AUTO
}
