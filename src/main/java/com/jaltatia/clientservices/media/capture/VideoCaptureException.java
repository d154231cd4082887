package com.jaltatia.clientservices.media.capture;

/**
 * A camera could not be queried, started or stopped.
 */
public class VideoCaptureException extends Exception {

    public VideoCaptureException(String message) {
        super(message);
    }

    /**
     * Keeps the camera API's exception as the cause, so logs show where the failure began.
     */
    public VideoCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
