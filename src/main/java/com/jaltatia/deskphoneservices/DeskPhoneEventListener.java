package com.jaltatia.deskphoneservices;

/**
 * The application's listener for desk phone platform events.
 */
public interface DeskPhoneEventListener {

    /**
     * The first platform configuration has been requested.
     */
    void onInitialised();

    /**
     * The platform configuration, with the PKCS#12 password and identity certificate masked.
     * The application calls {@link CompletionHandler#onFinish()} when it has applied it.
     */
    void onConfigurationChange(String configuration, CompletionHandler completionHandler);

    /**
     * The login credentials. The application calls {@link CompletionHandler#onFinish()} when it
     * has applied them.
     */
    void onLogin(String credentials, CompletionHandler completionHandler);

    void onLogout();

    void offHook(HandsetType type);

    void onHook(HandsetType type);

    void onKeyDown(HardButtonType type);

    void onKeyUp(HardButtonType type);

    void onRejectEvent();
}
