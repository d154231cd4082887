package com.jaltatia.clientservices.collaboration;

/**
 * The user's WCS configuration, part of UserConfiguration.
 */
public class WCSConfiguration {
}
