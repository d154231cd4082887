package com.jaltatia.clientservices.media.gui;

/**
 * The layer the app shows its local camera preview in. The capturers make it the capture source's
 * sink, mirror it for the front camera and tell it when the camera facing changed.
 */
public class VideoLayerLocal extends VideoSink {

    /**
     * True for the front camera, so the preview looks like a mirror.
     */
    private boolean mMirrored;
    private boolean mRotated;

    public void setMirrored(boolean mirrored) {
        mMirrored = mirrored;
    }

    /**
     * The camera facing changed, so the next frames come in another orientation.
     */
    public void setRotated() {
        // Set on every facing change. Nothing in this class clears it.
        mRotated = true;
    }
}
