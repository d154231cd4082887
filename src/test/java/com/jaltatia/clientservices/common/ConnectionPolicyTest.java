/*
 * Checks that each ConnectionPolicy constructor runs the native initialiser exactly once, as
 * recorded by PlatformNativeLog. It also checks that the outbound ping policy, the reconnect
 * interval and the server group appear in toString.
 */
package com.jaltatia.clientservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.PlatformNativeLog;
import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionPolicyTest {

    @Before
    public void setUp() {
        // Creating a Client loads the native library; the log is then emptied so that only calls
        // made inside the test are counted.
        new Client(RuntimeEnvironment.getApplication());
        PlatformNativeLog.take();
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void eachConstructorRunsTheNativeInitialiserOnceAndKeepsThePolicy() {
        SignalingServer server = new SignalingServer("sip.example.org");
        ConnectionPolicy policy = new ConnectionPolicy(server, new SignalingEnvironment());
        new ConnectionPolicy(new SignalingServerGroup(server));
        assertEquals("ConnectionPolicy\nConnectionPolicy\n", PlatformNativeLog.take());

        // The arguments show up in toString in this order: ping interval 30 and timeout 10, then
        // TCP keep-alive interval 60 and count 3.
        policy.setOutboundPingPolicy(30, 10, 60, 3);
        policy.setInitialReconnectInterval(5);
        // contains fixes only this part of the text, and the full policy text is the failure
        // message.
        assertTrue(policy.toString(), policy.toString().contains(
                "interval=30 timeout=10) TCP Keep-Alive(interval=60 count=3) initialReconnectInterval=5 "
                + "SignalingServerGroup {SignalingServer {sip.example.org}}"));
    }
}
