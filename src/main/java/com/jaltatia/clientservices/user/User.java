package com.jaltatia.clientservices.user;

import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.feature.CallFeatureService;
import com.jaltatia.clientservices.calllog.CallLogService;
import com.jaltatia.clientservices.collaboration.CollaborationService;
import com.jaltatia.clientservices.common.SignalingServerGroup;
import com.jaltatia.clientservices.contact.ContactService;
import com.jaltatia.clientservices.messaging.MessagingService;
import com.jaltatia.clientservices.presence.PresenceService;
import com.jaltatia.clientservices.sharedcontrol.SharedControlService;
import com.jaltatia.clientservices.spaces.SpacesService;
import com.jaltatia.clientservices.unifiedportal.UnifiedPortalService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;

/**
 * A User represents a single user of the JaltatiaClientServices system.
 */
public interface User {

    /**
     * Starts the User object.  The default implementation may not support all documented functionality associated
     * with a start call. For exact implementation differences, please see the JavaDoc for the particular provider
     * implementation being used.
     */

    public void start();

    /**
     * Stops the User object.  The default implementation may not support all documented functionality associated
     * with a stop call. For exact implementation differences, please see the JavaDoc for the particular provider
     * implementation being used.
     */

    public void stop();

    /**
     * Gets the user identity.
     *
     * @return The user identity.
     */
    public String getUserId();

    /**
     * Gets the SignalingServerGroup representing either the active cluster of signaling servers, or the home server
     * specified in the User's configuration.  This will be null prior to a successful login request.  If the
     * SignalingServerGroup's state is active, this object will represent the cluster.  Otherwise it will represent
     * a single home server configuration.
     *
     * @return The user SignalingServerGroup.
     */

    public SignalingServerGroup getSignalingServerGroup();

    /**
     * Adds a UserRegistrationListener to the list of listeners.  Events will be delivered on a thread managed by the SDK.
     * The SDK will deliver events until {@link #removeRegistrationListener(UserRegistrationListener)} is called, or this
     * class finalizes.
     *
     * @param listener The UserRegistrationListener.
     */
    public void addRegistrationListener( UserRegistrationListener listener );

    /**
     * Removes a UserRegistrationListener.
     *
     * @param listener The UserRegistrationListener.
     */
    public void removeRegistrationListener( UserRegistrationListener listener );

    /**
     * Registers a UserAdminEventListener with the instance so that the listener will receive
     * notifications about the User as they arise.
     *
     * @param listener The UserAdminEventListener
     */
    public void addAdminEventListener( UserAdminEventListener listener );

    /**
     * Removes a UserAdminEventListener from this instance.  After this call returns the SDK will no longer
     * deliver events to this listener.
     *
     * @param listener The UserAdminEventListener
     */
    public void removeAdminEventListener( UserAdminEventListener listener );

    /**
     * Gets this User's associated CollaborationService.  Note that calling getProviderType() on the
     * CollaborationService object will return the ServiceProviderType for the Collaboration Service.
     *
     * @return The Collaboration Service associated with this User.
     */
    public CollaborationService getCollaborationService();

    /**
     * Gets the ServiceStatus the CollaborationService associated with this User.
     *
     * @return The ServiceStatus of the CollaborationService.
     */
    public ServiceStatus getCollaborationServiceStatus();

    /**
     * Gets the associated CallService.  Note that calling {@link CallService#getProviderType()} on any object returned
     * by this method will return the appropriate ServiceProviderType for the associated implementation, i.e.
     * JALTATIA_SIP, JALTATIA_AURA, etc.  If the JALTATIA_SIP ServiceProviderType is returned, this can be safely cast
     * to a SIPCallService.
     *
     * @return The associated CallService.
     */
    public CallService getCallService();

    /**
     * Gets the ServiceStatus of the CallService associated with this User.
     *
     * @return The ServiceStatus of the CallService.
     */
    public ServiceStatus getCallServiceStatus();


    /**
     * Gets the associated MessagingService.  Note that calling getProviderType() on the
     * MessagingService object will return the ServiceProviderType for the Messaging Service.
     *
     * @return The Messaging Service associated with this User.
     */
    public MessagingService getMessagingService();

