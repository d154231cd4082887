package com.jaltatia.deskphoneservices.telecomService;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.deskphoneservices.Log;

import java.lang.ref.WeakReference;

/**
 * The connection service ( ConnectionService ) is the main part of the TelecomFramework which the GME SDK implements.
 * In this class we get notified when the Android TelecomFramework which is requesting a new call to be made,
 * and here is the place where we respond.
 * Implementer must return a new TelecomConnection upon onCreateIncomingConnection/onCreateOutgoingConnection
 *
 */
public class TelecomConnectionService extends ConnectionService {

    private static final String TAG = TelecomConnectionService.class.getSimpleName();
    /**
     * Weak references: if nothing else holds the connection or call before Telecom calls back,
     * get() returns null and the framework receives a null connection.
     */
    public static WeakReference<Connection> mPrevOutgoingCallConnection;
    /**
     * Filled in by onIncomingCallReceived and used by onCreateIncomingConnection.
     */
    private static WeakReference<Call> mPrevIncomingCall;
    //  See onIncomingCallReceived description.
    //  We need to keep this between onIncomingCallReceived and onCreateIncomingConnection.

    /**
     * Constructor. It simply creates a log printout.
     */
    public TelecomConnectionService() {
        Log.i(TAG + ":Constructor of TelecomConnectionService, adding itself to telecom service");



    }


    /**
     *
     * Overridden ConnectionService's onCreateIncomingConnection handler.
     * The implementation is supplied with the source phone account from which the call originates,
     * and also the ConnectionRequest object received about this call.
     * This method must also return a Connection object that represents the state/behavior of the call.
     * Should return the connection that the Android platform should monitor for the call
     *
     * The Connection representing the incoming call. This Connection object must know which Call on which
        it depends, in order to get updates on that call from the GME SDK.
     **/
    @Override
    public Connection onCreateIncomingConnection(final PhoneAccountHandle connectionManagerPhoneAccount,
                                                 final ConnectionRequest request) {
        Log.d(TAG + ":onCreateIncomingConnection: called.");

        //In case of incoming call the call (Call object) is already created and received in the onIncomingCallReceived
        // We still need to create a corresponding connection and return it to the Telecom framework.

        Connection connection=null;
        if (null != mPrevIncomingCall) {
            // If the weak reference has been cleared, the connection is built with a null Call and
            // has no GME listener.
            connection = new TelecomConnection(getApplicationContext(), mPrevIncomingCall.get(), false); // call object was created before
        }
        else {
            // Should never get here...
            Log.e("Unexpected behavior: onCreateIncomingConnection is called without previous onIncomingCallReceived");
        }
        // Cleared on every path, so each stored call is consumed by one incoming-connection
        // request at most; a second request gets null.
        mPrevIncomingCall = null;
        Log.d(TAG + ":onCreateIncomingConnection connection=" + connection);
        return connection;

    }

    /**
     * Returns the Connection prepared in onCallCreated for an outgoing call placed via Telecom.
     *
     * @param connectionManagerPhoneAccount Referencing the {@link PhoneAccountHandle} of the Connection Manager.
     * @param request The request for the outgoing call.
     *
     * @return Connection respective to Call received.
     */
    @Override
    public Connection onCreateOutgoingConnection(final PhoneAccountHandle connectionManagerPhoneAccount,
                                                 final ConnectionRequest request) {
        Log.d(TAG + ":onCreateOutgoingConnection: called.");

        Connection tmpConn=null;
        if (null != mPrevOutgoingCallConnection) {
            tmpConn=mPrevOutgoingCallConnection.get();
        }
        else {
            // Should never get here...
            Log.e("Unexpected behavior: onCreateOutgoingConnection is called without previous onCallCreated");

        }
        // Cleared so a later request without a new onCallCreated returns null instead of the same
        // connection again.
        mPrevOutgoingCallConnection = null;  // Indicating that we have used it, in order to catch errors
        Log.d(TAG + ":onCreateOutgoingConnection tmpConnection = " + tmpConn);
        return tmpConn;
    }

