package com.jaltatia.clientservices.provider.ec500;

/**
 * The user's EC500 configuration, part of UserConfiguration.
 */
public class EC500Configuration {
}
