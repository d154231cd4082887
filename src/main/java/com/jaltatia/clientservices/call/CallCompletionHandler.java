package com.jaltatia.clientservices.call;

/**
 * Outcome of an asynchronous call operation.
 */
public interface CallCompletionHandler {

    void onSuccess();

    /**
     * The exception carries the protocol's error code and reason where the far end gave them.
     */
    void onError(CallException exception);
}
