/*
 * Bridges one SDK Call to the Android Telecom framework as a self-managed Connection, in both
 * directions. User actions that Telecom reports are forwarded to the shared
 * TelecomServiceEventListener set: disconnect, answer, hold, unhold, and mute or route changes.
 * SDK call events drive the Telecom state: established and unheld make it active, held puts it on
 * hold, and ended disconnects and destroys it. The static mLastIncomingCall records a connection
 * whose call was ALERTING when audio state last changed, so an off-hook event can activate it. It
 * is cleared only by that same connection once its call is answered, ends, fails, is denied or is
 * disconnected. For outgoing calls, onCallCreated asks TelecomManager to place a call on the app's
 * phone account.
 */
package com.jaltatia.deskphoneservices.telecomService;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;

import com.jaltatia.clientservices.call.AllowedVideoDirection;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallEndReason;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallListener;
import com.jaltatia.clientservices.call.CallPrecedenceLevel;
import com.jaltatia.clientservices.call.CallPreemptionReason;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.deskphoneservices.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Representation of a voice connection with which the GME SDK informs the Telecom Framework of externally
 * managed states:
 *  where a client handles calls only as hold/unhold, a TelecomConnection should only ever be
 *  in ACTIVE or HOLDING states.
 */
public class TelecomConnection extends Connection {
    private static final String TAG = TelecomConnection.class.getSimpleName();

    Call mCall;  // unique Call on which this connection is based
    CallListener mCallListener;  // callback from GME for call-specific events
    /**
     * Used to fetch the audio and telecom system services and to check the CALL_PHONE permission,
     * in onAnswer and onCallCreated.
     */
    Context mContext;

    /**
     * Same set instance the TelecomService owns, so listeners added to or removed from the service
     * later also affect this connection. The copy-on-write set lets the loops below iterate while
     * listeners change.
     */
    private final CopyOnWriteArraySet<TelecomServiceEventListener> mTelecomServiceEventListeners;
    /**
     * Becomes true after the first audio-state callback; until then the SDK's own mute state is
     * reported unchanged.
     */
    private boolean mMuteStateAlreadyKept = false;
    /**
     * Telecom's mute value from the previous audio-state callback, compared against the next one
     * to spot a user toggle.
     */
    private boolean bKeptMuteState = false;
    private static Connection mCurrentGMEConnection;
    /**
     * Static, so shared by every connection; handleAudioDeviceOffHook in the call actions
     * controller reads it and calls setActive on it.
     */
    public static Connection mLastIncomingCall;
    private static Connection mOtherExistingConnection;
    /**
     * Only fills the tel URI given to placeCall; the number itself is not used to pick the callee.
     */
    private static final String mDummyNumber = "12345";


    /**
     * bIsOutgoing is only logged. With a null call no listener is registered and mCall stays null,
     * so later callbacks pass null to the listeners, except onCallAudioStateChanged, which returns
     * early.
     */
    public TelecomConnection(Context parentContext, Call parentCall, boolean bIsOutgoing) {
        Log.d(TAG + ":TelecomConnection: called this = " + this + " bIsOutgoing=" + bIsOutgoing);
        // TelecomServiceLibrary.mTelecomService must already exist before any connection is built,
        // otherwise this dereference throws.
        mTelecomServiceEventListeners = TelecomServiceLibrary.mTelecomService.mTelecomServiceEventListeners;

        // the call gives us a means to uniquely refer to a call within the GME SDK
        if ( parentCall == null ) {
            Log.e(TAG + ":call received to TelecomConnection constructor is null");
        } else {
            // we create the new CallListener and add it let it listen to this call
            mCallListener = createCallListener();
            mCall = parentCall;
            mCall.addListener(mCallListener);
        }
        mContext = parentContext;

        // Self-managed means the app supplies its own call UI. Hold and mute capabilities let
        // Telecom send onHold, onUnhold and mute changes here.
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
        // The connection stays initializing until an SDK event calls setActive, setOnHold or
        // setDisconnected.
        setInitializing();
    }


