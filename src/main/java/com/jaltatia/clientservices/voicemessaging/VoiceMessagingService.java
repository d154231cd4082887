package com.jaltatia.clientservices.voicemessaging;

/**
 * The user's voice messaging service.
 */
public interface VoiceMessagingService {

    void addListener(VoiceMessagingServiceListener listener);

    void removeListener(VoiceMessagingServiceListener listener);
}
