/*
 * Drives the phone's audio routing through the client's AudioInterface, faking broadcasts for
 * wired headsets, Bluetooth headsets, SCO audio state, the adapter and phone calls, and checks the
 * device list, the active device, the AudioManager state and the driver's playback mute. An
 * AudioEvents listener logs each list change, active device change and error in order. Broadcasts
 * are delivered by idling the main looper, and timed behaviour (the SCO timeout, the restore after
 * a phone call) is checked by advancing the looper clock in steps. Shutting down and releasing App
 * after each test keeps receivers from leaking between tests.
 */
package com.jaltatia.clientservices.media;

import static android.os.Looper.getMainLooper;
import static com.jaltatia.clientservices.media.AudioEvents.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The phone's device routing, reached through the client's audio interface. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed AudioManager, so tests can set or read speakerphone, wired headset, SCO and
     * mode state.
     */
    private final AudioManager am = app.getSystemService(AudioManager.class);
    /**
     * Listener whose log records each callback as a string; types formats a device list as its
     * device types.
     */
    private final AudioEvents events = new AudioEvents();
    private Client client;
    private AudioInterface audio;

    @Before
    public void setUp() {
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        // Sent sticky before the Client exists, so its receiver gets the disconnected SCO state as
        // soon as it registers.
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        client = new Client(app);
        audio = client.getMediaEngine().getAudioInterface();
        audio.addAudioDeviceListener(events);
    }

    @After
    public void tearDown() {
        client.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void listsAndSelectsDevicesAndMutesSafelyWhenScoNeverConnects() {
        // With nothing attached the list holds the handset and the speaker, and the handset is
        // selected.
        assertEquals("[HANDSET, SPEAKER]", types(audio.getDevices()));
        assertEquals(AudioDevice.Type.HANDSET, audio.getUserRequestedDevice().getType());
        assertTrue(audio.setUserRequestedDevice(AudioDevice.speaker));
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioDevice.speaker, audio.getActiveDevice());

        am.setWiredHeadsetOn(true);
        // A wired headset takes the handset's place at index 0.
        AudioDevice wired = audio.getDevices().get(0);
        assertTrue(audio.setUserRequestedDevice(wired));
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(wired, audio.getActiveDevice());

        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        // The connected Bluetooth headset is listed third, after the wired headset and the
        // speaker.
        AudioDevice bluetooth = audio.getDevices().get(2);
        assertTrue(audio.setUserRequestedDevice(bluetooth));
        assertTrue(am.isBluetoothScoOn());
        // SCO never connects: 1999 ms after selection playback is still on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(playbackMuted());
        // One more millisecond reaches the 2000 ms limit, which reports BLUETOOTH_SCO_FAILED,
        // mutes playback and turns SCO off.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // Choosing the Bluetooth headset sends no "changed" event because its SCO link never came
        // up.
        assertEquals(Arrays.asList("changed SPEAKER", "changed WIRED_HEADSET",
                "list [WIRED_HEADSET, SPEAKER, BLUETOOTH_HEADSET] false", "error BLUETOOTH_SCO_FAILED"), events.log);
        assertTrue(playbackMuted());
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void broadcastsUpdateTheListAndLosingTheActiveDeviceMutesSafely() {
        am.setWiredHeadsetOn(true);
        headsetPlug(1);
        audio.setUserRequestedDevice(audio.getDevices().get(0));
        am.setWiredHeadsetOn(false);
        headsetPlug(0);
        // Unplugging the headset that is in use mutes playback.
        assertTrue(playbackMuted());

        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(audio.getDevices().get(2));
        // The SCO connected state unmutes playback and makes the Bluetooth headset the active
        // device.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertFalse(playbackMuted());
        assertEquals(AudioDevice.Type.BLUETOOTH_HEADSET, audio.getActiveDevice().getType());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Turning the adapter off drops the Bluetooth headset from the list and mutes playback
        // again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("list [WIRED_HEADSET, SPEAKER] false", "changed WIRED_HEADSET",
                "list [HANDSET, SPEAKER] true", "list [HANDSET, SPEAKER, BLUETOOTH_HEADSET] false",
                "changed BLUETOOTH_HEADSET", "list [HANDSET, SPEAKER] true"), events.log);
        assertTrue(playbackMuted());
    }

    @Test
    public void yieldsBluetoothToAnOffHookPhoneCallAndRestoresIt200msAfter() {
        // SCO is reported connected first, so choosing the headset takes effect at once.
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(audio.getDevices().get(2));
        audio.setMode(AudioMode.IN_COMMUNICATION);
        assertTrue(am.isBluetoothScoOn());

        // An off-hook phone call takes SCO away and mutes playback.
        phoneCall(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(am.isBluetoothScoOn());
        assertTrue(playbackMuted());
        // Simulates the phone switching the audio mode to IN_CALL during the call.
        am.setMode(AudioManager.MODE_IN_CALL);

        phoneCall(TelephonyManager.CALL_STATE_IDLE);
        // 199 ms after the call ends nothing is restored yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(am.isBluetoothScoOn());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 200 ms SCO is back on, the mode is IN_COMMUNICATION again and playback is unmuted.
        assertTrue(am.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(playbackMuted());
    }

    @Test
    public void headsetBroadcastsWithScoOnAndNoProfileProxyUpdateTheList() {
        // SCO is already on and no profile proxy was set up here, so the connect and disconnect
        // broadcasts alone change the list.
        am.setBluetoothScoOn(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        bluetoothHeadset(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("list [HANDSET, SPEAKER, BLUETOOTH_HEADSET] false", "list [HANDSET, SPEAKER] true"),
                events.log);
    }

    @Test
    @Config(shadows = ScoLink.class)
    public void shutdownStopsAStartedScoLink() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        audio.setUserRequestedDevice(audio.getDevices().get(2));
        assertTrue(ScoLink.sStarted);
        client.shutdown();
        assertFalse(ScoLink.sStarted);
    }

    /** Keeps whether the app's Bluetooth SCO link is started. */
    @Implements(AudioManager.class)
    public static class ScoLink extends ShadowAudioHal {
        /**
         * The test has no handle on the shadow instance, so the flag is static and read through
         * the class.
         */
        static boolean sStarted;

        @Implementation
        protected void startBluetoothSco() {
            sStarted = true;
        }

        @Implementation
        protected void stopBluetoothSco() {
            sStarted = false;
        }
    }

    @Test
    public void setsAndReadsTheAudioMode() {
        audio.setMode(AudioMode.IN_COMMUNICATION);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // getMode reads AudioManager, so a mode set directly on AudioManager below is seen too.
        assertEquals(AudioMode.IN_COMMUNICATION, audio.getMode());
        am.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(AudioMode.IN_CALL, audio.getMode());
    }

    /**
     * Reads the driver's playback mute through its private field.
     */
    private boolean playbackMuted() {
        AndroidMediaDriver driver = ReflectionHelpers.getField(audio, "mDriver");
        return driver.getPlaybackMute();
    }

    private void scoState(int state) {
        // Sticky, so receivers registered later still get the latest SCO state.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    private void headsetPlug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(getMainLooper()).idle();
    }

    private void bluetoothHeadset(int state) {
        // One fixed remote device, so the connect and disconnect broadcasts concern the same
        // headset.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
    }

    private void phoneCall(int state) {
        // The call state is set on the shadow first, so the receiver reads it when handling the
        // broadcast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(getMainLooper()).idle();
    }
}
