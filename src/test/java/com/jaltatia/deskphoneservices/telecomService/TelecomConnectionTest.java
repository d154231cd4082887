/*
 * Drives a Telecom connection under Robolectric and checks that each Connection callback reaches
 * the client's call or audio routing. The call's methods post their work to the main looper, so
 * each action is followed by idle() before its effect on the call is asserted. The connection's
 * own state can be read at once.
 */
package com.jaltatia.deskphoneservices.telecomService;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.deskphoneservices.DeskPhoneCalls;
import com.jaltatia.deskphoneservices.DeskPhonePlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelecomConnectionTest {

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    /**
     * Only the muted flag varies. The active route and the supported route mask are both the
     * speaker, so no other route is offered to the connection.
     */
    private static CallAudioState audioState(boolean muted) {
        return new CallAudioState(muted, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_SPEAKER);
    }

    @Test
    public void telecomActionsReachTheCall() throws Exception {
        DeskPhonePlatform.start();
        Client client = new Client(RuntimeEnvironment.getApplication());
        DeskPhoneCalls.startTelecom(client);
        AudioInterface audio = client.getMediaEngine().getAudioInterface();
        // Two headsets are plugged in. After answering, the requested device must be the USB one,
        // not the wired one.
        DeskPhoneCalls.plugIn(audio, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDevice.Type.WIRED_HEADSET);
        AudioDevice usb = DeskPhoneCalls.plugIn(audio, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDevice.Type.USB_HEADSET);
        CallImpl call = DeskPhoneCalls.createUser(client).getCallService().receiveCall("sip:2002@example.org", false);
        idle();
        Connection connection = DeskPhoneCalls.incomingConnection();
        // Reports an unmuted speaker state before answering. A later state with muted set to true
        // is what turns on the call's mute.
        connection.onCallAudioStateChanged(audioState(false));

        connection.onAnswer();
        idle();
        assertEquals(CallState.ESTABLISHED, call.getState());
        assertEquals(usb, audio.getUserRequestedDevice());
        connection.onHold();
        idle();
        assertEquals(CallState.HELD, call.getState());
        connection.onUnhold();
        idle();
        assertEquals(CallState.ESTABLISHED, call.getState());
        connection.onCallAudioStateChanged(audioState(true));
        idle();
        assertTrue(call.isAudioMuted());
        // The connection is DISCONNECTED right away, but the call reaches ENDED only after idle(),
        // because CallImpl.end posts to the main looper.
        connection.onDisconnect();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        idle();
        assertEquals(CallState.ENDED, call.getState());
    }

    @Test
    public void answeringAConnectionMadeWithNoCallStillSwitchesTheDevice() {
        Client client = new Client(RuntimeEnvironment.getApplication());
        DeskPhoneCalls.startTelecom(client);
        // A connection built with a null call. Answering must still move the requested device to
        // the speaker even though there is no call to accept.
        new TelecomConnection(RuntimeEnvironment.getApplication(), null, false).onAnswer();
        assertEquals(AudioDevice.speaker, client.getMediaEngine().getAudioInterface().getUserRequestedDevice());
    }
}
