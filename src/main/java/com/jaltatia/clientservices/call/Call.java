package com.jaltatia.clientservices.call;

import java.util.List;

/**
 * A call of the user's call service. Remote calls are those on a shared or remote line.
 */
public interface Call {

    int getCallId();

    CallState getState();

    boolean isIncoming();

    boolean isRemote();

    String getRemoteAddress();

    String getRemoteNumber();

    boolean isAudioMuted();

    VideoMode getVideoMode();

    /**
     * @return the call's video channels; may be null.
     */
    List<VideoChannel> getVideoChannels();

    void addListener(CallListener listener);

    void removeListener(CallListener listener);

    void accept();

    void end();

    /**
     * The outcome comes to the handler, not as a return value; unhold works the same way.
     */
    void hold(CallCompletionHandler handler);

    void unhold(CallCompletionHandler handler);

    /**
     * true mutes and false unmutes; the result comes to the handler.
     */
    void muteAudio(boolean mute, CallCompletionHandler handler);
}
