package com.jaltatia.clientservices.presence;

/**
 * The user's presence service.
 */
public interface PresenceService {
}
