package com.jaltatia.clientservices.media;

/**
 * Voice activity detection modes.
 */
public enum VoiceActivityDetectionMode {
    NORMAL
}
