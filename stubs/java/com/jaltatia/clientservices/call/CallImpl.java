/*
 * Stand-in for the engine's call (the native signalling and media core is not rebuilt). It keeps
 * the call's state, mute flag, video and listeners (held strongly, each once), and carries out on
 * the engine's event thread (the main looper here) what the user asks (start, accept, hold, unhold,
 * mute, ignore, end) and what the far end does (answer, change the video, end, make the call fail),
 * telling the call's and the service's listeners in the order the engine does.
 */
package com.jaltatia.clientservices.call;

import android.os.Handler;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class CallImpl implements Call {

    private static final AtomicInteger sNextCallId = new AtomicInteger(1);

    private final int mCallId = sNextCallId.getAndIncrement();
    private final CallServiceImpl mCallService;
    private final Handler mEngine;
    private final boolean mIncoming;
    private final boolean mRemote;
    private final Set<CallListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile CallState mState;
    private volatile String mRemoteAddress;
    private volatile boolean mAudioMuted;
    private volatile VideoMode mVideoMode = VideoMode.NONE;
    private volatile List<VideoChannel> mVideoChannels = Collections.emptyList();

    CallImpl(CallServiceImpl callService, Handler engine, String remoteAddress, boolean incoming, boolean remote,
             CallState state) {
        mCallService = callService;
        mEngine = engine;
        mRemoteAddress = remoteAddress;
        mIncoming = incoming;
        mRemote = remote;
        mState = state;
    }

    @Override
    public int getCallId() {
        return mCallId;
    }

    @Override
    public CallState getState() {
        return mState;
    }

    @Override
    public boolean isIncoming() {
        return mIncoming;
    }

    @Override
    public boolean isRemote() {
        return mRemote;
    }

    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    @Override
    public String getRemoteNumber() {
        return mRemoteAddress;
    }

    @Override
    public boolean isAudioMuted() {
        return mAudioMuted;
    }

    @Override
    public VideoMode getVideoMode() {
        return mVideoMode;
    }

    @Override
    public List<VideoChannel> getVideoChannels() {
        return mVideoChannels;
    }

    @Override
    public void addListener(CallListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(CallListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The user dials the created call.
     */
    public void start(final String remoteAddress) {
        mEngine.post(() -> {
            if (mState == CallState.IDLE) {
                mRemoteAddress = remoteAddress;
                mState = CallState.INITIATING;
                for (CallListener listener : mListeners) {
                    listener.onCallStarted(this);
                }
            }
        });
    }

    /**
     * The far end answers the user's outgoing call.
     */
    public void answerByFarEnd() {
        mEngine.post(() -> {
            if (!mIncoming && (mState == CallState.INITIATING || mState == CallState.REMOTE_ALERTING)) {
                establish();
            }
        });
    }

    @Override
    public void accept() {
        mEngine.post(() -> {
            if (mState == CallState.ALERTING) {
                establish();
            }
        });
    }

    private void establish() {
        mState = CallState.ESTABLISHED;
        for (CallListener listener : mListeners) {
            listener.onCallEstablished(this);
        }
        mCallService.activeCallChanged(this);
    }

    /**
     * The user ignores the ringing call; it stays in the list until it ends.
     */
    public void ignore() {
        mEngine.post(() -> {
            if (mState == CallState.ALERTING) {
                mState = CallState.IGNORED;
                for (CallListener listener : mListeners) {
                    listener.onCallIgnored(this);
                }
            }
        });
    }

    /**
     * The call fails (the far end refuses it, the network drops it); it stays in the list until it
     * ends.
     */
    public void fail(final CallException exception) {
        mEngine.post(() -> {
            mState = CallState.FAILED;
            for (CallListener listener : mListeners) {
                listener.onCallFailed(this, exception);
            }
        });
    }

    /**
     * The far end changes the call's video.
     */
    public void updateVideo(final VideoMode videoMode, final List<VideoChannel> videoChannels) {
        mEngine.post(() -> {
            mVideoMode = videoMode;
            mVideoChannels = videoChannels;
            for (CallListener listener : mListeners) {
                listener.onCallVideoChannelsUpdated(this, videoChannels);
            }
        });
    }

    /**
     * Ends the call, whichever side hangs up: it leaves the service's list, its listeners hear it
     * has ended, then the service's that it is removed.
     */
    @Override
    public void end() {
        mEngine.post(() -> {
            if (mState != CallState.ENDED) {
                mState = CallState.ENDED;
                mCallService.removeEndedCall(this);
                for (CallListener listener : mListeners) {
                    listener.onCallEnded(this, null);
                }
                mCallService.callRemoved(this);
            }
        });
    }

    @Override
    public void hold(final CallCompletionHandler handler) {
        mEngine.post(() -> {
            if (mState != CallState.ESTABLISHED) {
                handler.onError(new CallException("Only an established call can be held", "INVALID_STATE", 0, null));
                return;
            }
            mState = CallState.HELD;
            for (CallListener listener : mListeners) {
                listener.onCallHeld(this);
            }
            handler.onSuccess();
        });
    }

    @Override
    public void unhold(final CallCompletionHandler handler) {
        mEngine.post(() -> {
            if (mState != CallState.HELD) {
                handler.onError(new CallException("Only a held call can be unheld", "INVALID_STATE", 0, null));
                return;
            }
            mState = CallState.ESTABLISHED;
            for (CallListener listener : mListeners) {
                listener.onCallUnheld(this);
            }
            handler.onSuccess();
            mCallService.activeCallChanged(this);
        });
    }

    @Override
    public void muteAudio(final boolean mute, final CallCompletionHandler handler) {
        mEngine.post(() -> {
            mAudioMuted = mute;
            for (CallListener listener : mListeners) {
                listener.onCallAudioMuteStatusChanged(this, mute);
            }
            handler.onSuccess();
        });
    }

    @Override
    public String toString() {
        return "Call " + mCallId + " " + mState;
    }
}
