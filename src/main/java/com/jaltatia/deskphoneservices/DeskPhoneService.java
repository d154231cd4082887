package com.jaltatia.deskphoneservices;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;

/**
 * Interface for DeskPhoneService interaction
 */
@SuppressWarnings("WeakerAccess")
public interface DeskPhoneService
{
    /**
     * Check if this is the active SdkPhone application.
     *
     * @return <b>true</b> true if it is SdkPhone application, <b>false</b> otherwise.
     */
    boolean isActiveSdkPhoneApp();

    /**
     * Updates Application registration Client.
     * @param client Client interface
     */
    void updateCommunicationsClient(Client client);

    /**
     * Get the Audio interface.
     *
     * @return Audio interface.
     */
    AudioInterface getAudioInterface();

    /**
     * Get the Hardware controls interface.
     *
     * @return Hardware controls interface.
     */
    HandsetManager getHandsetManager();

    /**
     * Requests the application to reload its configuration.
     */
    void onReloadConfiguration();

    /**
     * Handles a remote reboot request.
     */
    void onRemoteReboot();

    /**
     * Signal a service state change
     *
     * @param serviceType type of the service that change state
     * @param serviceStatus status of the service
     * @param reason registration error retrieved from registration event
     * @param retry boolean flag if action should be retried
     */
    void sendServiceStateChange(DeskPhoneServiceType serviceType, ServiceStatus serviceStatus, RegistrationError reason, boolean retry);

    /**
     * Signal a service state change
     *
     * @param serviceType type of the service that change state
     * @param serviceStatus status of the service
     * @param reason reason for the state change
     * @param retry boolean flag if action should be retried
     */
    void sendServiceStateChange(DeskPhoneServiceType serviceType, ServiceStatus serviceStatus, String reason, boolean retry);

    /**
     * Pause receiving messages about platform configuration changes.
     * @throws IllegalStateException if the configuration events cannot be paused.
     */
    void pauseConfigurationEvents() throws IllegalStateException;

    /**
     * Resume receiving messages about platform configuration changes.
     * @throws IllegalStateException if the configuration events cannot be resumed.
     */
    void resumeConfigurationEvents() throws IllegalStateException;
}
