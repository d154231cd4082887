/*
 * Checks that the platform is told the microphone is needed once when the first call appears and
 * not needed once when the last call ends. The test counts the microphone broadcasts after each
 * change while two calls overlap.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhoneCalls.broadcasts;
import static com.jaltatia.deskphoneservices.DeskPhonePlatform.idle;
import static org.junit.Assert.assertEquals;

import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.call.CallServiceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneNeededRequesterTest {

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    @Test
    public void microphoneIsNeededFromTheFirstCallUntilTheLastIsGone() throws Exception {
        CallServiceImpl calls = DeskPhoneCalls.createUser(DeskPhoneCalls.startDeskPhoneServices()).getCallService();
        CallImpl incoming = calls.receiveCall("sip:2002@example.org", false);
        CallImpl outgoing = calls.createCall();
        // Two calls exist but only one MICROPHONE_NEEDED broadcast is sent.
        idle();
        assertEquals(1, broadcasts(DeskPhoneIntentConstants.ACTION_MICROPHONE_NEEDED).size());
        incoming.end();
        idle();
        // Ending one call while the other remains sends no MICROPHONE_NOT_NEEDED.
        assertEquals(0, broadcasts(DeskPhoneIntentConstants.ACTION_MICROPHONE_NOT_NEEDED).size());
        outgoing.end();
        idle();
        // Counts are cumulative, so no second NEEDED broadcast was sent, and ending the last call
        // sent one NOT_NEEDED.
        assertEquals(1, broadcasts(DeskPhoneIntentConstants.ACTION_MICROPHONE_NEEDED).size());
        assertEquals(1, broadcasts(DeskPhoneIntentConstants.ACTION_MICROPHONE_NOT_NEEDED).size());
    }
}
