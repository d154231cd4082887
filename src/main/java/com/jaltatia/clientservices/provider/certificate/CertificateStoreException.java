package com.jaltatia.clientservices.provider.certificate;

import java.security.cert.CertificateException;

/**
 * A certificate store could not be read or written.
 */
public class CertificateStoreException extends CertificateException {

    /**
     * Keeps the store's read, write or format error as the cause.
     */
    public CertificateStoreException(Throwable cause) {
        super(cause);
    }
}
