package com.jaltatia.deskphoneservices;

import android.content.Context;

import com.jaltatia.clientservices.client.Client;

/**
 * This is the public Facade class to interact with DeskPhoneService.
 */
public final class DeskPhoneServiceLibrary {

    /**
     * Single process-wide instance; it is set once and never cleared.
     */
    private static DeskPhoneServiceImpl deskPhoneService;

    private DeskPhoneServiceLibrary() {
    }

    /**
     * Initiate a DeskPhoneService object.
     *
     * @param context The context pointer. You might get it from the activity or service class.
     * @param deskphoneEventListener The listener will receive event coming from the porting layer
     * @param client The Client instance from C-SDK communication library.
     * @return the DeskPhoneService object
     * @throws IllegalStateException if DeskPhoneServices has already been initialized
     */
    public static DeskPhoneService initialize(final Context context,
                                              final DeskPhoneEventListener deskphoneEventListener,
                                              final Client client, FeatureControl featureControl)
                        throws InvalidPlatformException, IllegalStateException {

        // The platform check comes first, so a non-desk-phone device fails with
        // InvalidPlatformException even when the arguments are null.
        if (!DeskPhonePlatformUtils.isDeskPhoneModel()) {
            throw new InvalidPlatformException("Not a Desk Phone platform");
        }
        if (context == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null Context");
        }
        if (deskphoneEventListener == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null DeskPhoneEventListener");
        }
        if (client == null) {
            throw new NullPointerException("Attempted initializing DeskPhoneService with null Client");
        }
        // A second call throws rather than replacing the instance. A null featureControl is
        // accepted and replaced with a default instance.
        if (deskPhoneService != null) {
            throw new IllegalStateException("DeskPhoneServices has already been initialized");
        }

        // Allocate object
        deskPhoneService = new DeskPhoneServiceImpl(context, deskphoneEventListener, featureControl);

        // Initialize DeskPhoneServices with new objects
        deskPhoneService.initialize(client);

        return deskPhoneService;
    }

    public static void setLogListener(final Client.LogListener logListener) {
        Log.setLogListener(logListener);
    }

    public static DeskPhoneService getDeskPhoneService() {
        // Returns null until initialize() succeeds.
        return deskPhoneService;
    }

    /**
     * Get the DeskPhoneServiceInternal object for internal use.
     * @return DeskPhoneServicesInternal
     */
    static DeskPhoneServiceInternal getDeskPhoneServiceInternal() {
        return deskPhoneService;
    }

    public static String getDeskPhoneServicesVersion() {
        return "308.0.90";
    }

    public static String getDetailedBuildID() {
        return "";
    }
}
