/*
 * Connects a desk phone platform to the communications client. It passes hook, hard key, mute and
 * reject events to the app's listener, and it runs a configuration and login exchange with the
 * platform. Configuration and login requests pass through triggerConfigurationIfPossible, which
 * lets one run at a time by moving READY to IN_PROGRESS and queuing any others. The state returns
 * to READY when the app calls the completion handler, or when a five minute timeout fires, and
 * that replays one queued action on the main-looper handler. Pausing holds queued actions until
 * resume. useClient ties the controllers, audio and listeners to a client, and registration
 * callbacks send service state intents.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.RegistrationException;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserRegistrationListener;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketAction;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketReader;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Package-private implementation that is created and initialised once by the library facade; all
 * Handler work runs on the context's main looper.
 */
class DeskPhoneServiceImpl implements DeskPhoneServiceInternal {

    /**
     * Delay in milliseconds (3 seconds) before initialize checks whether the platform has already
     * delivered a configuration event on its own.
     */
    private static final int WAIT_FOR_CONFIG_INTENT = 3000;
    private final Context context;
    private final Handler handler;

    private DeskPhoneCallActionsController deskPhoneCallActionsController;
    private DeskPhoneAdminEventsController deskPhoneAdminEventsController;
    private MicrophoneNeededRequester microphoneNeededRequester;

    private final HandsetManagerImpl handsetManager = new HandsetManagerImpl();

    private final DeskPhoneEventListener deskPhoneEventListener;
    private DeskPhoneIdentityCredentialHandler deskPhoneIdentityCredentialHandler;
    private final DeskphoneConfigurationMonitor deskphoneConfigurationMonitor;
    private final AudioInterfaceWrapper audioInterface;

    /**
     * FIFO of deferred CONFIGURE and LOGIN requests. It has no size limit, and the size checks in
     * addToPendingIntentQueue only choose the log level.
     */
    private final Queue<ActionType> pendingActionsQueue = new LinkedList<>();
    /**
     * Five minutes (300,000 ms) that a PENDING configuration may wait before the timeout task
     * forces the gate back to READY.
     */
    private static final long MAX_PENDING_STATE_MILLIS = 300_000;
    /**
     * Moves UNINITIALIZED to INITIALIZING in initialize, then to INITIALIZED on the first
     * onConfigurationChange.
     */
    private DeskPhoneServiceState deskPhoneServiceState = DeskPhoneServiceState.UNINITIALIZED;
    /**
     * Gate for configuration and login reads: READY, IN_PROGRESS, PENDING or PAUSED.
     */
    private ConfigurationState configurationState = ConfigurationState.READY;
    /**
     * Timeout runnable that is non-null only while it is posted, so at most one timeout is
     * outstanding.
     */
    private Runnable clearPendingTask;
    /**
     * Error from the most recent single registration failure, reported when all registrations then
     * fail.
     */
    private RegistrationError lastError = RegistrationError.UNDEFINED;
    private final FeatureControl featureControl;
    /**
     * Lazily computed flag; null means the platform parameter has not been read yet.
     */
    private Boolean isActivePhoneApp = null;

    private enum ActionType {CONFIGURE, LOGIN}

    DeskPhoneServiceImpl(final Context context,
                         final DeskPhoneEventListener listener, final FeatureControl featureControl) {

        // A null featureControl is replaced by a default instance, so the field is never null.
        this.featureControl = (featureControl != null) ? featureControl : new FeatureControl();
        deskPhoneEventListener = listener;
        this.context = context;
        // Every posted task (delayed kick-off, replay, timeout) runs on the main thread through
        // this handler.
        handler = new Handler(context.getMainLooper());

        deskphoneConfigurationMonitor = new DeskphoneConfigurationMonitor(this);
        audioInterface = new AudioInterfaceWrapper();

        DeskPhoneEventsBroadcastReceiver.registerIntentFilters(this.context);
    }

