/*
 * Seven modes without numeric values; only name and ordinal identify each.
 */
package com.jaltatia.clientservices.media;

/**
 * Voice activity detection modes.
 */
public enum VoiceActivityDetectionMode {
    NORMAL,
    OFF,
    LIGHT,
    AGGRESSIVE,
    VERY_AGGRESSIVE,
    GIPS,
    GIPS_AGGRESSIVE
}
