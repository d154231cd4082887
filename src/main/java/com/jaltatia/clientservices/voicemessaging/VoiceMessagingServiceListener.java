package com.jaltatia.clientservices.voicemessaging;

/**
 * Events of a user's voice messaging service.
 */
public interface VoiceMessagingServiceListener {

    void onMessageWaitingStatusChanged(VoiceMessagingService service, VoiceMessagingStatusParameters parameters);

    void onVoiceMessagingServiceAvailable(VoiceMessagingService service);

    void onVoiceMessagingServiceUnavailable(VoiceMessagingService service);

    void onVoicemailNumberChanged(VoiceMessagingService service, String voicemailNumber);
}
