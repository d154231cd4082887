package com.jaltatia.deskphoneservices;

/**
 * Services whose state is reported to the platform.
 */
public enum DeskPhoneServiceType {
    SIP
}
