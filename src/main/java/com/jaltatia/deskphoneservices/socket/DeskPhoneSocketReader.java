package com.jaltatia.deskphoneservices.socket;

import com.jaltatia.deskphoneservices.PlatformSocketDataListener;

/**
 * Reads the configuration or the login credentials from the platform's configuration socket in
 * the background; the listener gets them on the main thread.
 */
public final class DeskPhoneSocketReader {

    private DeskPhoneSocketReader() {
    }

    /**
     * Each call starts a new background read and returns before any data is read.
     */
    public static void readConfiguration(PlatformSocketDataListener listener) {
        new DeskPhoneSocketReaderTask(DeskPhoneSocketAction.READ_CONFIGURATION, listener).execute();
    }

    public static void readCredentials(PlatformSocketDataListener listener) {
        new DeskPhoneSocketReaderTask(DeskPhoneSocketAction.READ_CREDENTIALS, listener).execute();
    }
}
