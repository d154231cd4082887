package com.jaltatia.clientservices.media;

/**
 * Log levels of the media engine, from the least to the most verbose.
 */
public enum LogLevel {
    /**
     * Order matters: Logger compares ordinals, so a new level goes in by verbosity.
     */
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
