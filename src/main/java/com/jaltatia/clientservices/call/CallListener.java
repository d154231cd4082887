/*
 * Declares the callbacks through which a call reports its progress, holds, media, video requests,
 * conference state and end. Each callback takes the Call it concerns, so one listener registered
 * with Call.addListener on several calls can tell them apart.
 */
package com.jaltatia.clientservices.call;

import java.util.List;
import java.util.Map;

/**
 * Events of one call.
 */
public interface CallListener {

    void onCallStarted(Call call);

    void onCallRemoteAlerting(Call call, boolean isEarlyMedia);

    void onCallRedirected(Call call);

    void onCallQueued(Call call);

    void onCallEstablished(Call call);

    /**
     * The new address comes first and the old one second. Both are Strings, so swapping them at a
     * call site still compiles.
     */
    void onCallRemoteAddressChanged(Call call, String newAddress, String oldAddress);

    void onCallHeld(Call call);

    void onCallUnheld(Call call);

    void onCallHeldRemotely(Call call);

    void onCallUnheldRemotely(Call call);

    void onCallJoined(Call call);

    /**
     * A normal end carries only a CallEndReason, while onCallFailed gets a CallException.
     */
    void onCallEnded(Call call, CallEndReason reason);

    /**
     * The CallException carries the protocol error code and reason where the far end gave them.
     */
    void onCallFailed(Call call, CallException exception);

    void onCallDenied(Call call);

    void onCallIgnored(Call call);

    void onCallAudioMuteStatusChanged(Call call, boolean muted);

    void onCallSpeakerSilenceStatusChanged(Call call, boolean silenced);

    void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels);

    void onCallIncomingVideoAddRequestReceived(Call call);

    /**
     * Unlike the received, denied and timed-out variants, acceptance also hands over the
     * VideoChannel that was added.
     */
    void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel);

    void onCallIncomingVideoAddRequestDenied(Call call);

    void onCallIncomingVideoAddRequestTimedOut(Call call);

    void onCallConferenceStatusChanged(Call call, boolean isConference);

    void onCallCapabilitiesChanged(Call call);

    void onCallServiceAvailable(Call call);

    void onCallServiceUnavailable(Call call);

    void onCallParticipantMatchedContactsChanged(Call call);

    void onCallDigitCollectionPlayDialTone(Call call);

    void onCallDigitCollectionCompleted(Call call);

    void onCallPrecedenceLevelChanged(Call call, CallPrecedenceLevel precedenceLevel);

    void onCallPreempted(Call call, CallPreemptionReason reason, boolean doRetry);

    void onCallAllowedVideoDirectionChanged(Call call, AllowedVideoDirection videoDirection);

    void onCallExtraPropertiesChanged(Call call, Map<String, String> properties);
}
