package com.jaltatia.clientservices.media.capture;

import android.hardware.Camera;

/**
 * The cameras a device may have, by facing. {@link #facing} uses the numbering of
 * {@link Camera.CameraInfo#facing}.
 */
public enum VideoCamera {
    Front(Camera.CameraInfo.CAMERA_FACING_FRONT),
    Back(Camera.CameraInfo.CAMERA_FACING_BACK);

    /**
     * Holds the same value as a matching camera's CameraInfo.facing. It is not a camera id.
     */
    public final int facing;

    VideoCamera(int facing) {
        this.facing = facing;
    }
}
