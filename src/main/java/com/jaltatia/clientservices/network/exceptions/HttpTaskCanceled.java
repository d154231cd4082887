package com.jaltatia.clientservices.network.exceptions;

/**
 * An HTTP request ended because it was cancelled.
 */
public class HttpTaskCanceled extends Exception {

    /**
     * A type of its own, so a cancel can be told apart from a network failure.
     */
    public HttpTaskCanceled(String message) {
        super(message);
    }
}
