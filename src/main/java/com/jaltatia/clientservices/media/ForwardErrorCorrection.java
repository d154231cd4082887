package com.jaltatia.clientservices.media;

/**
 * Forward error correction (video scrambling) of outgoing video.
 */
public enum ForwardErrorCorrection {
    /**
     * NONE sends outgoing video unscrambled.
     */
    NONE,
    SCRAMBLED
}
