package com.jaltatia.clientservices.media.capture;

/**
 * Receives the result of {@link VideoCaptureController#useVideoCamera}, on the main thread.
 */
public interface VideoCaptureCompletionHandler {

    void onSuccess();

    /**
     * Called on failure, with the cause from the camera query, start or stop that failed.
     */
    void onError(VideoCaptureException ex);
}
