package com.jaltatia.clientservices.messaging;

/**
 * The user's messaging configuration, part of UserConfiguration.
 */
public class MessagingConfiguration {
}
