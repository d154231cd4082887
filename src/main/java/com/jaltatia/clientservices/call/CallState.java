package com.jaltatia.clientservices.call;

/**
 * States of a call. INITIATING through FAR_END_RENEGOTIATING are the active ones.
 */
public enum CallState {
    IDLE,
    INITIATING,
    REMOTE_ALERTING,
    ALERTING,
    ESTABLISHED,
    HOLDING,
    HELD,
    UNHOLDING,
    TRANSFERRING,
    BEING_TRANSFERRED,
    RENEGOTIATING,
    FAR_END_RENEGOTIATING,
    /**
     * The states after this one, and IDLE before INITIATING, are not active.
     */
    ENDED,
    FAILED,
    IGNORED
}
