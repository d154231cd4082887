/*
 * Stand-in for the engine's call service of a user (the native signalling core is not rebuilt).
 * It keeps the user's calls and its listeners, and reports on the engine's event thread (the main
 * looper here) what the engine would: a call the far end rings in, a call the user creates, a call
 * removed once it has ended, the active call changing. A call is in the list before the listeners
 * hear of it and out of it before onCallRemoved, since the desk-phone code reads the list then.
 */
package com.jaltatia.clientservices.call;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class CallServiceImpl implements CallService {

    private final Set<CallServiceListener> mListeners = new CopyOnWriteArraySet<>();
    private final List<CallImpl> mCalls = new CopyOnWriteArrayList<>();
    private final Handler mEngine = new Handler(Looper.getMainLooper());

    @Override
    public void addListener(CallServiceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(CallServiceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public Collection<Call> getCalls() {
        return new ArrayList<Call>(mCalls);
    }

    @Override
    public Call getActiveCall() {
        for (CallImpl call : mCalls) {
            if (!call.isRemote() && call.getState() == CallState.ESTABLISHED) {
                return call;
            }
        }
        return null;
    }

    /**
     * @return true while a local outgoing call is being set up: created, started or ringing at the
     * far end.
     */
    @Override
    public boolean hasInitiatingCall() {
        for (CallImpl call : mCalls) {
            CallState state = call.getState();
            if (!call.isRemote() && !call.isIncoming() && (state == CallState.IDLE
                    || state == CallState.INITIATING || state == CallState.REMOTE_ALERTING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The far end rings the user: an incoming call, ALERTING, on one of the user's own lines or on a
     * remote (shared) line.
     */
    public CallImpl receiveCall(String remoteAddress, boolean remoteLine) {
        final CallImpl call = new CallImpl(this, mEngine, remoteAddress, true, remoteLine, CallState.ALERTING);
        mEngine.post(() -> {
            mCalls.add(call);
            for (CallServiceListener listener : mListeners) {
                listener.onIncomingCallReceived(this, call);
            }
        });
        return call;
    }

    /**
     * The user creates an outgoing call; it stays IDLE until the user starts it.
     */
    public CallImpl createCall() {
        final CallImpl call = new CallImpl(this, mEngine, null, false, false, CallState.IDLE);
        mEngine.post(() -> {
            mCalls.add(call);
            for (CallServiceListener listener : mListeners) {
                listener.onCallCreated(this, call);
            }
        });
        return call;
    }

    void activeCallChanged(CallImpl call) {
        for (CallServiceListener listener : mListeners) {
            listener.onActiveCallChanged(this, call);
        }
    }

    void removeEndedCall(CallImpl call) {
        mCalls.remove(call);
    }

    void callRemoved(CallImpl call) {
        for (CallServiceListener listener : mListeners) {
            listener.onCallRemoved(this, call);
        }
    }
}
