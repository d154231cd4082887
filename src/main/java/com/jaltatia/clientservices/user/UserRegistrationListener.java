package com.jaltatia.clientservices.user;

/**
 * Told of the user's registrations with its signaling servers.
 */
public interface UserRegistrationListener {
}
