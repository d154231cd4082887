package com.jaltatia.deskphoneservices.telecomService;

import android.content.Context;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.deskphoneservices.Log;

/**
 * This is equivalent to the CallActionsController class in the simple example in the SDK.
 * Actually they are quite close. The main difference is that TelecomServiceCallActionsController handles the call-serviceLevel
 * (meaning calls to the service to create a call, receive call, etc.), and we use Connection class
 * to handle the Connection service level (held call handling, hangup, etc).
 */
class TelecomServiceCallActionsController implements CallServiceListener, ClientListener{

    private static final String TAG = TelecomServiceCallActionsController.class.getSimpleName();

    private CallService mCallService;
    Context mContext;
    final Client mClient;

    /**
     * The TelecomServiceCallActionsController will be responsible to handle client & call service level events
     *
     * @param communicationsClient The ACS SDK Client object, which is used to handle the core ACS operations
     */
    public TelecomServiceCallActionsController(Context context, Client communicationsClient){
        Log.d(TAG+":TelecomServiceCallActionsController constructor was called");
        if(communicationsClient!=null) {
            // Call-service events arrive only after onClientUserCreated adds this object to the
            // user's CallService; before that, no incoming or created calls are routed here.
            communicationsClient.addListener(this);
        }
        mContext=context;
        mClient=communicationsClient;
    }

    /**
     * Stops listening to the client and to its user's call service, once another client replaces it.
     */
    void release() {
        if(mClient!=null) {
            mClient.removeListener(this);
        }
        if(mCallService!=null){
            mCallService.removeListener(this);
        }
    }


    /**
     * Informs the interested party that an incoming call has been received by the CallService, i.e. notifies Telecom of a previously-received call.
     *
     * @param service The {@link CallService} where the call was received.
     * @param call    The {@link Call} that was received.
     */
    @Override
    public void onIncomingCallReceived(CallService service, Call call) {
        Log.d(TAG + ":onIncomingCallReceived");
        TelecomConnectionService.onIncomingCallReceived(mContext,service, call);

    }

    /**
     * Informs the interested party that a call has been created via the CallService object.
     *
     * @param service The {@link CallService} where the call was created.
     * @param call    The {@link Call} that was created.
     */
    @Override
    public void onCallCreated(CallService service, Call call) {
        Log.d(TAG + ":onCallCreated");
        TelecomConnectionService.onCallCreated(mContext,service, call);


    }

    /**
     * Informs the interested party that a call was received by the CallService but ignored by the host.
     *
     * @param service    The {@link CallService} where the call was received.
     * @param call    The {@link Call} that was received.
     */
    @Override
    public void onIncomingCallUndelivered(CallService service, Call call) {
        Log.d(TAG + ":onIncomingCallUndelivered");

    }

    /**
     * Informs the interested party that a call has been removed by the CallService object.
     *
     * @param service    The {@link CallService} where the call was removed.
     * @param call    The {@link Call} that was removed.
     */
    @Override
    public void onCallRemoved(CallService service, Call call) {
        Log.d(TAG + ":onCallRemoved");

    }

    /**
     * Informs the interested party that the capability of the call service has changed.
     *
     * @param service The {@link CallService} which has changed.
     */
    @Override
    public void onCallServiceCapabilityChanged(CallService service) {
        Log.d(TAG + ":onCallServiceCapabilityChanged");

    }

    /**
     * Informs the interested party that the active call has changed.
     *
     * @param service    The {@link CallService} that has decided this call has changed.
     * @param call    The call that has been updated.
     */
    @Override
    public void onActiveCallChanged(CallService service, Call call) {
        Log.d(TAG + ":onActiveCallChanged");

    }


    @Override
    public void onAcceptCallRequestReceived(CallService service, Call call, VideoMode mode) {
    }

    @Override
    public void onStartCallRequestReceived(CallService service, Call call, VideoMode mode) {
    }


    @Override
    public void onClientShutdown(Client client) {
        Log.d(TAG + ":onClientShutdown");
    }

    @Override
    public void onClientUserCreated(Client client, User user) {
        Log.d(TAG + ":onClientUserCreated");
        mCallService = user.getCallService();
        // A user without a call service leaves this controller receiving client events only.
        if(mCallService!=null){
            Log.d(TAG+":Adding self to call service listener");
            mCallService.addListener(this);
        }

    }

    @Override
    public void onClientUserRemoved(Client client, User user) {
        Log.d(TAG + ":onClientUserRemoved");
    }

    @Override
    public void onIdentityCertificateEnrollmentFailed(Client client, int errorHttpStatusCode, String context,
                                                      String supplementalInformation) {
        Log.d(TAG + ":onIdentityCertificateEnrollmentFailed");
    }

    /**
     * Sets the Connection in {@link TelecomConnection#mLastIncomingCall} to ACTIVE.
     * If there is no such Connection this does nothing.
     */
    void handleAudioDeviceOffHook() {
        if (TelecomConnection.mLastIncomingCall == null) {
            return;
        }
        Log.d("Telecom incoming setActive");
        // Makes the pending incoming connection active in Telecom only. The GME call itself is not
        // answered here.
        TelecomConnection.mLastIncomingCall.setActive();
    }
}
