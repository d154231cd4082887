package com.jaltatia.clientservices.provider.http;

/**
 * The user's HTTP configuration, part of UserConfiguration.
 */
public class HTTPUserConfiguration {
}
