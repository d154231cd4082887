package com.jaltatia.deskphoneservices;

/**
 * State of platform configuration processing.
 */
enum ConfigurationState {
    READY,
    IN_PROGRESS,
    PENDING,
    PAUSED
}