    // TelecomFramework callback.
    // We update the GME SDK of audio route changes in Telecom Framework
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {   // state is of type android.telecom.CallAudioState
        Log.d(TAG + ":onCallAudioStateChanged: called. "+"state=" + state.toString()+" call's state is "+(mCall == null ? null : mCall.getState()));

        if (mCall == null) {
            return;
        }
        // A ringing call is recorded here so an off-hook event can later make it active through
        // handleAudioDeviceOffHook.
        if(mCall.getState()== CallState.ALERTING){
            Log.d(TAG+" init mLastIncomingCall");
            mLastIncomingCall=this;

        }


        // Telecom's mute flag can differ from the SDK's, so the reported value is chosen below.
        boolean telecomMuteState=state.isMuted();
        boolean callMuteState=mCall.isAudioMuted();
        Log.d(TAG+"mute state of call is "+callMuteState+" while mute state of telecom is "+telecomMuteState);
        // Example: first callback with Telecom false and SDK true reports true and keeps false.
        // Next, Telecom true differs from the kept false, so true is reported and kept. Then
        // Telecom true again (a route change only) with SDK false reports false.
        if(mMuteStateAlreadyKept){
            if(telecomMuteState!=bKeptMuteState){
                // this is an update
                callMuteState=telecomMuteState;
            }
        }
        mMuteStateAlreadyKept=true;
        bKeptMuteState=telecomMuteState;

        // Notify the registered event listeners
        for (TelecomServiceEventListener telecomServiceEventListener : mTelecomServiceEventListeners) {
            // Each listener gets the mute state first, then the raw Telecom state for routing.
            telecomServiceEventListener.onCallTelecomMuteStateChanged(mCall,callMuteState);
            telecomServiceEventListener.onCallAudioRouteChanged(mCall, state);
        }
    }

    // TelecomFramework callback.
    // We terminate the call in the GME SDK
    @Override
    public void onDisconnect() {
        Log.d(TAG + ":onDisconnect: called. calling  destroy()");

        // Telecom learns that the user disconnected, then the connection is destroyed and the
        // listeners are told afterwards; onEndButtonClick still receives mCall.
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        // The Telecom state is set to disconnected before destroy, so Telecom sees an end cause;
        // the mCall field is still readable afterwards for the listeners.
        this.destroy();
        // Clears the off-hook target if it is this connection, so a later off-hook cannot
        // reactivate it.
        nullifyLastIncoming("disconnecting");
        // Notify the registered event listeners
        for (TelecomServiceEventListener telecomServiceEventListener : mTelecomServiceEventListeners) {
            telecomServiceEventListener.onEndButtonClick(mCall);
        }

    }

    // TelecomFramework callback.
    @Override
    public void onAbort() {
        Log.d(TAG + ":onAbort: called. Calling to onDisconnect");
        // An abort is handled exactly like a user disconnect, including the listener notification.
        onDisconnect();
    }


    // This method is called after the user pressed on a button on the call screen.
    // We will now answer the call in GME SDK
    @Override
    public void onAnswer() {
        Log.d(TAG + ":onAnswer");

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager==null){
            Log.e(TAG+":audioManager is null");
            // Returning here skips onAcceptButtonClick, so listeners do not learn of the answer.
            return;
        }
        AudioInterface audioInterface = TelecomServiceLibrary.mTelecomService.mAudioInterface;
        if (audioInterface == null) {
            Log.d(TAG + ":audioInterface is null. Can not change transducer.");
            // Same early return: with no audio interface no listener is told the call was
            // accepted.
            return;
        }


