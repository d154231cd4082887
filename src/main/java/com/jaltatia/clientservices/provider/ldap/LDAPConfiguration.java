package com.jaltatia.clientservices.provider.ldap;

/**
 * The user's LDAP configuration, part of UserConfiguration.
 */
public class LDAPConfiguration {
}
