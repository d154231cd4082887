package com.jaltatia.clientservices.call;

/**
 * A failed call operation, with the protocol's error code and reason where the far end gave them.
 */
public class CallException extends Exception {

    private final String mError;
    /**
     * An int, so it has no null for "no code"; whoever builds the exception chooses the value.
     */
    private final int mProtocolErrorCode;
    private final String mProtocolErrorReason;

    /**
     * The message goes to getMessage(); the error, code and reason are kept apart from it.
     */
    public CallException(String message, String error, int protocolErrorCode, String protocolErrorReason) {
        super(message);
        mError = error;
        mProtocolErrorCode = protocolErrorCode;
        mProtocolErrorReason = protocolErrorReason;
    }

    public String getError() {
        return mError;
    }

    public int getProtocolErrorCode() {
        return mProtocolErrorCode;
    }

    public String getProtocolErrorReason() {
        return mProtocolErrorReason;
    }
}
