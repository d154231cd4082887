package com.jaltatia.clientservices.provider.acs;

/**
 * The user's ACS configuration, part of UserConfiguration.
 */
public class ACSConfiguration {
}
