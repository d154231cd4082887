package com.jaltatia.clientservices;

/**
 * Test helper: reads and empties the record of the platform calls the native stand-in received
 * (stubs/native/platform.c), one line each. The library is loaded by the client stand-in.
 */
public final class PlatformNativeLog {

    private PlatformNativeLog() {
    }

    /**
     * Each call empties the record, so the next take returns only calls made since this one.
     */
    public static native String take();
}
