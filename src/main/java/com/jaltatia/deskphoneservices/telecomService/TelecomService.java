package com.jaltatia.deskphoneservices.telecomService;

import android.content.Context;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.deskphoneservices.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>
 * This class uses the Android Connection Service with the GME SDK.
 * </p>
 */

public class TelecomService {

    private static final String TAG = TelecomService.class.getSimpleName();
    private TelecomServiceCallActionsController mTelecomServiceCallActionsController;
    private Context mContext;
    protected AudioInterface mAudioInterface;

    protected final CopyOnWriteArraySet<TelecomServiceEventListener> mTelecomServiceEventListeners = new CopyOnWriteArraySet<>() ;

    TelecomService(Context context, Client communicationsClient)
    {
        Log.d(TAG+":TelecomService constructor");
        mContext = context;
        // The default listener is registered before useClient, so it is in the set before any call
        // can reach the connections.
        this.addListener(new TelecomServiceEventListenerDefaultImpl());
        initialize(communicationsClient);

    }

    /**
     * initialize
     * @param communicationsClient The ACS SDK Client object, which is used to handle the core ACS operations.
     */
    void initialize(Client communicationsClient)
    {
        Log.d(TAG+":initialize");
        // The phone account must be registered before addNewIncomingCall or placeCall can use it.
        this.initTelecomService(mContext);// registers phone account with TelecomManager

        this.useClient(communicationsClient); //associates the controller and audio interface with the client
    }

    /**
     * This method will set the communicationsClient that will later be used to
     * perform the actions using the ACS SDK
     *
     * @param communicationsClient The ACS SDK Client object, which is used to handle the core ACS operations.
     */
    public void updateCommunicationsClient(Client communicationsClient) {
        Log.d(TAG+":updateCommunicationsClient");
        this.useClient(communicationsClient);
    }


    /**
     * Init the Telecom framework with account details
     * @param context
     * @throws SecurityException
     */
    private static void initTelecomService(Context context) throws SecurityException {
        Log.d(TAG+":initTelecomService");

        // set handle
        TelecomServiceUtils.registerNewPhoneAccount(context, TelecomServiceUtils.getAccountName());
    }

    /**
     * creates TelecomServiceCallActionsController to handle Client events
     * set audio interface for device transducers
     * @param communicationsClient
     */
    private void useClient(Client communicationsClient) {
        Log.d(TAG+":useClient");
        // equivalent to CallActionsController. The same client keeps its controller; a replaced
        // client's controller stops listening, so each call is reported to Telecom once.
        if (mTelecomServiceCallActionsController == null || mTelecomServiceCallActionsController.mClient != communicationsClient) {
            if (mTelecomServiceCallActionsController != null) {
                mTelecomServiceCallActionsController.release();
            }
            mTelecomServiceCallActionsController = new TelecomServiceCallActionsController(mContext, communicationsClient);
        }
        // Throws if communicationsClient is null, although the controller constructor itself
        // accepts null.
        mAudioInterface = communicationsClient.getMediaEngine().getAudioInterface();
    }


    /**
     * add listener to SDK listeners
     * @param listener
     */
    public void addListener(TelecomServiceEventListener listener) {
        mTelecomServiceEventListeners.add(listener);
    }

    /**
     * remove listener from SDK listeners
     * @param listener
     */
    public void removeListener(TelecomServiceEventListener listener) {
        mTelecomServiceEventListeners.remove(listener);
    }

    /**
     * Tries to set the Connection in {@link TelecomConnection#mLastIncomingCall} to ACTIVE
     */
    void handleAudioDeviceOffHook() {
        // Throws if useClient has not run, since the controller would still be null.
        mTelecomServiceCallActionsController.handleAudioDeviceOffHook();
    }


}
