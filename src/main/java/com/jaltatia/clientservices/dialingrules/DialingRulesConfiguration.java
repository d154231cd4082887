package com.jaltatia.clientservices.dialingrules;

/**
 * The user's dialing rules configuration, part of UserConfiguration.
 */
public class DialingRulesConfiguration {
}
