package com.jaltatia.clientservices.user;

/**
 * Why a registration failed.
 */
public enum RegistrationError {
    UNDEFINED,
    SERVER_ENDED_ERROR
}
