/*
 * Tests DeskPhoneServiceLibrary's entry points. initialize checks the platform before its
 * arguments, allows only one service at a time, and after a 3-second delay reports initialisation,
 * delivers the configuration and registers with the platform watchdog. Finishing the configuration
 * then triggers the login. The second test covers the static queries (the current service, the
 * active-app flag, the audio interface and the version) and log filtering through the library's
 * log listener.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.LogLevel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneServiceLibraryTest {

    private final DeskPhonePlatform.AppListener listener = new DeskPhonePlatform.AppListener();

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    @Test
    public void initializeChecksThePlatformThenConfiguresAndLogsInByItself() throws Exception {
        // Before start() the build is not a desk phone, so the platform check fails even ahead of
        // the null checks.
        assertThrows(InvalidPlatformException.class, () -> DeskPhoneServiceLibrary.initialize(null, null, null, null));
        DeskPhonePlatform.start();
        Client client = new Client(app());
        // Each null among context, listener and client throws NullPointerException; the
        // feature-control argument may be null.
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(null, listener, client, null));
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(app(), null, client, null));
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(app(), listener, null, null));
        DeskPhonePlatform.SERVED.put("/settings", "SET SIP_USER 2001\n");
        DeskPhonePlatform.SERVED.put("/credentials", "SET PASSWORD 1234\n");

        DeskPhoneServiceLibrary.initialize(app(), listener, client, new FeatureControl());
        // A second initialize while a service exists throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> DeskPhoneServiceLibrary.initialize(app(), listener, client, null));
        // Nothing is delivered at 2999 ms; one more millisecond delivers the initialised and
        // configuration events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(listener.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("initialised", "configuration SET SIP_USER 2001"), listener.events);
        // Exactly one watchdog registration is broadcast, naming the restart action and this
        // package.
        List<Intent> watchdog = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> DeskPhoneIntentConstants.ACTION_WATCHDOG_REGISTER.equals(i.getAction()))
                .collect(Collectors.toList());
        assertEquals(1, watchdog.size());
        assertEquals(DeskPhoneIntentConstants.ACTION_RESTART,
                watchdog.get(0).getStringExtra(DeskPhoneIntentConstants.KEY_WATCHDOG_RESTART_ACTION));
        assertEquals(app().getPackageName(),
                watchdog.get(0).getStringExtra(DeskPhoneIntentConstants.KEY_WATCHDOG_PACKAGE_NAME));

        // Finishing the configuration lets the library read the credentials and deliver the login.
        listener.completion.onFinish();
        DeskPhonePlatform.idle();
        assertEquals("login SET PASSWORD 1234", listener.events.get(2));
    }

    @Test
    public void queriesAnswerFromThePlatformAndTheClient() throws Exception {
        DeskPhonePlatform.start();
        // Before initialize there is no service.
        assertNull(DeskPhoneServiceLibrary.getDeskPhoneService());
        Settings.Global.putString(app().getContentResolver(), "ActiveCsdkBasedPhoneApp", app().getPackageName());
        Client client = new Client(app());
        DeskPhoneService service = DeskPhoneServiceLibrary.initialize(app(), listener, client, null);

        assertSame(service, DeskPhoneServiceLibrary.getDeskPhoneService());
        // True because the global setting above names this package.
        assertTrue(service.isActiveSdkPhoneApp());
        assertTrue(service.getAudioInterface().setUserRequestedDevice(AudioDevice.speaker));
        assertEquals(AudioDevice.speaker, client.getMediaEngine().getAudioInterface().getUserRequestedDevice());
        assertEquals("308.0.90", DeskPhoneServiceLibrary.getDeskPhoneServicesVersion());

        List<String> logged = new ArrayList<>();
        DeskPhoneServiceLibrary.setLogListener((level, tag, message) -> logged.add(level + " " + message));
        // With the level at WARNING, info messages are dropped and warnings reach the listener as
        // "level message".
        Log.setLogLevel(LogLevel.WARNING);
        Log.i("not shown");
        Log.w("shown");
        assertEquals(List.of("WARNING shown"), logged);
    }
}
