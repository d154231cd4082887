package com.jaltatia.clientservices.media;

/**
 * Transport of the Binary Floor Control Protocol (BFCP) messages of a video call's data session.
 */
public enum BfcpTransportMode {
    /**
     * DISABLED sets up no BFCP transport for the call.
     */
    DISABLED,
    UDP,
    TCP_REQUEST,
    TCP_RESPONSE
}
