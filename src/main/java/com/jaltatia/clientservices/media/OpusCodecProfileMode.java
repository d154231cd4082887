package com.jaltatia.clientservices.media;

/**
 * Opus codec profiles.
 */
public enum OpusCodecProfileMode {
    /**
     * The only constant, so every profile value is wideband.
     */
    WIDE_BAND
}
