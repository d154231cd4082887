package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * The application's certificate store is not in use, so it can be neither read nor deleted.
 */
public class AppCertificateStoreNotInUseException extends Exception {
}
