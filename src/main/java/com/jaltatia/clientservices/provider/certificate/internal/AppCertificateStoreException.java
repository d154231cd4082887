package com.jaltatia.clientservices.provider.certificate.internal;

import java.security.cert.CertificateException;

/**
 * The application's certificate store could not be changed.
 */
public class AppCertificateStoreException extends Exception {

    public AppCertificateStoreException(CertificateException cause) {
        super(cause);
    }
}
