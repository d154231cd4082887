package com.jaltatia.deskphoneservices;

/**
 * Desk-phone services were started on a device that is not a desk phone.
 */
public class InvalidPlatformException extends Exception {

    public InvalidPlatformException(String message) {
        super(message);
    }
}
