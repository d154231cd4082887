package com.jaltatia.clientservices.voicemessaging;

/**
 * The voice messaging status the server reported: whether messages are waiting.
 */
public class VoiceMessagingStatusParameters {

    private final boolean mMessageWaiting;

    public VoiceMessagingStatusParameters(boolean messageWaiting) {
        mMessageWaiting = messageWaiting;
    }

    public boolean getMessageWaiting() {
        return mMessageWaiting;
    }
}
