/*
 * Checks that calls follow the Android telecom framework through the telecom service. An outgoing
 * call is placed on the library's phone account, and an incoming call is added to it. In each case
 * the Connection telecom creates tracks the call's state until it is disconnected and destroyed.
 * setUp starts telecom for a client and creates its user, and every state change is observed after
 * idling the main looper.
 */
package com.jaltatia.deskphoneservices.telecomService;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.Connection;

import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.call.CallServiceImpl;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.deskphoneservices.DeskPhoneCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnection;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class TelecomConnectionServiceTest {

    /**
     * The call service of a user on a client that has telecom started.
     */
    private CallServiceImpl calls;

    @Before
    public void setUp() {
        Client client = new Client(RuntimeEnvironment.getApplication());
        DeskPhoneCalls.startTelecom(client);
        calls = DeskPhoneCalls.createUser(client).getCallService();
    }

    @After
    public void tearDown() throws Exception {
        DeskPhoneCalls.reset();
    }

    /**
     * An ended connection is both disconnected and destroyed.
     */
    private static void assertEnded(Connection connection) {
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(((ShadowConnection) Shadow.extract(connection)).isDestroyed());
    }

    @Test
    public void outgoingCallIsPlacedOnTheAccountAndItsConnectionFollowsTheCall() {
        CallImpl call = calls.createCall();
        call.start("sip:2002@example.org");
        idle();
        ShadowTelecomManager telecom = shadowOf(DeskPhoneCalls.telecomManager());
        ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
        assertEquals(DeskPhoneCalls.account(), placed.phoneAccount);
        // The address placed with telecom is "tel:12345", not the SIP URI the call was started
        // with.
        assertEquals("tel:12345", placed.address.toString());

        // Allowing the placed call makes the connection service create the connection, which
        // starts out initializing.
        Connection connection = telecom.allowOutgoingCall(placed);
        assertEquals(Connection.STATE_INITIALIZING, connection.getState());
        // The connection turns active when the far end answers, holding on hold, active again on
        // unhold, and is ended on end.
        call.answerByFarEnd();
        idle();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        call.hold(DeskPhoneCalls.DONE);
        idle();
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        call.unhold(DeskPhoneCalls.DONE);
        idle();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        call.end();
        idle();
        assertEnded(connection);
    }

    @Test
    public void incomingCallIsAddedAndTheConnectionTelecomAsksForFollowsTheCall() {
        CallImpl call = calls.receiveCall("sip:2002@example.org", false);
        idle();
        ShadowTelecomManager.IncomingCallRecord added = shadowOf(DeskPhoneCalls.telecomManager()).getOnlyIncomingCall();
        assertEquals(DeskPhoneCalls.account(), added.phoneAccount);
        // The incoming call is added without extras.
        assertNull(added.extras);

        // The connection created when telecom asked for the incoming call stays initializing until
        // the call is accepted.
        Connection connection = DeskPhoneCalls.incomingConnection();
        assertEquals(Connection.STATE_INITIALIZING, connection.getState());
        call.accept();
        idle();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        call.end();
        idle();
        assertEnded(connection);
    }
}
