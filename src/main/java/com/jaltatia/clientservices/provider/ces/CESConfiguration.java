package com.jaltatia.clientservices.provider.ces;

/**
 * The user's CES configuration, part of UserConfiguration.
 */
public class CESConfiguration {
}
