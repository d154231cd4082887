package com.jaltatia.clientservices.provider.amm;

/**
 * The user's AMM configuration, part of UserConfiguration.
 */
public class AMMConfiguration {
}
