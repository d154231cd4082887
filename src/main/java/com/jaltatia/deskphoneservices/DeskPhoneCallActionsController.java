/*
 * Keeps the desk phone's LEDs in step with the client, its call and voice-messaging services, each
 * call and the selected audio device, by broadcasting one LED-control intent per LED change. The
 * constructor registers with the client and clears every LED. When a user is created, the
 * controller subscribes to that user's call and voice-messaging services. Each incoming or created
 * call then gets this object as its listener until onCallEnded removes it. Most call events go
 * through processCallStateForButtonLeds, which picks the transducer, mute, hook, ring and hold
 * LEDs from the call's state, the active audio device and the other calls, while
 * processMWILedEvent drives the message-waiting LED from isMWI and any ringing or ignored call.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltatia.clientservices.call.AllowedVideoDirection;
import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallEndReason;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallListener;
import com.jaltatia.clientservices.call.CallPrecedenceLevel;
import com.jaltatia.clientservices.call.CallPreemptionReason;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingServiceListener;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingStatusParameters;
import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listener that is responsible for handling the led interactions according to the call's actions and events.
 */
class DeskPhoneCallActionsController implements ClientListener, CallServiceListener,
        VoiceMessagingServiceListener, CallListener, AudioDeviceSelectionChangeListener {

    /**
     * On and off intervals sent only for LedState.BLINK; the steady states send the pairs 1/0 and
     * 0/1 instead.
     */
    private static final int LED_BLINK_ON_TIME_MS = 500;
    private static final int LED_BLINK_OFF_TIME_MS = 500;
    /**
     * LED ids go out as the intent's "id" extra; ids 5 to 8 form the USB group that sendLEDIntent
     * drops while the telecom service is not in use.
     */
    private static final int MWI_LED_ID = 0;
    private static final int HEADSET_LED_ID = 1;    // ON for Headset or Bluetooth.
    private static final int SPEAKER_LED_ID = 2;
    private static final int AMUTE_LED_ID = 3;      // Microphone (Audio).
    private static final int VMUTE_LED_ID = 4;      // Video.
    private static final int USB_HEADSET_MUTE_LED_ID = 5;
    private static final int USB_HEADSET_HOOK_LED_ID = 6;
    private static final int USB_HEADSET_RING_LED_ID = 7;
    private static final int USB_HEADSET_HOLD_LED_ID = 8;
    /**
     * Device types whose selection may light a transducer LED; for any other type, such as
     * HANDSET, processCallStateForButtonLeds sends STEADY_OFF to the LED it would otherwise turn
     * on.
     */
    private static final Set<AudioDevice.Type> TRANSDUCERS_WITH_LEDS = Collections
            .unmodifiableSet(EnumSet.of(AudioDevice.Type.WIRED_HEADSET, AudioDevice.Type.USB_HEADSET,
                    AudioDevice.Type.SPEAKER, AudioDevice.Type.BLUETOOTH_HEADSET, AudioDevice.Type.WIRED_SPEAKER,
                    AudioDevice.Type.RJ9_HEADSET));

    /**
     * Set in onClientUserCreated and nulled in onClientUserRemoved, so both are null before a user
     * exists and after it is removed; either may also stay null if the user has no such service.
     */
    private VoiceMessagingService voiceMessagingService;
    private CallService callService;
    private final Context context;
    /**
     * Last message-waiting flag reported by the voice-messaging service; it decides the MWI LED
     * only while no call is ringing or ignored.
     */
    private boolean isMWI;
    /**
     * Taken from the client's media engine in the constructor and nulled on client shutdown; read
     * to find the currently active audio device.
     */
    private AudioInterface audioInterface;
    /**
     * Raised by setErrorPendingForForceLogout and consumed in onCallEnded, which reports the SIP
     * failure once no active local call remains.
     */
    private boolean errorPending = false;


    /**
     * Constructor.
     * 
     * @param context
     *            Application context.
     * @param client
     *            Client instance.
     */
    DeskPhoneCallActionsController(Context context, Client client) {
        // Every LED broadcast is sent through this context.
        this.context = context;
        // Registering here is what later delivers onClientUserCreated, which is where the call and
        // voice-messaging services get wired up.
        client.addListener(DeskPhoneCallActionsController.this);
        // Read once at construction, so the audio interface must exist by the time this controller
        // is created.
        audioInterface = client.getMediaEngine().getAudioInterface();
        // Reset all LEDs - must reset the MWI as well because
        // it might have been on before the process was killed
        resetLeds(true);
    }


    /**
     * Counts any state from INITIATING through FAR_END_RENEGOTIATING as active, held calls
     * included; IDLE, ENDED, FAILED and every other state, such as IGNORED, are inactive.
     */
    private static boolean isCallActive(Call call) {
        switch (call.getState()) {
            case INITIATING:
            case REMOTE_ALERTING:
            case ALERTING:
            case ESTABLISHED:
            case HOLDING:
            case HELD:
            case UNHOLDING:
            case TRANSFERRING:
            case BEING_TRANSFERRED:
            case RENEGOTIATING:
            case FAR_END_RENEGOTIATING:
                return true;
            case IDLE:
            case ENDED:
            case FAILED:
            default:
                return false;
        }
    }


    // ////////////////////////////////////////////////////////
    // /////////////////// ClientListener ////////////////////
    // ////////////////////////////////////////////////////////

    /**
     * @see ClientListener#onClientShutdown
     */
    @Override
    public void onClientShutdown(Client client) {
        // After shutdown the audio interface is gone, so paths that read the active device must
        // not run past this point.
        audioInterface = null;
    }


    /**
     * Subscribes to whichever services the new user offers; a null service is simply left
     * unsubscribed, and the guarded paths that check callService then do nothing.
     */
    @Override
    public void onClientUserCreated(Client client, User user) {
        voiceMessagingService = user.getVoiceMessagingService();

        if (voiceMessagingService != null) {
            // Add a listener to listen to voice messaging events:
            voiceMessagingService.addListener(DeskPhoneCallActionsController.this);
        }

        callService = user.getCallService();

        if (callService != null) {
            // Add a listener to listen to call service events:
            callService.addListener(DeskPhoneCallActionsController.this);
        }

        Log.d("CallService=" + callService + ", VoiceMessagingService=" + voiceMessagingService);

    }


    /**
     * @see ClientListener#onIdentityCertificateEnrollmentFailed
     */
    @Override
    public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String errorType, String message) {
        // NOP
    }


    /**
     * The audio-mute LED follows the call's mute flag. The video-mute LED lights only when the
     * call has a video channel list and is in RECEIVE_ONLY mode. A null call leaves both LEDs
     * unchanged.
     */
    private void handleMuteLedsAccordingToCallState(Call call) {
        if (call != null) {
            sendLEDIntent(AMUTE_LED_ID, (call.isAudioMuted()) ? LedState.STEADY_ON : LedState.STEADY_OFF);
            sendLEDIntent(VMUTE_LED_ID, ((call.getVideoChannels() != null && call.getVideoMode() == VideoMode.RECEIVE_ONLY) ? LedState.STEADY_ON : LedState.STEADY_OFF));
        }
    }


    /**
     * Undoes onClientUserCreated in reverse: detach, drop the references, then clear every LED
     * including MWI, since no user means no pending messages to show.
     */
    @Override
    public void onClientUserRemoved(Client client, User user) {
        if (voiceMessagingService != null) {

            voiceMessagingService.removeListener(this);
        }

        if (callService != null) {
            callService.removeListener(this);
        }

        voiceMessagingService = null;
        callService = null;

        resetLeds(true);
    }


    /**
     * Resets all the LEDs.
     * 
     * @param resetMWI
     *            - should reset the MWI LED as well?
     */
    void resetLeds(boolean resetMWI) {
        // isMWI is cleared together with the LED so that a later processMWILedEvent does not
        // relight a stale indication.
        if (resetMWI) {
            sendLEDIntent(MWI_LED_ID, LedState.STEADY_OFF);
            isMWI = false;
        }
        // The USB LEDs are cleared along with the rest; sendLEDIntent silently drops them when the
        // telecom service is not in use.
        sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(AMUTE_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(USB_HEADSET_MUTE_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(USB_HEADSET_RING_LED_ID, LedState.STEADY_OFF);
        sendLEDIntent(USB_HEADSET_HOLD_LED_ID, LedState.STEADY_OFF);
    }


    // //////////////////////////////////////////////////////////
    // ///////////////// CallServiceListener ////////////////////
    // //////////////////////////////////////////////////////////

    /**
     * @see CallListener#onCallServiceAvailable
     */
    @Override
    public void onCallServiceAvailable(Call call) {
        // NOP
    }


    /**
     * @see CallServiceListener#onCallServiceCapabilityChanged
     */
    @Override
    public void onCallServiceCapabilityChanged(CallService callService) {
        // NOP
    }


    /**
     * @see CallListener#onCallServiceUnavailable
     */
    @Override
    public void onCallServiceUnavailable(Call call) {
        // NOP
    }


    /**
     * @see CallServiceListener#onIncomingCallReceived
     */
    @Override
    public void onIncomingCallReceived(CallService callService, Call call) {
        // Subscribe first so later state changes of this call arrive; the MWI refresh makes the
        // MWI LED blink while this call is ringing.
        Log.d("onIncomingCallReceived");
        call.addListener(DeskPhoneCallActionsController.this);
        processMWILedEvent();
        processCallStateForButtonLeds(call);
    }


    /**
     * @see CallServiceListener#onIncomingCallUndelivered
     */
    @Override
    public void onIncomingCallUndelivered(CallService callService, Call call) {
        // NOP
    }


    /**
     * @see CallServiceListener#onStartCallRequestReceived
     */
    @Override
    public void onStartCallRequestReceived(CallService callService, Call call, VideoMode videoMode) {
        // NOP
    }


    /**
     * @see CallServiceListener#onAcceptCallRequestReceived
     */
    @Override
    public void onAcceptCallRequestReceived(CallService callService, Call call, VideoMode videoMode) {
        // NOP
    }


    @Override
    public void onCallCreated(CallService callService, Call call) {
        Log.d("onCallCreated");
        // The callService parameter shadows the field here, but areAnyUnIgnoredLocalCalls and
        // processCallStateForButtonLeds both read the field.
        call.addListener(DeskPhoneCallActionsController.this);

        // Configuration processing is paused while any local call other than an ignored one
        // exists; onCallRemoved resumes it once none remain.
        if (areAnyUnIgnoredLocalCalls()) {
            Log.d("Pause the configuration processing for ongoing calls");
            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                deskPhoneService.pauseConfigurationEvents();
            }
        }

        processCallStateForButtonLeds(call);
    }


    public void processMuteUsbEvent() {
        // This runs only when no calls exist; with any call present, the mute LED is owned by the
        // call-state handling and is left untouched. Before a user exists there are no calls.
        if (callService != null && !callService.getCalls().isEmpty()) {
            Log.w("processMuteUsbEvent while there are calls");
            return;
        }

        // Simulate a MUTE press-n-release event
        sendLEDIntent(USB_HEADSET_MUTE_LED_ID, LedState.STEADY_ON);
        // The on and off broadcasts go out back to back with no delay between them, and like every
        // USB LED both are dropped while the telecom service is not in use.
        sendLEDIntent(USB_HEADSET_MUTE_LED_ID, LedState.STEADY_OFF);
    }


    /**
     * Central LED decision for one call, called from most call events. A null call clears the call
     * LEDs only when no local call is active. A remote call changes nothing. Otherwise the case
     * for the call's state decides. The method expects callService and audioInterface to be set.
     */
    private void processCallStateForButtonLeds(Call call) {
        // No Call - turn off only if there are no active VoIP Calls
        if (call == null) {
            // Held calls count as active in isCallActive, so a held local call keeps its LEDs when
            // this runs with a null call.
            if (!hasActiveLocalVoIPCalls()) {
                Log.w("processCallStateForButtonLeds: on active calls - turning off all call leds");
                resetLeds(false);
            }
            return;
        }

        // If this is a remote call - then no need to change any leds
        if (call.isRemote()) {
            Log.w("processCallStateForButtonLeds: call is remote no need to change any led");
            return;
        }

        // While there is no active audio device, speaker is assumed by default.
        AudioDevice.Type audioDeviceType = AudioDevice.Type.SPEAKER;
        if (audioInterface.getActiveDevice() != null) {
            audioDeviceType = audioInterface.getActiveDevice().getType();
        } else {
            Log.e("getActiveDevice returned null. Remains with SPEAKER");
        }

        // Example: WIRED_SPEAKER gives isTransducerWithLED true and isSpeaker true, so ledId is
        // SPEAKER_LED_ID and the headset LED is the other one; HANDSET gives false and false, so
        // ledId is HEADSET_LED_ID but is later sent STEADY_OFF.
        boolean isTransducerWithLED = TRANSDUCERS_WITH_LEDS.contains(audioDeviceType);
        boolean isSpeaker = audioDeviceType == AudioDevice.Type.SPEAKER || audioDeviceType == AudioDevice.Type.WIRED_SPEAKER;
        boolean isUsbDevice = audioDeviceType == AudioDevice.Type.USB_HEADSET;
        // Only the speaker, built-in or wired, has its own LED; every other device type maps to the
        // headset LED. For a type outside TRANSDUCERS_WITH_LEDS, such as the handset, the chosen
        // LED is turned off instead of on.
        int ledId = isSpeaker ? SPEAKER_LED_ID : HEADSET_LED_ID;   // Type is wired headset, bluetooth headset, USB headset or handset
        int otherTransducerLEDId = isSpeaker ? HEADSET_LED_ID : SPEAKER_LED_ID;

        Log.d("processCallStateForButtonLeds: ledId=" + ledId + " isSpeaker=" + isSpeaker +
                " state=" + call.getState() + " remoteAddress=" + call.getRemoteAddress() + " remote number=" + call.getRemoteNumber());

        // Read once before the switch; the HELD, UNHOLDING, IDLE and ENDED cases all judge against
        // this same active call.
        Call activeCall = callService.getActiveCall();
        switch (call.getState()) {
            case ESTABLISHED:
                // Only video calls touch the video-mute LED here; it is off while the call sends
                // video and on, for example, in RECEIVE_ONLY mode.
                if (call.getVideoMode() != VideoMode.NONE) {
                    sendLEDIntent(VMUTE_LED_ID, isCallSendingVideo(call) ? LedState.STEADY_OFF : LedState.STEADY_ON);
                }
                // An established call is no longer ringing
                sendLEDIntent(USB_HEADSET_RING_LED_ID, LedState.STEADY_OFF);
                // Falling through to REMOTE_ALERTING
            case REMOTE_ALERTING:
                // Turn on the relevant mute led.
                sendLEDIntent(AMUTE_LED_ID, call.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);

                // Turn on the selected transducer led.
                sendLEDIntent(ledId, isTransducerWithLED ? LedState.STEADY_ON : LedState.STEADY_OFF);
                // Turn off the other transducer led.
                sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                // The hook LED lights only for a USB headset; for any other device it is turned
                // off.
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, isUsbDevice ? LedState.STEADY_ON : LedState.STEADY_OFF);
                // ESTABLISHED reaches this break after running the REMOTE_ALERTING steps as well.
                break;

            case ALERTING:
                // Only the ring LED reacts here; the ringing blink of the MWI LED is set
                // separately by processMWILedEvent.
                sendLEDIntent(USB_HEADSET_RING_LED_ID, LedState.STEADY_ON);
                break;

            // The test reduces to a non-null active call that is either local or accompanied by an
            // initiating call; example: an active remote call with nothing initiating takes the
            // else branch.
            case HELD:
                // If another local call is active (or a call is initiating), the mute leds follow the active call
                if (((activeCall != null && !activeCall.isRemote()) || callService.hasInitiatingCall()) && activeCall != null) {
                    // Turn on only relevant mute led if there is an active call. Don't change transducer LED.
                    sendLEDIntent(AMUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    // sendUSBLEDIntent sends the USB mute LED only while a USB headset is the
                    // active device.
                    sendUSBLEDIntent(USB_HEADSET_MUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    // Video mute follows the active call: off when that call sends video or has
                    // none, on otherwise.
                    sendLEDIntent(VMUTE_LED_ID, isCallSendingVideo(activeCall) ? LedState.STEADY_OFF : LedState.STEADY_ON);
                } else {
                    // Turn on the relevant mute led. (and turn off the opposite one).
                    sendLEDIntent(AMUTE_LED_ID, call.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendUSBLEDIntent(USB_HEADSET_MUTE_LED_ID, call.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    // With no local active call, the held call's own mute state is shown and its
                    // transducer, hook and ring LEDs are cleared.
                    sendLEDIntent(VMUTE_LED_ID, (call.getVideoMode() == VideoMode.RECEIVE_ONLY) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(USB_HEADSET_RING_LED_ID, LedState.STEADY_OFF);

                    // Turn off all transducer leds
                    sendLEDIntent(ledId, LedState.STEADY_OFF);
                    sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                    sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);

                    // Putting the only call on hold
                    if (activeCall == null) {
                        // The hold LED lights only when no call is active at all, and only on an
                        // active USB headset.
                        sendUSBLEDIntent(USB_HEADSET_HOLD_LED_ID, LedState.STEADY_ON);
                    }
                }

                break;

            // The hold LED is cleared only once some call is active again; with no active call it
            // keeps its state.
            case UNHOLDING:
                if (activeCall != null) {
                    sendUSBLEDIntent(USB_HEADSET_HOLD_LED_ID, LedState.STEADY_OFF);
                }
                break;

            // Only an outgoing call that has no remote address yet is handled; an incoming IDLE
            // call, or one with an address, leaves the LEDs unchanged.
            case IDLE:
                // Only outgoing calls that have no remote address yet are relevant
                if (TextUtils.isEmpty(call.getRemoteAddress()) && !call.isIncoming()) {
                    // The transducer LED lights only while a local call is active or one is
                    // initiating; otherwise both transducer LEDs and the hook LED go off.
                    boolean hasLocalCall = (activeCall != null && !activeCall.isRemote()) || callService.hasInitiatingCall();
                    sendLEDIntent(ledId, (isTransducerWithLED && hasLocalCall) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                    sendLEDIntent(USB_HEADSET_HOOK_LED_ID, (isUsbDevice && hasLocalCall) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                }
                break;

            // If no calls remain, every LED but MWI is cleared and the method returns without
            // looking at other calls.
            case ENDED:
                if (callService.getCalls().isEmpty()) {
                    // No Calls - Turn off all leds
                    resetLeds(false);
                    return;
                }
                /*
                 * There are more calls:
                 * - In case an active call exists - handle it
                 */
                if (activeCall != null) {
                    // Turn on the relevant transducer led. (and turn off the opposite one).
                    sendLEDIntent(ledId, isTransducerWithLED ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                    sendLEDIntent(USB_HEADSET_HOOK_LED_ID, isUsbDevice ? LedState.STEADY_ON : LedState.STEADY_OFF);

                    // Turn on only relevant mute led.
                    sendLEDIntent(AMUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendUSBLEDIntent(USB_HEADSET_MUTE_LED_ID, activeCall.isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, (activeCall.getVideoMode() == VideoMode.RECEIVE_ONLY) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    return;
                }

                // No Active Call - turn off all transducer leds
                if (!callService.hasInitiatingCall()) {
                    // While a call is initiating, the transducer LEDs are left as they are so the
                    // call being set up keeps its indication.
                    sendLEDIntent(ledId, LedState.STEADY_OFF);
                    sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                    sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);
                }

                // Exactly one remaining call, typically on hold, shows its own mute states. Two or
                // more, for example two held calls, turn all mute LEDs off because none of them is
                // the obvious one.
                Collection<Call> calls = callService.getCalls();
                if (calls == null) {
                    Log.e("getCalls Returned NULL");
                } else if (!calls.isEmpty() && calls.size() <= 1) {
                    // There is a single hold call
                    sendLEDIntent(AMUTE_LED_ID, calls.iterator().next().isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendUSBLEDIntent(USB_HEADSET_MUTE_LED_ID, calls.iterator().next().isAudioMuted() ? LedState.STEADY_ON : LedState.STEADY_OFF);
                    sendLEDIntent(VMUTE_LED_ID, (calls.iterator().next().getVideoMode() == VideoMode.RECEIVE_ONLY) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                } else {
                    sendLEDIntent(AMUTE_LED_ID, LedState.STEADY_OFF);
                    // The USB mute LED is sent through sendUSBLEDIntent, so it changes only while
                    // a USB headset is active.
                    sendUSBLEDIntent(USB_HEADSET_MUTE_LED_ID, LedState.STEADY_OFF); // HOLD CALL
                    sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);
                }

                break;

            // The transducer and hook LEDs stay on only while calls remain, and then only for a
            // device with an LED; execution then falls into default, which only breaks.
            case FAILED:
                // Keep the selected transducer led on only while other calls remain.
                sendLEDIntent(ledId, (isTransducerWithLED && !callService.getCalls().isEmpty()) ? LedState.STEADY_ON : LedState.STEADY_OFF);
                sendLEDIntent(otherTransducerLEDId, LedState.STEADY_OFF);
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, (isUsbDevice && !callService.getCalls().isEmpty()) ? LedState.STEADY_ON : LedState.STEADY_OFF);

            default:
                break;
        }
    }


    /**
     * @see CallServiceListener#onCallRemoved
     */
    @Override
    public void onCallRemoved(CallService callService, Call call) {
        // The MWI LED is refreshed first because the removed call may have been the ringing or
        // ignored call that made it blink.
        Log.d("onCallRemoved " + call);

        processMWILedEvent();

        // Once no local non-ignored call remains, configuration processing resumes and all call
        // LEDs are cleared before the removed call itself is processed.
        if (!areAnyUnIgnoredLocalCalls()) {
            Log.d("Resume the configuration processing and reset K155 button leds after all calls are ended");
            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                deskPhoneService.resumeConfigurationEvents();
            }
            resetLeds(false);
        }

        // Runs after the reset, so the removed call's state, for example ENDED with calls left,
        // can relight LEDs for the remaining calls.
        processCallStateForButtonLeds(call);
    }


    /**
     * The new active call may be null, which processCallStateForButtonLeds treats as "no call".
     */
    @Override
    public void onActiveCallChanged(CallService callService, Call call) {
        processCallStateForButtonLeds(call);
    }


    /**
     * @see CallListener#onCallRemoteAlerting
     */
    @Override
    public void onCallRemoteAlerting(Call call, boolean isEarlyMedia) {
        // Ringback on an outgoing call lights the mute and transducer LEDs through the
        // REMOTE_ALERTING case.
        processCallStateForButtonLeds(call);
    }


    /**
     * @see CallListener#onCallQueued
     */
    @Override
    public void onCallQueued(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallEstablished
     */
    @Override
    public void onCallEstablished(Call call) {
        // An answered call is no longer ringing, so the MWI LED may leave its blink before the
        // button LEDs are updated.
        Log.d("onCallEstablished: " + call);
        processMWILedEvent();
        processCallStateForButtonLeds(call);
    }


    /**
     * @see CallListener#onCallHeld
     */
    @Override
    public void onCallHeld(Call call) {
        // The HELD case decides whether the mute LEDs follow this call or another active one.
        processCallStateForButtonLeds(call);
    }


    /**
     * @see CallListener#onCallUnheld
     */
    @Override
    public void onCallUnheld(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallHeldRemotely
     */
    @Override
    public void onCallHeldRemotely(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallUnheldRemotely
     */
    @Override
    public void onCallUnheldRemotely(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallRemoteAddressChanged
     */
    @Override
    public void onCallRemoteAddressChanged(Call call, String newAddr, String oldAddr) {
        // NOP
    }


    /**
     * @see CallListener#onCallAllowedVideoDirectionChanged
     */
    @Override
    public void onCallAllowedVideoDirectionChanged(Call call, AllowedVideoDirection videoDirection) {
        // NOP
    }


    /**
     * @see CallListener#onCallExtraPropertiesChanged
     */
    @Override
    public void onCallExtraPropertiesChanged(Call call, Map<String, String> properties) {
        // NOP
    }


    /**
     * @see CallListener#onCallCapabilitiesChanged
     */
    @Override
    public void onCallCapabilitiesChanged(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallEnded
     */
    @Override
    public void onCallEnded(Call call, CallEndReason endReason) {
        // LEDs are updated while this object is still registered; the listener is removed
        // afterwards, so this call sends no further events here.
        Log.d("onCallEnded: " + call);
        processMWILedEvent();
        processCallStateForButtonLeds(call);
        call.removeListener(this);

        // If a forced logout is pending and no active local VoIP calls remain,
        // report the SIP service failure now.
        if (errorPending && !hasActiveLocalVoIPCalls()) {
            // Cleared before the report so the failure is reported once even if more calls end
            // later.
            errorPending = false;

            DeskPhoneService deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
            if (deskPhoneService != null) {
                // The registration error sent here is fixed rather than taken from the end reason
                // of this call.
                deskPhoneService.sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.FAIL, RegistrationError.SERVER_ENDED_ERROR, false);
            }

        }
    }


    /**
     * @see CallListener#onCallIncomingVideoAddRequestReceived
     */
    @Override
    public void onCallIncomingVideoAddRequestReceived(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallIncomingVideoAddRequestAccepted
     */
    @Override
    public void onCallIncomingVideoAddRequestAccepted(Call call, VideoChannel videoChannel) {
        // NOP
    }


    /**
     * @see CallListener#onCallIncomingVideoAddRequestDenied
     */
    @Override
    public void onCallIncomingVideoAddRequestDenied(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallIncomingVideoAddRequestTimedOut
     */
    @Override
    public void onCallIncomingVideoAddRequestTimedOut(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallDenied
     */
    @Override
    public void onCallDenied(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallIgnored
     */
    @Override
    public void onCallIgnored(Call call) {
        // Ignoring changes no LED here; the ignored call keeps the MWI LED blinking until it is
        // removed.
        Log.d("onCallIgnored: " + call);
    }


    /**
     * @see CallListener#onCallFailed
     */
    @Override
    public void onCallFailed(Call call, CallException callException) {
        // The FAILED case keeps the transducer LED on only while other calls remain.
        Log.d("onCallFailed: " + call);
        processCallStateForButtonLeds(call);
    }

    /**
     * @see CallListener#onCallRedirected
     */
    @Override
    public void onCallRedirected(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallStarted
     */
    @Override
    public void onCallStarted(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallDigitCollectionCompleted
     */
    @Override
    public void onCallDigitCollectionCompleted(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallDigitCollectionPlayDialTone
     */
    @Override
    public void onCallDigitCollectionPlayDialTone(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallSpeakerSilenceStatusChanged
     */
    @Override
    public void onCallSpeakerSilenceStatusChanged(Call call, boolean silenced) {
        // NOP
    }


    /**
     * @see CallListener#onCallAudioMuteStatusChanged
     */
    @Override
    public void onCallAudioMuteStatusChanged(Call call, boolean isAudioMuted) {
        // The USB mute LED goes straight to sendLEDIntent rather than through sendUSBLEDIntent, so
        // it changes whatever device is active, unless the telecom service is not in use.
        Log.d("onCallAudioMuteStatusChanged");

        sendLEDIntent(AMUTE_LED_ID, isAudioMuted ? LedState.STEADY_ON : LedState.STEADY_OFF);
        sendLEDIntent(USB_HEADSET_MUTE_LED_ID, isAudioMuted ? LedState.STEADY_ON : LedState.STEADY_OFF);
    }


    /**
     * @see CallListener#onCallConferenceStatusChanged
     */
    @Override
    public void onCallConferenceStatusChanged(Call call, boolean isConference) {
        // NOP
    }


    /**
     * @see CallListener#onCallPrecedenceLevelChanged
     */
    @Override
    public void onCallPrecedenceLevelChanged(Call call, CallPrecedenceLevel precedenceLevel) {
        // NOP
    }


    /**
     * @see CallListener#onCallPreempted
     */
    @Override
    public void onCallPreempted(Call call, CallPreemptionReason reason, boolean doRetry) {
        // NOP
    }


    /**
     * @see CallListener#onCallParticipantMatchedContactsChanged
     */
    @Override
    public void onCallParticipantMatchedContactsChanged(Call call) {
        // NOP
    }


    /**
     * @see CallListener#onCallJoined
     */
    @Override
    public void onCallJoined(Call call) {
        // NOP
    }

    /**
     * @see CallListener#onCallVideoChannelsUpdated
     */
    @Override
    public void onCallVideoChannelsUpdated(Call call, List<VideoChannel> videoChannels) {
        // A video-muted call takes precedence and lights the LED; otherwise it is turned off only
        // if hasActiveVideoCall holds, else it is left unchanged.
        if (hasVideoMutedCall())
            sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_ON);
        else
            if (hasActiveVideoCall())
                sendLEDIntent(VMUTE_LED_ID, LedState.STEADY_OFF);

    }

    /**
     * Defers the SIP failure report to onCallEnded so that it waits until local calls have
     * finished.
     */
    public void setErrorPendingForForceLogout() {
        errorPending = true;
    }

    /**
     * Drops a deferred failure so that onCallEnded reports nothing.
     */
    public void resetErrorPendingForForceLogout() {
        errorPending = false;
    }

    /**
     * False without a call service; otherwise true as soon as one local call is in a state
     * isCallActive accepts, held calls included.
     */
    public boolean hasActiveLocalVoIPCalls() {
        if (callService == null) {
            return false;
        }

        for (Call call : callService.getCalls()) {
            if (!call.isRemote() && isCallActive(call)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Because isCallSendingVideo returns true for calls without video, any local call in NONE or
     * DISABLE mode also counts here, whatever its state.
     */
    private boolean hasActiveVideoCall() {
        if (callService == null) {
            return false;
        }

        for (Call call : callService.getCalls()) {
            if (!call.isRemote() && isCallSendingVideo(call)) {
                return true;
            }
        }

        return false;
    }


    /**
     * True for a local ESTABLISHED call with at least one video channel when the call mode, or the
     * first channel's negotiated or requested direction, is RECEIVE_ONLY; later channels are not
     * checked.
     */
    private boolean hasVideoMutedCall() {
        if (callService == null) {
            return false;
        }

        for (Call call : callService.getCalls()) {
            // Read before the state checks, but used only once a call has passed them.
            VideoMode videoMode = call.getVideoMode();
            if (!call.isRemote() && call.getState() == CallState.ESTABLISHED && call.getVideoChannels() != null && !call.getVideoChannels().isEmpty()) {
                VideoChannel channel = call.getVideoChannels().get(0);
                if (videoMode == VideoMode.RECEIVE_ONLY || channel.getNegotiatedDirection() == MediaDirection.RECEIVE_ONLY || channel.getRequestedDirection() == MediaDirection.RECEIVE_ONLY) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns true for a null call or for NONE or DISABLE mode, so callers turn the video-mute LED
     * off. It returns true for an ESTABLISHED call with channels in SEND_RECEIVE or SEND_ONLY
     * mode. It returns false otherwise, for example for RECEIVE_ONLY mode or for a video call not
     * yet established.
     */
    private boolean isCallSendingVideo(Call call) {
        if (call == null || call.getVideoMode() == VideoMode.DISABLE || call.getVideoMode() == VideoMode.NONE) {
            return true;
        }

        if (call.getState() == CallState.ESTABLISHED && call.getVideoChannels() != null && !call.getVideoChannels().isEmpty()) {
            if (call.getVideoMode() == VideoMode.SEND_RECEIVE || call.getVideoMode() == VideoMode.SEND_ONLY) {
                return true;
            }
        }

        return false;
    }


    // ////////////////////////////////////////////////////////
    // ////////////// VoiceMessagingServiceListener ///////////
    // ////////////////////////////////////////////////////////
    @Override
    public void onMessageWaitingStatusChanged(VoiceMessagingService service,
                                              VoiceMessagingStatusParameters parameters) {

        // The flag is stored before the refresh so getMWILedState sees the new value; a ringing or
        // ignored call still overrides it with a blink.
        isMWI = parameters.getMessageWaiting();
        processMWILedEvent();
    }


    /**
     * @see VoiceMessagingServiceListener#onVoiceMessagingServiceAvailable
     */
    @Override
    public void onVoiceMessagingServiceAvailable(VoiceMessagingService service) {
        // NOP
    }


    /**
     * @see VoiceMessagingServiceListener#onVoiceMessagingServiceUnavailable
     */
    @Override
    public void onVoiceMessagingServiceUnavailable(VoiceMessagingService service) {
        // NOP
    }


    /**
     * @see VoiceMessagingServiceListener#onVoicemailNumberChanged
     */
    @Override
    public void onVoicemailNumberChanged(VoiceMessagingService service, String voicemailNumber) {
        // NOP
    }


    /**
     * Example: with isMWI true and one ALERTING call the LED blinks; once that call is removed the
     * same refresh shows STEADY_ON.
     */
    private void processMWILedEvent() {
        // Check if there are no Incoming or Ignored Calls
        boolean areAnyIncomingRingingOrIgnoredCalls = areAnyIncomingRingingOrIgnoredCalls();

        Log.i("Incoming / Ignored call state: " + areAnyIncomingRingingOrIgnoredCalls);
        sendLEDIntent(MWI_LED_ID, areAnyIncomingRingingOrIgnoredCalls ? LedState.BLINK
                : getMWILedState());
    }


    /**
     * Reads the callService field without a null check, so it runs only after a user with a call
     * service exists; returns at the first ALERTING or IGNORED call.
     */
    private boolean areAnyIncomingRingingOrIgnoredCalls() {
        boolean areAnyIncomingRingingOrIgnoredCalls = false;
        // Both ALERTING and IGNORED calls are relevant
        for (Call call : callService.getCalls()) {

            switch (call.getState()) {
                case ALERTING:
                case IGNORED:
                    areAnyIncomingRingingOrIgnoredCalls = true;
                    break;
                default:
                    break;
            }
            if (areAnyIncomingRingingOrIgnoredCalls) {
                return true;
            }
        }
        return false;
    }

    /* Checks for local calls that are not ignored */
    private boolean areAnyUnIgnoredLocalCalls() {
        // Remote calls and ignored calls are excluded; example: a single ignored incoming call
        // gives false, so configuration processing is not paused for it.
        for (Call call : callService.getCalls()) {
            CallState state = call.getState();
            if (!call.isRemote() && state != CallState.IGNORED) {
                return true;
            }
        }
        return false;
    }


    /**
     * The steady state shown when no call is ringing or ignored.
     */
    private LedState getMWILedState() {
        Log.i("MWI State is " + (isMWI ? "on" : "off"));
        return isMWI ? LedState.STEADY_ON : LedState.STEADY_OFF;
    }


    /**
     * Each call broadcasts a fresh intent with no check against the LED's current state, so
     * repeated calls resend the same state.
     */
    private void sendLEDIntent(int ledId, LedState status) {
        Log.i("Setting LED " + ledId + " State to " + status);
        // The log above is written even for a USB LED that is then dropped here.
        if (!TelecomServiceLibrary.isTelecomServiceInUse() && isUsbRelatedLed(ledId)) {
            return;
        }
        // A status that matches no case would leave both intervals at zero.
        int onTime = 0;
        int offTime = 0;
        switch (status) {
            case STEADY_ON:
                onTime = 0x1;
                offTime = 0x0;
                break;
            case STEADY_OFF:
                onTime = 0x0;
                offTime = 0x1;
                break;
            case BLINK:
                onTime = LED_BLINK_ON_TIME_MS;
                offTime = LED_BLINK_OFF_TIME_MS;
                break;
        }
        // The receiver gets the LED id plus the on and off intervals chosen above; the state
        // itself is not sent.
        Intent i = new Intent("com.jaltatia.endpoint.platform.LED_CONTROL");
        i.putExtra("id", ledId);
        i.putExtra("com.jaltatia.endpoint.platform.status_on_time_interval", onTime);
        i.putExtra("com.jaltatia.endpoint.platform.status_off_time_interval", offTime);
        context.sendBroadcast(i);
    }


    /*
     * Send USB led only if usb device is active
     */
    private void sendUSBLEDIntent(int ledId, LedState status) {

        // Speaker is assumed while there is no active audio device
        AudioDevice.Type audioDeviceType = AudioDevice.Type.SPEAKER;
        // With no active device, speaker is assumed, so nothing is sent.
        if (audioInterface.getActiveDevice() != null) {
            audioDeviceType = audioInterface.getActiveDevice().getType();
        } else {
            Log.d("getActiveDevice returned null. We stay with speaker");
        }

        Log.d("sendUSBLEDIntent " + ledId + " state = " + status + "audioDeviceType = " + audioDeviceType.name());
        // Any device other than a USB headset drops the update, which keeps USB-only LEDs
        // unchanged while another device is in use.
        if (audioDeviceType == AudioDevice.Type.USB_HEADSET) {
            sendLEDIntent(ledId, status);
        }
    }

    // ////////////////// AudioDeviceSelectionChangeListener //////////////////

    /** {@inheritDoc} */
    @Override
    public void onUserDeviceChanged(AudioDevice audioDevice) {
        // Updates the transducer LEDs for a device chosen by the user, but only while a call is
        // active, initiating or failed on the outgoing side.
        Log.i("onUserDeviceChanged deviceType is " + audioDevice.getType().name());
        // Speaker OR Handset/Bluetooth/Wired headset
        // Set other led OFF if not an active call or initializing call

        if (callService == null) {
            // Before a user exists, both transducer LEDs are turned off while the hook LED is left
            // unchanged.
            Log.w("onUserDeviceChanged called before call service init - resetting transducer leds");
            sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
            sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
            return;
        }

        Call activeCall = callService.getActiveCall();

        // With no active, initiating or failed outgoing local call, the LEDs keep showing the last
        // selection.
        if (activeCall == null && !callService.hasInitiatingCall() && !isOutgoingCallFailed()) {
            // no active, initiating or failed call. Keep last devices selected
            return;
        }

        // What audio device was selected
        switch (audioDevice.getType()) {
            case WIRED_SPEAKER:
            case SPEAKER:
                sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_ON);
                sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);
                break;
            // A handset has no LED, so both transducer LEDs and the hook LED go off, matching its
            // absence from TRANSDUCERS_WITH_LEDS.
            case HANDSET:
            case WIRELESS_HANDSET:
                sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
                sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_OFF);
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);
                break;
            case BLUETOOTH_HEADSET:
            case WIRED_HEADSET:
            case RJ9_HEADSET:
                sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
                sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_ON);
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_OFF);
                break;
            // A USB headset lights both the shared headset LED and its own hook LED.
            case USB_HEADSET:
                sendLEDIntent(SPEAKER_LED_ID, LedState.STEADY_OFF);
                sendLEDIntent(HEADSET_LED_ID, LedState.STEADY_ON);
                sendLEDIntent(USB_HEADSET_HOOK_LED_ID, LedState.STEADY_ON);
                break;
            // Any other type clears every LED except MWI.
            default:
                resetLeds(false);
                break;
        }
    }


    /**
     * Counts only local outgoing calls in FAILED state; a failed incoming or remote call does not
     * count.
     */
    private boolean isOutgoingCallFailed() {
        for (Call call : callService.getCalls()) {
            if (!call.isIncoming() && !call.isRemote() && call.getState() == CallState.FAILED) {
                return true;
            }
        }
        return false;
    }


    /**
     * The USB group is ids 5 to 8; mute, hook, ring and hold.
     */
    private boolean isUsbRelatedLed(int ledId) {
        return (ledId == USB_HEADSET_MUTE_LED_ID) || (ledId == USB_HEADSET_HOOK_LED_ID) || (ledId == USB_HEADSET_RING_LED_ID) || (ledId == USB_HEADSET_HOLD_LED_ID);
    }
}
