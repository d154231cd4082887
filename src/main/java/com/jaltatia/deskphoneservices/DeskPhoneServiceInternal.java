package com.jaltatia.deskphoneservices;

/**
 * Internal entry points used by the porting layer to deliver hardware and platform events into the
 * service.
 */
interface DeskPhoneServiceInternal extends DeskPhoneService {

    /**
     * Handle the situation where handset is picked up. The code should be called
     * by porting layer. It will send information about the off hook event to registered
     * DeskphoneEventListener.
     */
    void handleOffHookEvent(final HandsetType type);


    /**
     * Handle the situation where handset is placed on hook. The code should be called
     * by porting layer.
     */
    void handleOnHookEvent(final HandsetType type);

    /**
     * Handle the mute USB event
     */
    void handleMuteUsbEvent();

    /**
     * Handle the reject event
     */
    void handleRejectEvent();

    /**
     * Handle hard button press event
     *
     */
    void handleHardButtonEvent(final HardButtonType key, final int action);

    /**
     * get the DeskPhoneIdentityCredentialHandler object
     *
     */
    DeskPhoneIdentityCredentialHandler getDeskPhoneIdentityCredentialHandler();

    /**
     * Handler that platform intents use to trigger configuration reading, login and logout.
     */
    DeskPhoneCommandHandler getDeskPhoneCommandHandler();
}
