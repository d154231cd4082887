package com.jaltatia.clientservices.media;

/**
 * Errors reported to {@link AudioDeviceListener}s.
 */
public enum AudioDeviceError {
    /**
     * The only error reported: the Bluetooth SCO audio link failed.
     */
    BLUETOOTH_SCO_FAILED
}
