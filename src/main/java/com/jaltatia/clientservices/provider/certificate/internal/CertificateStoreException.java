package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * The app's certificate store could not be created, read or written. The same failure as the
 * public {@link com.jaltatia.clientservices.provider.certificate.CertificateStoreException}.
 */
public class CertificateStoreException extends com.jaltatia.clientservices.provider.certificate.CertificateStoreException {

    public CertificateStoreException(Throwable cause) {
        super(cause);
    }
}
