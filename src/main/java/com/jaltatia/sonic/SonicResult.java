package com.jaltatia.sonic;

/**
 * Results of the sonic signal calls; the engine receives the ordinal.
 */
enum SonicResult {
    /**
     * The engine receives the ordinal, so reordering changes the values it sees: SUCCESS is 0 and
     * FAILED is 1.
     */
    SUCCESS,
    FAILED
}
