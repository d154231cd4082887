/*
 * Checks the Telecom library's start-up and its handling of a headset media button. Starting
 * Telecom for a client turns on the in-use flag and registers one self-managed phone account,
 * whose label is checked. A ringing incoming connection is then made active from a media button
 * release.
 */
package com.jaltatia.deskphoneservices.telecomService;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.deskphoneservices.DeskPhoneCalls;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelecomServiceLibraryTest {

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    @Test
    public void initializeRegistersASelfManagedAccountLabelledWithTheAppName() {
        // Checked before startTelecom, so the true value below is known to come from that start.
        assertFalse(TelecomServiceLibrary.isTelecomServiceInUse());
        assertNotNull(DeskPhoneCalls.startTelecom(new Client(RuntimeEnvironment.getApplication())));
        assertTrue(TelecomServiceLibrary.isTelecomServiceInUse());
        TelecomManager telecomManager = DeskPhoneCalls.telecomManager();
        assertEquals(List.of(DeskPhoneCalls.account()), telecomManager.getSelfManagedPhoneAccounts());
        assertEquals("Desk Phone Services", telecomManager.getPhoneAccount(DeskPhoneCalls.account()).getLabel());
    }

    @Test
    public void cordlessHandsetOffHookMakesTheRingingConnectionActive() throws Exception {
        Client client = DeskPhoneCalls.startDeskPhoneServices();
        DeskPhoneCalls.startTelecom(client);
        CallImpl call = DeskPhoneCalls.createUser(client).getCallService().receiveCall("sip:2002@example.org", false);
        idle();
        Connection connection = DeskPhoneCalls.incomingConnection();
        // Offers the wired-headset route next to the speaker before the button is pressed.
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_WIRED_HEADSET));
        // The connection turns ACTIVE at once, while the call stays ALERTING. The call's methods
        // only post their changes to the main looper, and no idle() runs before these asserts.
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1000);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals(CallState.ALERTING, call.getState());
    }
}
