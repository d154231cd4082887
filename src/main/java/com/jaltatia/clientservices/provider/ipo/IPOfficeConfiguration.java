package com.jaltatia.clientservices.provider.ipo;

/**
 * The user's IP Office configuration, part of UserConfiguration.
 */
public class IPOfficeConfiguration {
}
