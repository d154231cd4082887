package com.jaltatia.clientservices.user;

/**
 * The user's video configuration, part of UserConfiguration.
 */
public class VideoUserConfiguration {
}
