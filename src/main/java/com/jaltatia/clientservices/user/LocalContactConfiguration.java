package com.jaltatia.clientservices.user;

/**
 * The user's local contact configuration, part of UserConfiguration.
 */
public class LocalContactConfiguration {
}
