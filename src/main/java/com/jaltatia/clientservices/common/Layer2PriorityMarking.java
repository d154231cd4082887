package com.jaltatia.clientservices.common;

/**
 * Layer 2 (802.1p) priority marking of media packets.
 */
public enum Layer2PriorityMarking {
    /**
     * The only constant, so every value of this type is best effort.
     */
    BEST_EFFORT
}
