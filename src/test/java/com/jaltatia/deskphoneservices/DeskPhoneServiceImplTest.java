/*
 * Tests the desk-phone service once initialized. Configuration and login events reach the app one
 * at a time, and a pending event is released when the app finishes or after five minutes.
 * Configuration events can be paused and resumed. The audio interface follows the current client.
 * Service states and SIP registration results are broadcast to the platform as intents. setUp
 * serves one settings text and one credentials text, which the service reads when the start-up
 * delay passes or a broadcast arrives.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.UserImpl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneServiceImplTest {

    private final DeskPhonePlatform.AppListener listener = new DeskPhonePlatform.AppListener();

    @Before
    public void setUp() throws Exception {
        DeskPhonePlatform.start();
        // Served with "\n" endings; the app receives the lines joined by "\r\n" with the trailing
        // break dropped and the PKCS12PASSWORD value masked.
        DeskPhonePlatform.SERVED.put("/settings", "SET PKCS12PASSWORD secret\nSET SIP_USER 2001\n");
        DeskPhonePlatform.SERVED.put("/credentials", "SET PASSWORD 1234\n");
    }

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    @Test
    public void configurationIsMaskedAndRunsOneAtATimeUntilFinishedOrFiveMinutes() throws Exception {
        DeskPhonePlatform.initialize(listener);
        DeskPhonePlatform.passStartupDelay();
        // Index 1 because "initialised" is always recorded first.
        assertEquals("configuration SET PKCS12PASSWORD [MASKED PASSWORD]\r\nSET SIP_USER 2001", listener.events.get(1));

        // the login queued behind it runs when the app has not finished in 5 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusMillis(1));
        assertEquals(2, listener.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("login SET PASSWORD 1234", listener.events.get(2));

        // A configuration change arriving while the login is unfinished is held, so the count
        // stays at 3.
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_CONFIG_CHANGED);
        assertEquals(3, listener.events.size());
        // Finishing the login releases the held configuration.
        listener.completion.onFinish();
        DeskPhonePlatform.idle();
        assertEquals(4, listener.events.size());
        assertTrue(listener.events.get(3).startsWith("configuration "));
    }

    @Test
    public void loginSignalReadsTheCredentials() throws Exception {
        DeskPhonePlatform.initialize(listener);
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_LOGIN_SIGNAL);
        assertEquals(List.of("login SET PASSWORD 1234"), listener.events);
    }

    @Test
    public void pausedConfigurationWaitsForResumeWithNoTimeout() throws Exception {
        Settings.Global.putString(app().getContentResolver(), "ActiveCsdkBasedPhoneApp", app().getPackageName());
        DeskPhoneService service = DeskPhonePlatform.initialize(listener);
        // Before the start-up delay has passed, pausing throws IllegalStateException.
        assertThrows(IllegalStateException.class, service::pauseConfigurationEvents);
        DeskPhonePlatform.passStartupDelay();
        // Finishes the configuration, idles so the queued login arrives, then finishes the login:
        // initialised, configuration and login make 3 events.
        listener.completion.onFinish();
        DeskPhonePlatform.idle();
        listener.completion.onFinish();
        assertEquals(3, listener.events.size());

        service.pauseConfigurationEvents();
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_CONFIG_CHANGED);
        // Ten minutes is well past the five-minute release, yet nothing is delivered while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(3, listener.events.size());
        service.resumeConfigurationEvents();
        // Resuming delivers the change that arrived during the pause.
        DeskPhonePlatform.idle();
        assertTrue(listener.events.get(3).startsWith("configuration "));
    }

    @Test
    public void replacingTheClientMovesTheAudioInterface() throws Exception {
        DeskPhoneService service = DeskPhonePlatform.initialize(listener);
        Client client = new Client(app());
        // After the swap, setting a device through the service's audio interface changes the new
        // client's media engine.
        service.updateCommunicationsClient(client);
        assertTrue(service.getAudioInterface().setUserRequestedDevice(AudioDevice.speaker));
        assertEquals(AudioDevice.speaker, client.getMediaEngine().getAudioInterface().getUserRequestedDevice());
    }

    @Test
    public void serviceStateChangeIsBroadcastToThePlatform() throws Exception {
        DeskPhoneService service = DeskPhonePlatform.initialize(listener);
        service.sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.FAIL,
                RegistrationError.SERVER_ENDED_ERROR, true);
        Intent intent = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE.equals(i.getAction()))
                .findFirst().get();
        assertEquals("SIP", intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_TYPE_EXTRA));
        assertEquals("FAIL", intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA));
        assertEquals("SERVER_ENDED_ERROR", intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_REASON_EXTRA));
        assertTrue(intent.getBooleanExtra(DeskPhoneIntentConstants.KEY_SERVICE_RETRY_EXTRA, false));
        // With no payload, no data extra is attached.
        assertFalse(intent.hasExtra(DeskPhoneIntentConstants.KEY_SERVICE_DATA_EXTRA));
    }

    @Test
    public void sipRegistrationsAreReportedToThePlatformWithTheLastErrorAndRetry() throws Exception {
        UserImpl user = DeskPhoneCalls.createUser(DeskPhoneCalls.startDeskPhoneServices(listener));
        // A successful registration on this server produces no state-change broadcast.
        user.registrationSuccessful(new SignalingServer("esg-name.invalid.net"));
        DeskPhonePlatform.idle();
        assertTrue(DeskPhoneCalls.broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE).isEmpty());

        SignalingServer sip = new SignalingServer("sip.example.org");
        user.registrationSuccessful(sip);
        // These three calls yield exactly two broadcasts: the success with reason UNDEFINED and no
        // retry, then a failure with the last error and retry true.
        user.registrationFailed(sip, RegistrationError.SERVER_ENDED_ERROR);
        user.allRegistrationsFailed(true);
        DeskPhonePlatform.idle();
        List<Intent> states = DeskPhoneCalls.broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE);
        assertEquals(2, states.size());
        assertEquals("SIP SUCCESS UNDEFINED false", state(states.get(0)));
        assertEquals("SIP FAIL SERVER_ENDED_ERROR true", state(states.get(1)));
    }

    /**
     * Formats an intent's extras as "type status reason retry" for one-line comparison.
     */
    private static String state(Intent intent) {
        return intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_TYPE_EXTRA) + " "
                + intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA) + " "
                + intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_REASON_EXTRA) + " "
                + intent.getBooleanExtra(DeskPhoneIntentConstants.KEY_SERVICE_RETRY_EXTRA, false);
    }

    @Test
    public void registrationPayloadPartsGoToThePlatformAsTextOrAsBytes() throws Exception {
        UserImpl user = DeskPhoneCalls.createUser(DeskPhoneCalls.startDeskPhoneServices(listener));
        // 0xC3 followed by 0x28 is not valid UTF-8, so this part is sent as bytes while the first
        // part is sent as text.
        byte[] binary = {(byte) 0xC3, 0x28, 0x00};
        user.registrationResponsePayload(new SignalingServer("sip.example.org"), List.of(
                new MessageBodyPart("UTF-8", "<status>ok</status>".getBytes(StandardCharsets.UTF_8)),
                new MessageBodyPart("UTF-8", binary)));
        DeskPhonePlatform.idle();
        List<Intent> parts = DeskPhoneCalls.broadcasts(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE);
        assertEquals("<status>ok</status>",
                parts.get(0).getCharSequenceExtra(DeskPhoneIntentConstants.KEY_SERVICE_DATA_EXTRA).toString());
        assertArrayEquals(binary, parts.get(1).getByteArrayExtra(DeskPhoneIntentConstants.KEY_SERVICE_DATA_EXTRA));
        // The byte part is broadcast with status SUCCESS.
        assertEquals("SUCCESS", parts.get(1).getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA));
    }
}
