package com.jaltatia.deskphoneservices;

/**
 * Start-up state of the desk-phone services.
 */
enum DeskPhoneServiceState {
    UNINITIALIZED,
    INITIALIZING,
    INITIALIZED
}
