/*
 * Stand-in for the engine's voice messaging service of a user (the native signalling core is not
 * rebuilt). It keeps its listeners and the message-waiting flag the voicemail server last reported,
 * and tells the listeners on the engine's event thread (the main looper here) when the flag changes.
 */
package com.jaltatia.clientservices.voicemessaging;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VoiceMessagingServiceImpl implements VoiceMessagingService {

    private final Set<VoiceMessagingServiceListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mEngine = new Handler(Looper.getMainLooper());
    private volatile boolean mMessageWaiting;

    @Override
    public void addListener(VoiceMessagingServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(VoiceMessagingServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The voicemail server's message-waiting indication: whether messages are waiting.
     */
    public void messageWaitingIndication(final boolean messageWaiting) {
        mEngine.post(() -> {
            if (mMessageWaiting != messageWaiting) {
                mMessageWaiting = messageWaiting;
                VoiceMessagingStatusParameters parameters = new VoiceMessagingStatusParameters(messageWaiting);
                for (VoiceMessagingServiceListener listener : mListeners) {
                    listener.onMessageWaitingStatusChanged(this, parameters);
                }
            }
        });
    }
}
