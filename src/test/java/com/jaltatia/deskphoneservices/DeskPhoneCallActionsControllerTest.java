package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhoneCalls.broadcasts;
import static com.jaltatia.deskphoneservices.DeskPhoneCalls.clearBroadcasts;
import static com.jaltatia.deskphoneservices.DeskPhoneCalls.createUser;
import static com.jaltatia.deskphoneservices.DeskPhoneCalls.leds;
import static com.jaltatia.deskphoneservices.DeskPhonePlatform.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.view.KeyEvent;

import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.call.CallServiceImpl;
import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.UserImpl;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneCallActionsControllerTest {

    private static final String FAR_END = "sip:2002@example.org";
    private static final SignalingServer SIP_SERVER = new SignalingServer("sip.example.org");

    private final DeskPhonePlatform.AppListener listener = new DeskPhonePlatform.AppListener();
    private Client client;
    private AudioInterface audio;

    @Before
    public void setUp() throws Exception {
        client = DeskPhoneCalls.startDeskPhoneServices(listener);
        audio = DeskPhoneServiceLibrary.getDeskPhoneService().getAudioInterface();
    }

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    private static VideoChannel channel(final MediaDirection direction) {
        return new VideoChannel() {
            @Override
            public MediaDirection getRequestedDirection() {
                return direction;
            }

            @Override
            public MediaDirection getNegotiatedDirection() {
                return direction;
            }
        };
    }

    @Test
    public void localCallLedsOnTheUsbHeadsetWhileTelecomIsInUse() {
        DeskPhoneCalls.startTelecom(client);
        UserImpl user = createUser(client);
        audio.setUserRequestedDevice(DeskPhoneCalls.plugIn(audio, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDevice.Type.USB_HEADSET));
        clearBroadcasts();

        CallImpl call = user.getCallService().receiveCall(FAR_END, false);
        idle();
        assertEquals("{0=500/500, 7=on}", leds());
        clearBroadcasts();
        call.accept();
        idle();
        assertEquals("{0=off, 1=on, 2=off, 3=off, 6=on, 7=off}", leds());
        clearBroadcasts();
        call.muteAudio(true, DeskPhoneCalls.DONE);
        idle();
        assertEquals("{3=on, 5=on}", leds());
        clearBroadcasts();
        call.hold(DeskPhoneCalls.DONE);
        idle();
        assertEquals("{1=off, 2=off, 3=on, 4=off, 5=on, 6=off, 7=off, 8=on}", leds());
        clearBroadcasts();
        call.end();
        idle();
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off, 5=off, 6=off, 7=off, 8=off}", leds());
    }

    @Test
    public void outgoingCallLightsTheChosenTransducerUntilItFailsAndEnds() {
        CallServiceImpl calls = createUser(client).getCallService();
        audio.setUserRequestedDevice(AudioDevice.speaker);
        clearBroadcasts();
        CallImpl call = calls.createCall();
        idle();
        assertEquals("{1=off, 2=on}", leds());
        call.fail(new CallException("Busy", "BUSY", 486, "Busy Here"));
        idle();
        assertEquals("{1=off, 2=on}", leds());
        call.end();
        idle();
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
    }

    @Test
    public void videoMuteLedFollowsTheVideoOfTheCallAndRemoteLineCallsChangeNoCallLed() {
        CallServiceImpl calls = createUser(client).getCallService();
        CallImpl call = calls.receiveCall(FAR_END, false);
        call.accept();
        idle();
        clearBroadcasts();
        call.updateVideo(VideoMode.RECEIVE_ONLY, List.of(channel(MediaDirection.RECEIVE_ONLY)));
        idle();
        assertEquals("{4=on}", leds());
        call.updateVideo(VideoMode.SEND_RECEIVE, List.of(channel(MediaDirection.SEND_RECEIVE)));
        idle();
        assertEquals("{4=off}", leds());

        clearBroadcasts();
        CallImpl shared = calls.receiveCall("sip:2003@example.org", true);
        shared.accept();
        shared.hold(DeskPhoneCalls.DONE);
        idle();
        assertEquals("{0=off}", leds());
    }

    @Test
    public void messageWaitingLedIsOnWhileMessagesWaitAndBlinksWhileACallRings() {
        UserImpl user = createUser(client);
        clearBroadcasts();
        user.getVoiceMessagingService().messageWaitingIndication(true);
        idle();
        assertEquals("{0=on}", leds());
        CallImpl call = user.getCallService().receiveCall(FAR_END, false);
        idle();
        assertEquals("{0=500/500}", leds());
        call.ignore();
        user.getVoiceMessagingService().messageWaitingIndication(false);
        idle();
        assertEquals("an ignored call still blinks", "{0=500/500}", leds());
        call.end();
        idle();
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
        user.getVoiceMessagingService().messageWaitingIndication(true);
        idle();
        assertEquals("{0=on, 1=off, 2=off, 3=off, 4=off}", leds());
    }

    @Test
    public void configurationIsPausedDuringAnOutgoingCallAndResumedWhenTheLastCallIsRemoved() {
        DeskPhonePlatform.SERVED.put("/settings", "SET SIP_USER 2001\n");
        CallImpl call = createUser(client).getCallService().createCall();
        idle();
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_CONFIG_CHANGED);
        assertEquals(List.of("initialised"), listener.events);
        clearBroadcasts();
        call.end();
        idle();
        assertEquals(List.of("initialised", "configuration SET SIP_USER 2001"), listener.events);
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
    }

    @Test
    public void serverEndedRegistrationFailureDuringACallIsReportedWhenTheCallEnds() {
        UserImpl user = createUser(client);
        CallImpl call = user.getCallService().receiveCall(FAR_END, false);
        call.accept();
        user.registrationFailed(SIP_SERVER, RegistrationError.SERVER_ENDED_ERROR);
        user.allRegistrationsFailed(true);
        idle();
        assertTrue(broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE).isEmpty());
        call.end();
        idle();
        List<Intent> states = broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE);
        assertEquals(1, states.size());
        assertEquals("FAIL", states.get(0).getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA));
        assertEquals("SERVER_ENDED_ERROR", states.get(0).getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_REASON_EXTRA));
        assertFalse(states.get(0).getBooleanExtra(DeskPhoneIntentConstants.KEY_SERVICE_RETRY_EXTRA, true));
    }

    @Test
    public void registeringAgainDuringTheCallCancelsTheDeferredReport() {
        UserImpl user = createUser(client);
        CallImpl call = user.getCallService().receiveCall(FAR_END, false);
        call.accept();
        user.registrationFailed(SIP_SERVER, RegistrationError.SERVER_ENDED_ERROR);
        user.allRegistrationsFailed(true);
        user.registrationSuccessful(SIP_SERVER);
        call.end();
        idle();
        List<Intent> states = broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE);
        assertEquals(1, states.size());
        assertEquals("SUCCESS", states.get(0).getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA));
    }

    @Test
    public void ledsAreResetOnStartUnregistrationAndUserRemoval() {
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
        UserImpl user = createUser(client);
        user.getVoiceMessagingService().messageWaitingIndication(true);
        idle();
        clearBroadcasts();
        user.unregister(SIP_SERVER);
        idle();
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
        clearBroadcasts();
        client.removeUser(user);
        assertEquals("{0=off, 1=off, 2=off, 3=off, 4=off}", leds());
    }

    @Test
    public void chosenDeviceLightsItsLedDuringACallOnly() {
        CallServiceImpl calls = createUser(client).getCallService();
        clearBroadcasts();
        audio.setUserRequestedDevice(AudioDevice.speaker);
        assertEquals("{}", leds());
        calls.receiveCall(FAR_END, false).accept();
        idle();
        clearBroadcasts();
        audio.setUserRequestedDevice(DeskPhoneCalls.plugIn(audio, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDevice.Type.WIRED_HEADSET));
        assertEquals("{1=on, 2=off}", leds());
    }

    @Test
    public void usbMuteKeyWithNoCallFlashesTheUsbMuteLedEvenBeforeAUserExists() {
        DeskPhoneCalls.startTelecom(client);
        clearBroadcasts();
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE);
        assertEquals(List.of("5=on", "5=off"), DeskPhoneCalls.ledChanges());
        createUser(client).getCallService().receiveCall(FAR_END, false);
        idle();
        clearBroadcasts();
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE);
        assertEquals("{}", leds());
    }
}
