package com.jaltatia.clientservices.provider.conference;

/**
 * The user's conference configuration, part of UserConfiguration.
 */
public class ConferenceConfiguration {
}
