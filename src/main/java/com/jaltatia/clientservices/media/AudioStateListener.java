package com.jaltatia.clientservices.media;

/**
 * Told by {@link AndroidMediaDriver} when recording and playback are initialised, start and stop.
 */
public interface AudioStateListener {

    void onInitRecording();

    /**
     * sessionId is the audio session of the recorder concerned.
     */
    void onStartRecording(int sessionId);

    void onStopRecording(int sessionId);

    void onInitPlayback();

    /**
     * sessionId is the audio session of the player concerned.
     */
    void onStartPlayback(int sessionId);

    void onStopPlayback(int sessionId);
}
