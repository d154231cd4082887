package com.jaltatia.deskphoneservices.socket;

import static org.junit.Assert.assertEquals;

import com.jaltatia.deskphoneservices.DeskPhonePlatform;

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
        DeskPhoneSocketReader.readConfiguration((action, data) -> received.add(action + " " + data));
        DeskPhoneSocketReader.readCredentials((action, data) -> received.add(action + " " + data));
        DeskPhonePlatform.idle();
        assertEquals(List.of("READ_CONFIGURATION SET SIP_USER 2001\r\nSET SIP_DOMAIN example.org",
                "READ_CREDENTIALS SET PASSWORD 1234"), received);
    }
}
