package com.jaltatia.clientservices.presence;

/**
 * The user's presence configuration, part of UserConfiguration.
 */
public class PresenceConfiguration {
}
