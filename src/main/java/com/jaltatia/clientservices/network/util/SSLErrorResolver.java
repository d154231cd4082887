package com.jaltatia.clientservices.network.util;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLProtocolException;

/**
 * Explains a TLS protocol error from the platform's TLS library.
 */
public final class SSLErrorResolver {

    private SSLErrorResolver() {
    }

    /**
     * @param error the TLS library's error
     * @param identityCertRequestedAndNull whether the server asked for a client identity certificate
     *                                     while none was installed
     * @return a CertificateException saying that the client identity certificate is missing when the
     *         server asked for one; else the error itself
     */
    public static Exception resolveOpenSSLError(SSLProtocolException error, boolean identityCertRequestedAndNull) {
        // A request for a missing certificate turns the protocol error into a
        // CertificateException, keeping the original error as its cause.
        if (identityCertRequestedAndNull) {
            return new CertificateException("The server requested a client identity certificate and none is installed", error);
        }
        // Otherwise the original error is returned unchanged.
        return error;
    }
}
