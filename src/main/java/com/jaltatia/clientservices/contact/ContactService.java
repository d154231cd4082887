package com.jaltatia.clientservices.contact;

/**
 * The user's contact service.
 */
public interface ContactService {
}
