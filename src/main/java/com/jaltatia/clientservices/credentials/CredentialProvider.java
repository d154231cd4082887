package com.jaltatia.clientservices.credentials;

/**
 * Supplies the credentials a service asks for.
 */
public interface CredentialProvider {
}
