package com.jaltatia.clientservices.messaging;

/**
 * The user's messaging service.
 */
public interface MessagingService {
}
