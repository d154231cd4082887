package com.jaltatia.clientservices.provider.zang;

/**
 * The user's Zang configuration, part of UserConfiguration.
 */
public class ZangConfiguration {
}
