package com.jaltatia.clientservices.provider.sip;

/**
 * The user's SIP configuration, part of UserConfiguration.
 */
public class SIPUserConfiguration {
}
