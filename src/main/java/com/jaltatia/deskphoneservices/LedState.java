package com.jaltatia.deskphoneservices;

/**
 * State of a desk phone LED.
 */
enum LedState {
    STEADY_ON,
    STEADY_OFF,
    BLINK
}
