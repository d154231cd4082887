package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Prefixes log lines with the id of the request they belong to.
 */
public final class RequestIdLogger {

    private RequestIdLogger() {
    }

    public static String create(int requestId) {
        return "[request " + requestId + "] ";
    }
}
