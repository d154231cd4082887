package com.jaltatia.clientservices.media;

/**
 * Vendor of the video codec used in calls.
 */
public enum VideoCodecVendor {
    /**
     * The only constant, so every value names this vendor.
     */
    RADVISION
}
