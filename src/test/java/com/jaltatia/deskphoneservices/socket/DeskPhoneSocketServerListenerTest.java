/*
 * Tests the configuration socket server: the socket reader's requests are answered with the text
 * the settings URLs serve, and a client that disconnects before its reply does not stop the server
 * from serving the next one. Both cases go through the server that DeskPhonePlatform.start() runs.
 */
package com.jaltatia.deskphoneservices.socket;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.jaltatia.deskphoneservices.DeskPhonePlatform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneSocketServerListenerTest {

    @Before
    public void setUp() throws Exception {
        DeskPhonePlatform.start();
    }

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    @Test
    public void answersTheReadersRequestsWithWhatTheSettingsUrlsServe() {
        DeskPhonePlatform.SERVED.put("/settings", "SET SIP_USER 2001\nSET SIP_DOMAIN example.org\n");
        DeskPhonePlatform.SERVED.put("/credentials", "SET PASSWORD 1234\n");
        List<String> received = new ArrayList<>();
        // Each callback receives the request's action name and the text served for it.
        DeskPhoneSocketReader.readConfiguration((action, data) -> received.add(action + " " + data));
        DeskPhoneSocketReader.readCredentials((action, data) -> received.add(action + " " + data));
        DeskPhonePlatform.idle();
        // The trailing newline is dropped and lines are joined with "\r\n".
        assertEquals(List.of("READ_CONFIGURATION SET SIP_USER 2001\r\nSET SIP_DOMAIN example.org",
                "READ_CREDENTIALS SET PASSWORD 1234"), received);
    }

    @Test
    public void aClientThatHangsUpBeforeTheReplyLeavesTheNextOneServed() throws Exception {
        DeskPhonePlatform.SERVED.put("/credentials", "SET PASSWORD 1234\n");
        LocalSocket early = new LocalSocket();
        early.connect(new LocalSocketAddress(DeskPhoneSocketReaderTask.SOCKET_ADDRESS,
                LocalSocketAddress.Namespace.FILESYSTEM));
        // The request is terminated by a NUL byte.
        early.getOutputStream().write((DeskPhoneSocketReaderTask.CREDENTIALS_REQUEST_STRING + "\0")
                .getBytes(StandardCharsets.UTF_8));
        // Closes before reading the reply, so the server's write goes to a socket that has hung
        // up.
        early.close();
        List<String> received = new ArrayList<>();
        DeskPhoneSocketReader.readCredentials((action, data) -> received.add(data));
        DeskPhonePlatform.idle();
        // The next request is still answered in full.
        assertEquals(List.of("SET PASSWORD 1234"), received);
    }
}