        // preference: bluetooth headset, then USB headset, then wired headset, else speaker
        AudioDevice bestAudioDevice = AudioDevice.speaker;
        // A null list leaves the default speaker as the choice.
        List<AudioDevice> audioListDevices =audioInterface.getDevices();
        if(audioListDevices!=null) {

                // Each pass runs only if the earlier ones found nothing better. For example,
                // [wired, USB] skips the first pass, the USB pass picks USB, and the wired pass is
                // skipped.
                for (AudioDevice device : audioListDevices) {
                    if (device.getType() == AudioDevice.Type.BLUETOOTH_HEADSET) {
                        bestAudioDevice = device;
                        break;
                    }
                }
                if(bestAudioDevice.getType()!= AudioDevice.Type.BLUETOOTH_HEADSET){
                    for (AudioDevice device : audioListDevices) {
                        if (device.getType() == AudioDevice.Type.USB_HEADSET) {
                            bestAudioDevice = device;
                            break;
                        }
                    }
                }
                if(bestAudioDevice.getType()!= AudioDevice.Type.BLUETOOTH_HEADSET
                 && bestAudioDevice.getType()!= AudioDevice.Type.USB_HEADSET ){
                    for (AudioDevice device : audioListDevices) {
                        if (device.getType() == AudioDevice.Type.WIRED_HEADSET) {
                            bestAudioDevice = device;
                            break;
                        }
                    }
            }



        }
        // Listeners receive the chosen device before the route is changed below.
        for (TelecomServiceEventListener telecomServiceEventListener : mTelecomServiceEventListeners) {
            telecomServiceEventListener.onAcceptButtonClick(mCall, bestAudioDevice);
        }