    /**
     * Notification that the user's request to make an outgoing call failed.
     *
     * @param connectionManagerPhoneAccount Referencing the {@link PhoneAccountHandle} of the Connection Manager.
     * @param request The request for the outgoing call.
     */
    @Override
    public void onCreateOutgoingConnectionFailed(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {
        Log.e(TAG + ":onCreateOutgoingConnectionFailed");
    }

    /**
     * Notification that the incoming connection could not be created.
     * @param connectionManagerPhoneAccount
     * @param request
     */
    @Override
    public void onCreateIncomingConnectionFailed(
            final PhoneAccountHandle connectionManagerPhoneAccount,
            final ConnectionRequest request) {

        Log.d(TAG + ":onCreateIncomingConnectionFailed: called.");
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }





    /**
     * Handle receipt of an incoming call from the service, i.e. notify Telecom of a previously-received call.
     *
     * We use this to notify the Telecom Framework that an INCOMING call has been received, and to
     * ask it to create a connection to report the call to the TelecomConnection framework.
     * @param context
     * @param service
     * @param call
     */
    public static void onIncomingCallReceived(Context context, CallService service, Call call) {
        Log.d(TAG + ":onIncomingCallReceived");

        PhoneAccountHandle mHandle = TelecomServiceUtils.createPhoneAccountHandle(context, TelecomServiceUtils.getAccountName());

        TelecomManager telecomManager = (TelecomManager) context.getSystemService( Context.TELECOM_SERVICE );

        Log.d(TAG+":Calling telecomManager.addNewIncomingCall");
        // Stored before addNewIncomingCall because Telecom calls back into
        // onCreateIncomingConnection, which reads this field. If the call fails, the reference
        // stays until the next incoming call replaces it.
        mPrevIncomingCall = new WeakReference<Call>(call);
        try{
            // we notify the system of the incoming call; we will eventually receive a call to onCreateIncomingConnection
            telecomManager.addNewIncomingCall(mHandle,null);   //No need for extras Bundle
        }
        catch(Exception e){
            Log.e(TAG+":Can not addNewIncomingCall since "+e.getMessage());
        }

        return;
    }

    /**
     * Service-Level Callback: Handle creation of a Call object.
     * A new connection is created and kept until the system requests it in
     * {@link TelecomConnectionService#onCreateOutgoingConnection(android.telecom.PhoneAccountHandle, android.telecom.ConnectionRequest)}
     * @param context The context used to place the call.
     * @param service The CallService where the call was created.
     * @param call The Call that was created.
     */
    public static void onCallCreated(Context context, CallService service, Call call) {
        Log.d(TAG + ":onCallCreated: called.");
        // keep pointer to this connection, waiting for the system to tell us to create it
        TelecomConnection tmpConn = new TelecomConnection(context,call, true);
        TelecomConnectionService.mPrevOutgoingCallConnection = new WeakReference<Connection>(tmpConn);
        tmpConn.onCallCreated(call);
        
    }

    /**
     * Service-Level Callback: Handle a call but did not receive it.
     * Does nothing.
     * @param service    The CallService where the call was received.
     * @param call    The call that was received.
     */
    public void onIncomingCallUndelivered(CallService service, Call call) {
        return;
    }

    /**
     * Service-Level Callback: Handle the removal of a Call object.
     * default implementation does nothing
     * @param service    The CallService where the call was removed.
     * @param call    The Call that was removed.
     */
    public void onCallRemoved(CallService service, Call call) {

        return;
    }


    /**
     * Service-Level Callback: Handle changes to service capabilities.
     * Does nothing.
     * @param service    The CallService which has changed.
     */

    public void onCallServiceCapabilityChanged(CallService service) {
        return;
    }


    public void onActiveCallChanged(CallService service, Call call) {
        return;
    }

}
