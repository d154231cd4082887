/*
 * Checks that moving the Telecom service onto a new client mirrors that client's calls and audio
 * devices. The same client is passed twice. The single incoming call seen by the Telecom manager
 * shows that the second pass does not add it again.
 */
package com.jaltatia.deskphoneservices.telecomService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.deskphoneservices.DeskPhoneCalls;
import com.jaltatia.deskphoneservices.DeskPhonePlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelecomServiceTest {

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    @Test
    public void updateCommunicationsClientMirrorsTheNewClientsCallsAndDevices() {
        TelecomService telecom = DeskPhoneCalls.startTelecom(new Client(RuntimeEnvironment.getApplication()));
        Client client = new Client(RuntimeEnvironment.getApplication());
        telecom.updateCommunicationsClient(client);
        telecom.updateCommunicationsClient(client);
        DeskPhoneCalls.createUser(client).getCallService().receiveCall("sip:2002@example.org", false);
        DeskPhonePlatform.idle();
        assertEquals(1, shadowOf(DeskPhoneCalls.telecomManager()).getAllIncomingCalls().size());
        // Answering the mirrored call must set the speaker as the new client's requested device,
        // not the first client's.
        DeskPhoneCalls.incomingConnection().onAnswer();
        assertEquals(AudioDevice.speaker, client.getMediaEngine().getAudioInterface().getUserRequestedDevice());
    }
}
