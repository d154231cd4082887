/*
 * Stand-in for the engine's user (the native signalling core is not rebuilt). It keeps its
 * registration listeners, its call service and its voice messaging service, and reports
 * on the engine's event thread (the main looper here) what the engine would of its registrations:
 * registered on a signalling server, a registration failed, all failed (and whether the engine will
 * retry), unregistered, and the body parts of a registration response. Its other services are not
 * part of this stand-in.
 */
package com.jaltatia.clientservices.user;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.clientservices.call.CallServiceImpl;
import com.jaltatia.clientservices.call.feature.CallFeatureService;
import com.jaltatia.clientservices.calllog.CallLogService;
import com.jaltatia.clientservices.collaboration.CollaborationService;
import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.common.SignalingServerGroup;
import com.jaltatia.clientservices.contact.ContactService;
import com.jaltatia.clientservices.messaging.MessagingService;
import com.jaltatia.clientservices.presence.PresenceService;
import com.jaltatia.clientservices.sharedcontrol.SharedControlService;
import com.jaltatia.clientservices.spaces.SpacesService;
import com.jaltatia.clientservices.unifiedportal.UnifiedPortalService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingServiceImpl;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public class UserImpl implements User {

    private final String mUserId;
    private final CallServiceImpl mCallService = new CallServiceImpl();
    private final VoiceMessagingServiceImpl mVoiceMessagingService = new VoiceMessagingServiceImpl();
    private final Set<UserRegistrationListener> mRegistrationListeners = new CopyOnWriteArraySet<>();
    private final Handler mEngine = new Handler(Looper.getMainLooper());

    public UserImpl(String userId) {
        mUserId = userId;
    }

    /**
     * Registration is played by the outcomes below; there is no signalling server to start with.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public SignalingServerGroup getSignalingServerGroup() {
        return null;
    }

    @Override
    public void addRegistrationListener(UserRegistrationListener listener) {
        mRegistrationListeners.add(listener);
    }

    @Override
    public void removeRegistrationListener(UserRegistrationListener listener) {
        mRegistrationListeners.remove(listener);
    }

    /**
     * The engine's admin events are not part of this stand-in.
     */
    @Override
    public void addAdminEventListener(UserAdminEventListener listener) {
    }

    @Override
    public void removeAdminEventListener(UserAdminEventListener listener) {
    }

    @Override
    public CallServiceImpl getCallService() {
        return mCallService;
    }

    @Override
    public VoiceMessagingServiceImpl getVoiceMessagingService() {
        return mVoiceMessagingService;
    }

    /**
     * The user has registered on this server.
     */
    public void registrationSuccessful(final SignalingServer server) {
        report(listener -> listener.onUserRegistrationSuccessful(this, server));
    }

    /**
     * The registration on this server has failed with this error.
     */
    public void registrationFailed(final SignalingServer server, final RegistrationError error) {
        report(listener -> listener.onUserRegistrationFailed(this, server, new RegistrationException(error)));
    }

    /**
     * No registration is left; the engine will try again if willRetry.
     */
    public void allRegistrationsFailed(final boolean willRetry) {
        report(listener -> listener.onUserAllRegistrationsFailed(this, willRetry));
    }

    /**
     * The user unregisters from this server, its only one.
     */
    public void unregister(final SignalingServer server) {
        report(listener -> listener.onUserUnregistrationInProgress(this, server));
        report(listener -> listener.onUserUnregistrationSuccessful(this, server));
        report(listener -> listener.onUserUnregistrationComplete(this));
    }

    /**
     * The server's registration response carried these body parts.
     */
    public void registrationResponsePayload(final SignalingServer server, final List<MessageBodyPart> parts) {
        report(listener -> listener.onRegistrationResponsePayloadReceived(this, parts, server));
    }

    private void report(final Consumer<UserRegistrationListener> event) {
        mEngine.post(() -> {
            for (UserRegistrationListener listener : mRegistrationListeners) {
                event.accept(listener);
            }
        });
    }

    @Override
    public CollaborationService getCollaborationService() {
        return null;
    }

    @Override
    public ServiceStatus getCollaborationServiceStatus() {
        return null;
    }

    @Override
    public ServiceStatus getCallServiceStatus() {
        return null;
    }

    @Override
    public MessagingService getMessagingService() {
        return null;
    }

    @Override
    public ServiceStatus getMessagingServiceStatus() {
        return null;
    }

    @Override
    public SpacesService getSpaceService() {
        return null;
    }

    @Override
    public ServiceStatus getSpaceServiceStatus() {
        return null;
    }

    @Override
    public PresenceService getPresenceService() {
        return null;
    }

    @Override
    public ServiceStatus getPresenceServiceStatus() {
        return null;
    }

    @Override
    public UnifiedPortalService getUnifiedPortalService() {
        return null;
    }

    @Override
    public ServiceStatus getUnifiedPortalServiceStatus() {
        return null;
    }

    @Override
    public CallLogService getCallLogService() {
        return null;
    }

    @Override
    public ServiceStatus getCallLogServiceStatus() {
        return null;
    }

    @Override
    public CallFeatureService getCallFeatureService() {
        return null;
    }

    @Override
    public ServiceStatus getCallFeatureServiceStatus() {
        return null;
    }

    @Override
    public ContactService getContactService() {
        return null;
    }

    @Override
    public ServiceStatus getContactServiceStatus() {
        return null;
    }

    @Override
    public ServiceStatus getVoiceMessagingServiceStatus() {
        return null;
    }

    @Override
    public SharedControlService getSharedControlService() {
        return null;
    }

    @Override
    public ServiceStatus getSharedControlServiceStatus() {
        return null;
    }

    @Override
    public String toString() {
        return "User " + mUserId;
    }
}