    /**
     * Replaces only the value of the first line for each key, up to its CRLF. For example, "SET
     * PKCS12PASSWORD abc\r\n" becomes "SET PKCS12PASSWORD [MASKED PASSWORD]\r\n". A line without a
     * trailing \r\n is not matched and stays as it is.
     */
    private String maskCredentials(String data) {
        return data
            .replaceFirst("(SET PKCS12PASSWORD) .*\r\n", "$1 [MASKED PASSWORD]\r\n")
            .replaceFirst("(SET PKCS12_IDENTITY_CERT) .*\r\n", "$1 [MASKED CERTIFICATES]\r\n");
    }

    /**
     * Initialize the DeskPhoneServices
     * @param client The CSDK Client instance
     */
    void initialize(final Client client) {
        // Set before any configuration event can run, so the first onConfigurationChange sees
        // INITIALIZING and completes initialisation.
        deskPhoneServiceState = DeskPhoneServiceState.INITIALIZING;
        useClient(client);

        // Initiate Configuration and reading configuration values after small delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a configuration event arrived within the 3 second wait, the state is already
                // INITIALIZED and nothing is done. Otherwise configuration and login are requested
                // in that order. Because the first moves the gate to IN_PROGRESS, the login
                // usually ends up queued until the app finishes configuring.
                if (!isDeskphoneServicesConfigured() && !isVantageBasic()) {
                    deskphoneCommandHandler.onConfigurationChange();
                    deskphoneCommandHandler.onLogin();
                }
            }
        }, WAIT_FOR_CONFIG_INTENT);
    }

    private boolean isDeskphoneServicesConfigured() {
        return deskPhoneServiceState == DeskPhoneServiceState.INITIALIZED;
    }

    private boolean isVantageBasic() {
        // Compares the running package name with one fixed package, for which the automatic
        // kick-off is skipped.
        return context.getPackageName().equals("com.jaltatia.android.vantage.basic");
    }

    @Override
    public HandsetManager getHandsetManager() {
        return handsetManager;
    }

    @Override
    public AudioInterface getAudioInterface() {
        return audioInterface;
    }

    @Override
    public DeskPhoneCommandHandler getDeskPhoneCommandHandler() {
        return deskphoneCommandHandler;
    }

    private boolean isPaused() {
        return configurationState == ConfigurationState.PAUSED;
    }

    private boolean isPendingAction() {
        return !pendingActionsQueue.isEmpty();
    }

    private ActionType getPendingAction() {
        // remove() throws on an empty queue, so callers check isPendingAction first.
        return pendingActionsQueue.remove();
    }

    private void addToPendingIntentQueue(final ActionType action) {
        final int actionCount = pendingActionsQueue.size();
        if (actionCount >= 5) {
            Log.w("Adding the platform intent to pending queue, which already has " + actionCount + " elements.");
        } else if (actionCount > 1) {
            Log.i("Adding the platform intent to pending queue, which already has " + actionCount + " elements.");
        } else if (actionCount > 0) {
            Log.i("Adding the platform intent to pending queue, which already has " + actionCount + " element.");
        } else {
            Log.i("Adding the platform intent to empty pending queue.");
        }

        // The action is always added, whatever the current size.
        pendingActionsQueue.add(action);
    }

    private void setConfigurationState(final ConfigurationState state) {
        // Re-entering the same state does nothing, so a second resume while READY does not replay
        // another queued action.
        if (configurationState == state) {
            return;
        }
        Log.d("Transitioning from configuration state " + configurationState + " to " + state);
        configurationState = state;

        // Each transition into READY replays at most one queued action.
        if (state == ConfigurationState.READY) {
            processPendingConfiguration();
        }
    }

    private void processPendingConfiguration() {
        // Posted rather than called directly, so the replay runs after the current synchronized
        // method has returned and its lock is released.
        handler.post(new Runnable() {
            @Override
            public void run() {
                performPendingAction();
            }
        });
    }

    private void performPendingAction() {
        // Only one action runs here. It takes the gate to IN_PROGRESS again, and its own
        // completion replays the next queued action, which drains the queue one step at a time.
        if (isPendingAction()) {
            switch (getPendingAction()) {
                case CONFIGURE:
                    deskphoneCommandHandler.onConfigurationChange();
                    break;
                case LOGIN:
                    deskphoneCommandHandler.onLogin();
                    break;
            }
        }
    }

    @Override
    synchronized public boolean isActiveSdkPhoneApp() {
        // Read once from the platform parameter and cached. Synchronized so concurrent first calls
        // compute it only once.
        if (isActivePhoneApp == null) {
            String activeCsdkBasedPhoneApp = PlatformUtil.getParameter(
                    context.getContentResolver(), "ActiveCsdkBasedPhoneApp");
            isActivePhoneApp = context.getPackageName().equals(activeCsdkBasedPhoneApp);
            Log.i("isActiveSDKPhoneApp = " + isActivePhoneApp);
        }
        return isActivePhoneApp;
    }

    @Override
    public void updateCommunicationsClient(Client client) {
        Log.i("Client reference updated " + client);
        useClient(client);
    }

    @Override
    public void sendServiceStateChange(DeskPhoneServiceType serviceType, ServiceStatus status, RegistrationError errorCode, boolean retry) {
        sendServiceStateChange(serviceType, status, errorCode.toString(), retry);
    }

    @Override
    public void sendServiceStateChange(DeskPhoneServiceType serviceType, ServiceStatus status, String errorCode, boolean retry) {
        PlatformUtil.sendServiceStateChangeIntent(context, serviceType, status, errorCode, retry);
    }

    @Override
    public void pauseConfigurationEvents() throws IllegalStateException {
        throwErrorIfUninitialized();
        Log.i("Configuration processing paused");
        // While PAUSED, new requests are queued but no timeout is started and
        // handleConfigurationFinished does not leave the paused state.
        setConfigurationState(ConfigurationState.PAUSED);
    }

    @Override
    public void resumeConfigurationEvents() throws IllegalStateException {
        throwErrorIfUninitialized();
        Log.i("Configuration processing resumed");
        // Entering READY here replays one queued action, if any.
        setConfigurationState(ConfigurationState.READY);
    }

    @Override
    public void handleOffHookEvent(final HandsetType type) {
        Log.d("handleOffHookEvent " + type);
        // The handset manager records the hook state even when the event is then dropped as a
        // conflict.
        handsetManager.handsetOffHook(type);
        if (isHookEventConflict(type)) {
            return;
        }

        deskPhoneEventListener.offHook(type);
    }

    @Override
    public void handleOnHookEvent(final HandsetType type) {
        Log.d("handleOnHookEvent " + type);
        handsetManager.handsetOnHook(type);
        if (isHookEventConflict(type)) {
            return;
        }

        deskPhoneEventListener.onHook(type);
    }

    @Override
    public void handleMuteUsbEvent() {
        Log.d("handleMuteUsbEvent");
        deskPhoneCallActionsController.processMuteUsbEvent();
    }

    @Override
    public void handleRejectEvent() {
        Log.d("handleRejectEvent");
        deskPhoneEventListener.onRejectEvent();
    }

    private boolean isHookEventConflict(final HandsetType handsetType) {
        // Only a cordless-handset event is checked. It conflicts when the audio devices list no
        // WIRELESS_HANDSET.
        if (HandsetType.CORDLESS_HANDSET == handsetType && !isWirelessHandsetExists()) {
            Log.w("conflict: got BT off hook event but no BT is currently paired and" + " connected");
            return true;
        }

        return false;
    }

    private boolean isWirelessHandsetExists() {
        // A missing audio interface or device list counts as no wireless handset.
        if (audioInterface != null && audioInterface.getDevices() != null) {

            for (final AudioDevice device : audioInterface.getDevices()) {
                if (AudioDevice.Type.WIRELESS_HANDSET == device.getType()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void handleHardButtonEvent(final HardButtonType key, final int action) {
        // Only ACTION_UP and ACTION_DOWN are forwarded; other actions are logged and dropped.
        if (action == KeyEvent.ACTION_UP) {
            deskPhoneEventListener.onKeyUp(key);
        } else if (action == KeyEvent.ACTION_DOWN) {
            deskPhoneEventListener.onKeyDown(key);
        } else {
            Log.w("Unexpected KeyEvent action " + action);
        }
    }

    @Override
    public DeskPhoneIdentityCredentialHandler getDeskPhoneIdentityCredentialHandler() {
        return deskPhoneIdentityCredentialHandler;
    }

    /**
     * Entry points for platform configuration, login and logout requests. This object is also what
     * initialize's delayed task calls.
     */
    private final DeskPhoneCommandHandler deskphoneCommandHandler = new DeskPhoneCommandHandler() {
        @Override
        public void onConfigurationChange() {
            // The first configuration event finishes initialisation: it registers with the
            // watchdog, marks the service INITIALIZED and notifies the listener. This happens even
            // if the read itself is then queued.
            if(deskPhoneServiceState == DeskPhoneServiceState.INITIALIZING) {
                registerWithPlatformWatchdogService();
                deskPhoneServiceState = DeskPhoneServiceState.INITIALIZED;
                deskPhoneEventListener.onInitialised();
            }

            // When the gate is not READY, the request is queued and nothing is read now. The read
            // result arrives in platformSocketDataListener.
            final boolean isReady = triggerConfigurationIfPossible(ActionType.CONFIGURE);
            if (isReady) {
                Log.i("Reading configuration data from platform");
                DeskPhoneSocketReader.readConfiguration(platformSocketDataListener);
            }
        }

        @Override
        public void onLogin() {
            // Same gate as configuration, so login and configuration reads never overlap.
            final boolean isReady = triggerConfigurationIfPossible(ActionType.LOGIN);
            if (isReady) {
                DeskPhoneSocketReader.readCredentials(platformSocketDataListener);
            }
        }

        @Override
        public void onLogout() {
            // Logout bypasses the gate and goes straight to the listener.
            deskPhoneEventListener.onLogout();
        }
    };

    @Override
    public void onReloadConfiguration() {
    }

    @Override
    public void onRemoteReboot() {
    }

    private void sendReloadConfig() {
    }

    private void sendRemoteReboot() {
    }

    /**
     * When the gate is READY, it moves to IN_PROGRESS and returns true. Otherwise, unless paused,
     * it moves to PENDING and starts a single timeout, and the action is queued in every case. For
     * example, if configuration arrives during a login, the state becomes PENDING with the queue
     * [CONFIGURE]. When onFinish is called, the timeout is cancelled, the state becomes READY and
     * CONFIGURE is replayed.
     */
    private synchronized boolean triggerConfigurationIfPossible(final ActionType action) {
        final boolean isReady = (configurationState == ConfigurationState.READY);
        if (isReady) {
            setConfigurationState(ConfigurationState.IN_PROGRESS);
        } else {
            if (!isPaused()) {
                if (clearPendingTask == null) {
                    clearPendingTask = new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Application failed to complete configuration in time");
                            handleConfigurationFinished();
                        }
                    };
                    handler.postDelayed(clearPendingTask, MAX_PENDING_STATE_MILLIS);
                }
                setConfigurationState(ConfigurationState.PENDING);
            }
            addToPendingIntentQueue(action);
        }
        return isReady;
    }

    private synchronized void handleConfigurationFinished() {
        // Cancels the outstanding timeout so it cannot fire after the exchange has already
        // completed.
        if (clearPendingTask != null) {
            handler.removeCallbacks(clearPendingTask);
            clearPendingTask = null;
        }

        // A pause set during the exchange is kept; the queue waits until
        // resumeConfigurationEvents.
        if (!isPaused()) {
            setConfigurationState(ConfigurationState.READY);
        }
    }

    /**
     * Handed to the app with each configuration or login payload. The app must call onFinish to
     * release the gate, or the five minute timeout does it.
     */
    private final CompletionHandler completionHandler = new CompletionHandler() {
        @Override
        public void onFinish() {
            Log.d("Application completed configuration");
            handleConfigurationFinished();
        }
    };

    /**
     * Also called when the client is replaced, so every controller and the credential handler is
     * rebuilt for the new client.
     */
    private void useClient(final Client client) {
        subscribeToCommunicationsPackage(client);

        deskPhoneCallActionsController = new DeskPhoneCallActionsController(context, client);
        deskPhoneAdminEventsController = new DeskPhoneAdminEventsController(context, client);
        microphoneNeededRequester = new MicrophoneNeededRequester(context, client);
        // The wrapper keeps its identity for callers of getAudioInterface and is only pointed at
        // the new client's audio interface.
        audioInterface.setAudioInterface(client.getMediaEngine().getAudioInterface());
        audioInterface.setAudioDeviceSelectionListener(deskPhoneCallActionsController);

        deskPhoneIdentityCredentialHandler = new DeskPhoneIdentityCredentialHandler(context, client);

        // Copies the client's log level into this library's logger.
        Log.setLogLevel(Client.getLogLevel());
    }

    private void subscribeToCommunicationsPackage(final Client client) {
        Log.d("Client created: " + client);
        client.addListener(clientListener);
    }

    /**
     * Attaches the registration listener to each user the client creates and detaches it on
     * removal. On shutdown, this listener removes itself.
     */
    private final ClientListener clientListener = new ClientListener() {
        @Override
        public void onClientShutdown(Client client) {
            Log.d("Client shutdown: " + client);
            client.removeListener(clientListener);
        }

        @Override
        public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String certificateHash, String reason) {
        }

        @Override
        public void onClientUserCreated(final Client client, final User user) {
            Log.d("User created: " + user + " in " + client);
            user.addRegistrationListener(userRegistrationListener);
        }

        @Override
        public void onClientUserRemoved(final Client client, final User user) {
            Log.d("User removed: " + user + " in " + client);
            user.removeRegistrationListener(userRegistrationListener);
        }
    };

    private final UserRegistrationListener userRegistrationListener = new UserRegistrationListener() {
        @Override
        public void onUserAllRegistrationsSuccessful(final User user) {
            // unused
        }

        @Override
        public void onUserRegistrationInProgress(final User user, final SignalingServer server) {
            // unused
        }

        @Override
        public void onUserRegistrationSuccessful(final User user, final SignalingServer server) {
            // A successful registration clears any force-logout that was deferred by
            // onUserAllRegistrationsFailed.
            deskphoneConfigurationMonitor.setVoipRegistered(true);
            deskPhoneCallActionsController.resetErrorPendingForForceLogout();

            // A success intent is sent only for servers other than the fixed default HTTP host.
            if (isSIPSignalingServer(server)) {
                sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.SUCCESS, RegistrationError.UNDEFINED,
                        false);
            } else {
                Log.d("Registration success received for HTTP, ignoring");
            }
        }

        @Override
        public void onUserRegistrationFailed(final User user, final SignalingServer server, final Exception exception) {
            final RegistrationException regEx = (RegistrationException) exception;
            // Stored for onUserAllRegistrationsFailed; nothing is broadcast for a single failure.
            lastError = regEx.getError();
        }

        @Override
        public void onUserAllRegistrationsFailed(final User user, final boolean shouldRetry) {
            deskphoneConfigurationMonitor.setVoipRegistered(false);
            // With local VoIP calls active and a server-ended error, the failure report is
            // replaced by a pending force logout. Otherwise a SIP FAIL intent carries the last
            // error and the retry flag.
            if(deskPhoneCallActionsController.hasActiveLocalVoIPCalls() && (lastError == RegistrationError.SERVER_ENDED_ERROR)){
                deskPhoneCallActionsController.setErrorPendingForForceLogout();
            } else {
                sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.FAIL, lastError, shouldRetry);
            }
        }

        @Override
        public void onUserUnregistrationInProgress(final User user, final SignalingServer server) {
            Log.d("onUserUnregistrationInProgress");
            deskphoneConfigurationMonitor.setVoipRegistered(false);
            // Registration is marked lost and resetLeds(true) is called as soon as unregistration
            // starts.
            deskPhoneCallActionsController.resetLeds(true);
        }

        @Override
        public void onUserUnregistrationComplete(final User user) {
            // unused
        }

        @Override
        public void onUserUnregistrationSuccessful(final User user, final SignalingServer server) {
            Log.d("Unregistration successful for user: " + user.getUserId());
            deskphoneConfigurationMonitor.setVoipRegistered(false);
        }

        @Override
        public void onUserUnregistrationFailed(final User user, final SignalingServer server, final Exception exception) {
            // unused
        }

        @Override
        public void onRegistrationResponsePayloadReceived(final User user, final List<MessageBodyPart> messageBodyParts, SignalingServer server) {
            // Each body part becomes its own broadcast; a null or empty list sends nothing.
            if (messageBodyParts != null && !messageBodyParts.isEmpty()) {
                for (final MessageBodyPart part : messageBodyParts) {
                    context.sendBroadcast(createIntentForPayloadPart(part));
                }
            }
            Log.d("onRegistrationResponsePayloadReceived for user: " + user.getUserId());
        }
    };

    /**
     * Broadcasts a registration carrying this package name and the action the watchdog should use
     * to restart it.
     */
    private void registerWithPlatformWatchdogService() {
        final Intent intent = new Intent();
        intent.setAction("jaltatia.intent.action.WATCHDOG_REGISTER");
        intent.putExtra("watchdog_restart_action",
                "com.jaltatia.endpoint.action.RESTART");
        intent.putExtra("watchdog_package_name", context.getPackageName());

        Log.i("Register with platform watchdog service");
        context.sendBroadcast(intent);
    }

    private void throwErrorIfUninitialized() throws IllegalStateException {
        // Throws only when the service is not INITIALIZED and the platform reports the active SDK
        // phone app on a desk phone; otherwise the call is allowed.
        if ((deskPhoneServiceState != DeskPhoneServiceState.INITIALIZED) && DeskPhonePlatformUtils.isActiveSDKPhoneAppOnDeskPhone()) {
            throw new IllegalStateException("Can not pause configuration state: " + deskPhoneServiceState.name());
        }
    }

    private static Intent createIntentForPayloadPart(final MessageBodyPart bodyPart) {
        final String encoding = bodyPart.getEncoding();
        final Charset encodingCharset;
        // Uses the part's named charset when it is non-empty and supported, and the platform
        // default otherwise.
        if ((!TextUtils.isEmpty(encoding)) && (Charset.isSupported(encoding))) {
            encodingCharset = Charset.forName(encoding);
        } else {
            encodingCharset = Charset.defaultCharset();
        }
        // Payload parts are broadcast as a SIP SUCCESS service state change with an extra data
        // field.
        final Intent intent = new Intent("com.jaltatia.endpoint.SERVICE_STATE_CHANGE");
        intent.putExtra("serviceType", DeskPhoneServiceType.SIP.toString());
        intent.putExtra("status", ServiceStatus.SUCCESS.toString());

        // check if the data can be represented as a string in the payload charset: the decoder
        // reports malformed input rather than replacing it
        try {
            final CharBuffer charBuffer = encodingCharset.newDecoder().decode(ByteBuffer.wrap(bodyPart.getData()));
            // Re-encoding checks that the decoded text maps back into the charset. Either step
            // throwing CharacterCodingException sends the raw bytes instead.
            encodingCharset.newEncoder().encode(charBuffer);
            Log.d("payload data is a string");
            // The extra holds the decoded CharBuffer as a CharSequence, decoded a second time with
            // the charset's default decoder.
            intent.putExtra("data",
                    encodingCharset.decode(ByteBuffer.wrap(bodyPart.getData())));
        } catch (final CharacterCodingException e) {
            Log.d("payload data is a byte[]");
            intent.putExtra("data", bodyPart.getData());
        }

        return intent;
    }

    private static boolean isSIPSignalingServer(final SignalingServer server) {
        // Any server whose hostname is not the fixed default counts as SIP.
        return !DEFAULT_HTTP_SERVER_IN_CSDK.equals(server.getHostname());
    }

    private static final String DEFAULT_HTTP_SERVER_IN_CSDK = "esg-name.invalid.net";

    private final PlatformSocketDataListener platformSocketDataListener = new PlatformSocketDataListener() {
        @Override
        public void onPlatformSocketDataAvailable(DeskPhoneSocketAction action, String data) {
            // The configuration monitor gets the raw data, while the listener gets configuration
            // with the PKCS12 values masked. Credentials are passed to the listener as they were
            // read.
            switch (action) {
                case READ_CONFIGURATION:
                    deskphoneConfigurationMonitor.onNewConfiguration(data);
                    String maskedData = maskCredentials(data);
                    deskPhoneEventListener.onConfigurationChange(maskedData, completionHandler);
                    break;
                case READ_CREDENTIALS:
                    deskphoneConfigurationMonitor.onNewLoginCredentials(data);
                    deskPhoneEventListener.onLogin(data, completionHandler);
                    break;
            }
        }
    };
}
