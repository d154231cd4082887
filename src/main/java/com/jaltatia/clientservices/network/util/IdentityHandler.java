package com.jaltatia.clientservices.network.util;

/**
 * Notes whether a TLS server asked for a client identity certificate when none was installed, so
 * that the handshake error that follows can be explained.
 */
public interface IdentityHandler {

    /**
     * Set to true during a handshake when the server asked for a certificate and none was
     * installed.
     */
    void setIdentityCertWasRequestedAndNull(boolean identityCertWasRequestedAndNull);

    boolean getIdentityCertWasRequestedAndNull();
}
