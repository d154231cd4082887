package com.jaltatia.clientservices.media.capture;

/**
 * Told by {@link RotationEventDispatcher} of the display rotation.
 */
public interface RotationEventListener {

    /**
     * @param rotation the display rotation, a {@code Surface.ROTATION_*} value
     */
    void onRotationChanged(int rotation);
}
