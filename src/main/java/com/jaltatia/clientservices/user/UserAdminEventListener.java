package com.jaltatia.clientservices.user;

/**
 * Told of administrative events about the user.
 */
public interface UserAdminEventListener {
}
