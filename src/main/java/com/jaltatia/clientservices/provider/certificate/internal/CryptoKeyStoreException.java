package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * A key could not be read from or written to a key store file.
 */
public class CryptoKeyStoreException extends Exception {

    public CryptoKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
