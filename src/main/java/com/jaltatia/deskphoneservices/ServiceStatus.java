package com.jaltatia.deskphoneservices;

/**
 * Status of a service, as reported to the platform.
 */
public enum ServiceStatus {
    SUCCESS,
    FAIL
}