        // getUserRequestedDevice must not return null, since equals is called on it; the route is
        // only set when it differs.
        AudioDevice currentAudioDevice= audioInterface.getUserRequestedDevice();
        if(!currentAudioDevice.equals(bestAudioDevice)) {
            Log.d(TAG+":set UserRequestDevice to "+bestAudioDevice.toString());
            audioInterface.setUserRequestedDevice(bestAudioDevice);
            }
    }

    // Platform callback.
    // Rejecting is not supported, we just log it
    @Override
    public void onReject() {
        // No Telecom state change or listener call happens here.
        Log.d(TAG + ":onReject: called. ("+"DOING NOTHING - NOT SUPPORTED");
    }

    // TelecomFramework callback.
    @Override
    public void onHold() {
        Log.i(TAG + ":onHold: called.");
        // Only forwards the request; Telecom's state becomes HOLDING when the SDK later reports
        // onCallHeld.
        for (TelecomServiceEventListener telecomServiceEventListener : mTelecomServiceEventListeners) {
            telecomServiceEventListener.onHoldButtonClick(mCall);
        }
    }

    // TelecomFramework callback.
    @Override
    public void onUnhold() {
        Log.i(TAG + ":onUnhold: called");
        // Only forwards the request; the connection becomes ACTIVE when the SDK reports
        // onCallUnheld.
        for (TelecomServiceEventListener telecomServiceEventListener : mTelecomServiceEventListeners) {
            telecomServiceEventListener.onUnholdButtonClick(mCall);
        }
    }

    /**
     * Asks Telecom to place a call on this app's phone account, which leads Telecom to call
     * TelecomConnectionService.onCreateOutgoingConnection. That method returns the connection
     * stored just before this call, so this must run after the weak reference is set.
     */
    public void onCallCreated(Call call){//can not be deleted. a technical connection must be initialized.
        Log.d(TAG + ":onCallCreated callId=" + call.getCallId());

        // general properties
        String mId = TelecomServiceUtils.getAccountName();
        PhoneAccountHandle mHandle = TelecomServiceUtils.createPhoneAccountHandle(mContext, mId);
        TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);

        Log.d(TAG+":call to checkSelfPermission (see we have CALL_PHONE permission");
        // Without the permission placeCall is never made, so Telecom never requests the outgoing
        // connection.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
        Log.e(TAG + ":Permission CALL_PHONE not granted!, will not call telecomManager.placeCall");
        return;
        }

        Log.i(TAG+":telecomManager.placeCall(myUri, extras)");
        Bundle extras = new Bundle();
        // The handle ties the placed call to the app's registered account, so Telecom routes the
        // request to its ConnectionService.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mHandle); //A PhoneAccountHandle to associate with the outgoing call
        Uri uri = Uri.fromParts("tel", mDummyNumber, null); //Uri scheme for telephone number URIs
        telecomManager.placeCall(uri, extras);
    }



    // internal usage
    void nullifyLastIncoming(String reason){
        // Nothing is recorded, so there is nothing to clear.
        if(mLastIncomingCall==null){
            return;
        }
        // Only the connection that is recorded may clear it. If A is ringing and recorded and B
        // ends, A stays recorded.
        if(!mLastIncomingCall.equals(this)){
            return; //there is another connection that is holding call
        }
        Log.d(TAG+" nullify lastIncoming reason: "+reason);
        mLastIncomingCall = null;
    }

    /**
     * Maps SDK call events onto this connection's Telecom state; handlers that only log leave
     * Telecom and the listeners untouched.
     */
    private CallListener createCallListener() {
        return new CallListener() {

            private final String INNER_TAG = TelecomConnection.class.getSimpleName() + ".CallListener";

            @Override
            public void onCallStarted(Call call) {
                Log.d(INNER_TAG + ":onCallStarted callId=" + call.getCallId());
            }
            @Override
            public void onCallRemoteAlerting(Call call, boolean videoPresent) {
                Log.d(INNER_TAG + ":onCallRemoteAlerting " + call.getCallId());
            }
            @Override
            public void onCallRedirected(Call call) {
                Log.d(INNER_TAG + ":onCallRedirected " + call.getCallId());
            }
            @Override
            public void onCallQueued(Call call) {
                Log.d(INNER_TAG + ":onCallQueued " + call.getCallId());

            }
            @Override
            public void onCallEstablished(Call call) {
                Log.d(INNER_TAG + ":onCallEstablished " + call.getCallId());
                // The call was answered, so it becomes active and no longer needs the off-hook
                // path.
                setActive();
                nullifyLastIncoming("establishing");
            }


            @Override
            public void onCallRemoteAddressChanged(Call call, String oldRemoteAddress, String newRemoteAddress) {
                Log.d(INNER_TAG + ":onCallRemoteAddressChanged " + call.getCallId());
            }

            @Override
            public void onCallHeld(Call call) {
                Log.d(INNER_TAG + ":onCallHeld " + call.getCallId());
                setOnHold();  // Telecom Framework call - this instance is current Connection
            }

            @Override
            public void onCallUnheld(Call call) {
                Log.d(INNER_TAG + ":onCallUnheld " + call.getCallId());
                setActive();  // Telecom Framework call - this instance is current Connection
            }

            @Override
            public void onCallHeldRemotely(Call call) {
                Log.d(INNER_TAG + ":onCallHeldRemotely " + call.getCallId());
            }

            @Override
            public void onCallUnheldRemotely(Call call) {
                Log.d(INNER_TAG + ":onCallUnheldRemotely " + call.getCallId());
            }

            @Override
            public void onCallJoined(Call call) {
                Log.d(INNER_TAG + ":onCallJoined " + call.getCallId());
            }

            @Override
            public void onCallEnded(Call call, CallEndReason callEndReason) {
                Log.d(INNER_TAG + ":onCallEnded " + call.getCallId());
                // An SDK-side end also uses the LOCAL cause, then destroys the connection just as
                // onDisconnect does.
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
                // An ended call, even one still ringing, can no longer be made active by an off-hook event.
                nullifyLastIncoming("ending");
            }

            @Override
            public void onCallFailed(Call call, CallException e) {
                Log.d(INNER_TAG + ":onCallFailed " + call.getCallId() + " exception=" + e.getMessage());
                // Only the off-hook record is cleared; the Telecom connection state is left
                // unchanged here.
                nullifyLastIncoming("failing");
            }

            @Override
            public void onCallDenied(Call call) {
                Log.d(INNER_TAG + ":onCallDenied " + call.getCallId());
                // As with a failure, only the off-hook record is cleared.
                nullifyLastIncoming("deny");
            }

            @Override
            public void onCallIgnored(Call call) {
                Log.d(INNER_TAG + ":onCallIgnored " + call.getCallId());
            }

            @Override
            public void onCallAudioMuteStatusChanged(Call call, boolean isMuted) {
                // The SDK mute change is only logged; mute reaches listeners through
                // onCallAudioStateChanged instead.
                Log.d(INNER_TAG + ":onCallAudioMuteStatusChanged " + call.getCallId() + " mute=" + isMuted);
            }

            @Override
            public void onCallSpeakerSilenceStatusChanged(Call call, boolean isSpeakerSilenced) {
                Log.d(INNER_TAG + ":onCallSpeakerSilenceStatusChanged " + call.getCallId());
            }

            @Override
            public void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels) {
                Log.d(INNER_TAG + ":onCallVideoChannelsUpdated " + call.getCallId());
            }

            @Override
            public void onCallIncomingVideoAddRequestReceived(Call call) {
                Log.d(INNER_TAG + ":onCallIncomingVideoAddRequestReceived " + call.getCallId());
            }

            @Override
            public void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel) {
                Log.d(INNER_TAG + ":onCallIncomingVideoAddRequestAccepted " + call.getCallId());
            }

            @Override
            public void onCallIncomingVideoAddRequestDenied(Call call) {
                Log.d(INNER_TAG + ":onCallIncomingVideoAddRequestDenied " + call.getCallId());
            }

            @Override
            public void onCallIncomingVideoAddRequestTimedOut(Call call) {
                Log.d(INNER_TAG + ":onCallIncomingVideoAddRequestTimedOut " + call.getCallId());
            }

            @Override
            public void onCallConferenceStatusChanged(Call call, boolean isConference) {
                Log.d(INNER_TAG + ":onCallConferenceStatusChanged " + call.getCallId() + " isConference=" + isConference);
            }

            @Override
            public void onCallCapabilitiesChanged(Call call) {
                Log.d(INNER_TAG + ":onCallCapabilitiesChanged " + call.getCallId());
            }

            @Override
            public void onCallServiceAvailable(Call call) {
                Log.d(INNER_TAG + ":onCallServiceAvailable " + call.getCallId());
            }

            @Override
            public void onCallServiceUnavailable(Call call) {
                Log.d(INNER_TAG + ":onCallServiceUnavailable " + call.getCallId());
            }

            @Override
            public void onCallParticipantMatchedContactsChanged(Call call) {
                Log.d(INNER_TAG + ":onCallParticipantMatchedContactsChanged " + call.getCallId());
            }

            @Override
            public void onCallDigitCollectionPlayDialTone(Call call) {
                Log.d(INNER_TAG + ":onCallDigitCollectionPlayDialTone " + call.getCallId());
            }

            @Override
            public void onCallDigitCollectionCompleted(Call call) {
                Log.d(INNER_TAG + ":onCallDigitCollectionCompleted " + call.getCallId());
            }

            @Override
            public void onCallPrecedenceLevelChanged(Call call, final CallPrecedenceLevel newPrecedenceLevel) {
                Log.d(INNER_TAG + ":onCallPrecedenceLevelChanged " + call.getCallId() + " newPrecedenceLevel=" + newPrecedenceLevel);
            }

            @Override
            public void onCallPreempted(Call call, final CallPreemptionReason preemptionReason, boolean isRemotePreempted) {
                Log.d(INNER_TAG + ":onCallPreempted " + call.getCallId() + " preemptionReason=" + preemptionReason);
            }

            @Override
            public void onCallAllowedVideoDirectionChanged(Call call, AllowedVideoDirection allowedVideoDirection) {
                Log.d(INNER_TAG + ":onCallAllowedVideoDirectionChanged " + call.getCallId() + " allowedVideoDirection=" + allowedVideoDirection);
            }

            @Override
            public void onCallExtraPropertiesChanged(Call call, Map<String, String> previousProperties) {
                Log.d(INNER_TAG + ":onCallExtraPropertiesChanged " + call.getCallId());
            }
        };
    }

    @Override
    public void onStateChanged(int state) {
        Log.d(TAG + "state of the call changed to "+state);
        // Calling super keeps the framework's own handling of the state change after the log.
        super.onStateChanged(state);
    }
}
