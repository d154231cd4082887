package com.jaltatia.clientservices.voicemessaging;

/**
 * The user's voice messaging service.
 */
public interface VoiceMessagingService {
}
