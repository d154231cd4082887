package com.jaltatia.deskphoneservices;

import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketAction;

/**
 * Receives the data read from the platform's configuration socket.
 */
public interface PlatformSocketDataListener {

    /**
     * action tells whether data is the configuration or the login credentials.
     */
    void onPlatformSocketDataAvailable(DeskPhoneSocketAction action, String data);
}
