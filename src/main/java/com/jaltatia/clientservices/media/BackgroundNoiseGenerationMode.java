package com.jaltatia.clientservices.media;

/**
 * Background (comfort) noise generation modes.
 */
public enum BackgroundNoiseGenerationMode {
    /**
     * Only two states, with no number attached unlike the numbered mode enums.
     */
    ON,
    OFF
}
