package com.jaltatia.deskphoneservices.socket;

/**
 * What is read from the platform's configuration socket.
 */
public enum DeskPhoneSocketAction {
    READ_CONFIGURATION,
    READ_CREDENTIALS,
    /**
     * DeskPhoneSocketReader never starts a read with this action.
     */
    UNSPECIFIED
}
