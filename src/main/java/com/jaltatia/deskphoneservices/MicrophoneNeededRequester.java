/*
 * Tracks whether the current user's call service has any calls, and sends a broadcast only when
 * that answer flips. It registers with the client at construction, attaches itself to the call
 * service when a user is created, and detaches when the user is removed. Incoming, created and
 * removed calls each recompute the flag from the service's call list; the other callbacks do
 * nothing.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.user.User;

/**
 * Tells the platform when the client needs the microphone: MICROPHONE_NEEDED once the user has a
 * call, MICROPHONE_NOT_NEEDED when the last call is gone.
 */
class MicrophoneNeededRequester implements ClientListener, CallServiceListener {

    private final Context context;
    private CallService callService;
    /**
     * The last state broadcast. It starts false, so nothing is sent until the first call appears,
     * and events that leave the state unchanged send nothing.
     */
    private boolean microphoneNeeded;

    MicrophoneNeededRequester(Context context, Client client) {
        this.context = context;
        client.addListener(this);
    }

    private void updateMicrophoneNeeded(CallService service) {
        // Recomputed from the whole call list instead of counted per event, so a duplicate
        // callback cannot skew it. For example, with two calls, removing one leaves one call: the
        // state stays needed and no broadcast is sent.
        boolean needed = !service.getCalls().isEmpty();
        if (needed != microphoneNeeded) {
            microphoneNeeded = needed;
            Log.i("Microphone needed: " + needed);
            context.sendBroadcast(new Intent(needed ? DeskPhoneIntentConstants.ACTION_MICROPHONE_NEEDED
                    : DeskPhoneIntentConstants.ACTION_MICROPHONE_NOT_NEEDED));
        }
    }

    @Override
    public void onClientUserCreated(Client client, User user) {
        // Stored even when null; a later user removal then has nothing to detach.
        callService = user.getCallService();
        if (callService != null) {
            callService.addListener(this);
        }
    }

    @Override
    public void onClientUserRemoved(Client client, User user) {
        if (callService != null) {
            callService.removeListener(this);
        }
        // microphoneNeeded keeps its value across a user removal, and the next change is judged
        // against that value.
        callService = null;
    }

    @Override
    public void onClientShutdown(Client client) {
    }

    @Override
    public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String certificateHash, String reason) {
    }

    @Override
    public void onIncomingCallReceived(CallService service, Call call) {
        updateMicrophoneNeeded(service);
    }

    @Override
    public void onCallCreated(CallService service, Call call) {
        updateMicrophoneNeeded(service);
    }

    @Override
    public void onCallRemoved(CallService service, Call call) {
        updateMicrophoneNeeded(service);
    }

    @Override
    public void onIncomingCallUndelivered(CallService service, Call call) {
    }

    @Override
    public void onStartCallRequestReceived(CallService service, Call call, VideoMode videoMode) {
    }

    @Override
    public void onAcceptCallRequestReceived(CallService service, Call call, VideoMode videoMode) {
    }

    @Override
    public void onActiveCallChanged(CallService service, Call call) {
    }

    @Override
    public void onCallServiceCapabilityChanged(CallService service) {
    }
}
