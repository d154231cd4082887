package com.jaltatia.clientservices.media.gui;

/**
 * Test-only reader of what the native video stand-in (stubs/native/video.c) received.
 */
public final class VideoProbe {

    private VideoProbe() {
    }

    /** A named value kept by the object's native peer, -1 when there is no such value or peer. */
    public static native long value(NativeObject owner, String name);

    /** The object the native peer holds: a capture source's sink, a capturer's source, an encoder's decoder. */
    public static native Object ref(NativeObject owner);
}
