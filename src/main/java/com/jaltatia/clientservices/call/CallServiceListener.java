/*
 * Declares the events of a user's CallService. Each passes that service first, so one listener can
 * serve several users' services.
 */
package com.jaltatia.clientservices.call;

/**
 * Events of a user's call service.
 */
public interface CallServiceListener {

    void onIncomingCallReceived(CallService callService, Call call);

    void onIncomingCallUndelivered(CallService callService, Call call);

    /**
     * Start and accept requests carry the VideoMode asked for; NONE and DISABLE mean audio only.
     */
    void onStartCallRequestReceived(CallService callService, Call call, VideoMode videoMode);

    void onAcceptCallRequestReceived(CallService callService, Call call, VideoMode videoMode);

    void onCallCreated(CallService callService, Call call);

    void onCallRemoved(CallService callService, Call call);

    void onActiveCallChanged(CallService callService, Call call);

    void onCallServiceCapabilityChanged(CallService callService);
}