    /**
     * Gets the ServiceStatus of the MessagingService associated with this User.
     *
     * @return The ServiceStatus of the MessagingService.
     */
    public ServiceStatus getMessagingServiceStatus();


    /**
     * Gets the associated SpacesService.  Note that calling getProviderType() on the
     * SpacesService object will return the ServiceProviderType for the Spaces Service.
     *
     * @return The Spaces Service associated with this User.
     */
    public SpacesService getSpaceService();

    /**
     * Gets the ServiceStatus of the SpacesService associated with this User.
     *
     * @return The ServiceStatus of the SpacesService.
     */
    public ServiceStatus getSpaceServiceStatus();


    /**
     * Gets the associated PresenceService.
     *
     * @return The associated PresenceService.
     */
    public PresenceService getPresenceService();

    /**
     * Gets the associated PresenceService ServiceStatus.
     *
     * @return The ServiceStatus of the PresenceService.
     */
    public ServiceStatus getPresenceServiceStatus();


    /**
     * Gets the associated UnifiedPortalService.  Note that calling getProviderType() on the
     * UnifiedPortalService object will return the ServiceProviderType for the UnifiedPortal Service.
     *
     * @return The UnifiedPortal Service associated with this User.
     */
    public UnifiedPortalService getUnifiedPortalService();

    /**
     * Gets the ServiceStatus of the UnifiedPortalService associated with this User.
     *
     * @return The ServiceStatus of the UnifiedPortalService.
     */
    public ServiceStatus getUnifiedPortalServiceStatus();


    /**
     * Gets the associated CallLogService.  Note that calling getProviderType() on the
     * CallLogService object will return the ServiceProviderType for the CallLog Service.
     *
     * @return The CallLog Service associated with this User.
     */
    public CallLogService getCallLogService();

    /**
     * Gets the ServiceStatus of the CallLogService associated with this User.
     *
     * @return The ServiceStatus of the CallLogService.
     */
    public ServiceStatus getCallLogServiceStatus();

    /**
     * Gets the associated CallFeatureService.  Note that calling getProviderType() on the
     * CallFeatureService object will return the ServiceProviderType for the CallFeatureService.
     *
     * @return The CallFeatureService Service associated with this User.
     */
    public CallFeatureService getCallFeatureService();

    /**
     * Gets the ServiceStatus of the CallFeatureService associated with this User.
     *
     * @return The ServiceStatus of the CallFeatureService.
     */
    public ServiceStatus getCallFeatureServiceStatus();

    /**
     * Gets the associated ContactService of the user. Note that calling getProviderType() on the
     * ContactService object will return the ServiceProviderType for the contact service.
     *
     * @return The contact service associated with this User.
     */
    public ContactService getContactService();

    /**
     * Gets the ServiceStatus of the ContactService associated with this User.
     *
     * @return The ServiceStatus of the ContactService.
     */
    public ServiceStatus getContactServiceStatus();

    /**
     * Gets the associated VoiceMessagingService.  Note that calling getProviderType() on the
     * VoiceMessagingService object will return the ServiceProviderType for the Voice Messaging Service.
     *
     * @return The VoiceMessaging Service associated with this User.
     */
    public VoiceMessagingService getVoiceMessagingService();

    /**
     * Gets the ServiceStatus of the VoiceMessaging Service associated with this User.
     *
     * @return The ServiceStatus of the VoiceMessaging Service.
     */
    public ServiceStatus getVoiceMessagingServiceStatus();

    /**
     * Gets the associated SharedControlService.  This is used to control shared endpoints, if available. Note that
     * calling getProviderType() on the
     * SharedControlService object will return the ServiceProviderType for the Shared Control Service.
     *
     * @return The SharedControl Service associated with this User.
     */
    public SharedControlService getSharedControlService();

    /**
     * Gets the ServiceStatus of the SharedControl Service associated with this User.
     *
     * @return The ServiceStatus of the SharedControl Service.
     */
    public ServiceStatus getSharedControlServiceStatus();

}
