package com.jaltatia.clientservices.media.gui;

/**
 * Holds the native peer of a media object; {@link #destroy()} frees it.
 */
public class NativeObject {

    /** The native peer, read and written by the native code only. */
    protected long mNativeStorage;

    public void destroy() {
        // Zero means there is no native peer, so the native call is skipped.
        if (mNativeStorage != 0) {
            destroyNativeObject();
        }
    }

    private native void destroyNativeObject();
}
