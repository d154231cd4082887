package com.jaltatia.clientservices.user;

/**
 * A failed registration, with its error.
 */
public class RegistrationException extends Exception {

    private final RegistrationError mError;

    public RegistrationException(RegistrationError error) {
        super(String.valueOf(error));
        mError = error;
    }

    public RegistrationError getError() {
        return mError;
    }
}
