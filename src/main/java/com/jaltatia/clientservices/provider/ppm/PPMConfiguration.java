package com.jaltatia.clientservices.provider.ppm;

/**
 * The user's PPM configuration, part of UserConfiguration.
 */
public class PPMConfiguration {
}
