/*
 * Robolectric tests that make the build and a cradle system property look like the desk phone,
 * start a Client, and drive its audio interface. They add fake output devices, broadcast cradle
 * and wireless handset intents, and idle the main looper. Each test then checks the device list,
 * the active device, the parameters written to AudioManager, or the listener's event log. setUp
 * registers the AudioEvents listener before any change, so the log holds every event. tearDown
 * shuts the client down and releases App until App.get() is null, so the next test starts without
 * one.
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
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** The desk phone's device routing through its audio HAL, reached through the client's audio interface. */
@RunWith(RobolectricTestRunner.class)
public class VantageDeviceManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private final AudioEvents events = new AudioEvents();
    private Client client;
    private AudioInterface audio;

    @Before
    public void setUp() {
        // Manufacturer, product and the cradle property are set before the Client is constructed,
        // so it sees them when it builds its audio interface.
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        ShadowSystemProperties.override("jaltatia.audio.cradle.type", "1");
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
    public void listsDeskDevicesAndRoutesTheChosenOneThroughTheHal() {
        // At the start, with cradle property 1, the list is RJ9 headset, speaker and handset, and
        // the RJ9 headset is active.
        assertEquals("[RJ9_HEADSET, SPEAKER, HANDSET]", types(audio.getDevices()));
        assertEquals(AudioDevice.Type.RJ9_HEADSET, audio.getActiveDevice().getType());

        // false adds the device without notifying device callbacks; the expected list below still
        // holds USB_HEADSET once the cradle and handset broadcasts have been handled.
        shadowOf(am).addOutputDevice(sink(AudioDeviceInfo.TYPE_USB_HEADSET), false);
        cradle(2);
        wirelessHandset(BluetoothProfile.STATE_CONNECTED);
        // After cradle type 2 and a connected wireless handset, HANDSET is gone and
        // WIRELESS_HANDSET comes last.
        assertEquals("[RJ9_HEADSET, SPEAKER, USB_HEADSET, WIRELESS_HANDSET]", types(audio.getDevices()));

        // Selecting each device in turn must succeed and make it active; the last one is the
        // wireless handset, so the HAL's voice_device parameter ends on it.
        for (AudioDevice device : audio.getDevices()) {
            assertTrue(audio.setUserRequestedDevice(device));
            assertEquals(device, audio.getActiveDevice());
        }
        assertEquals("voice_device=WirelessHandset", am.getParameters("voice_device"));
    }

    @Test
    public void deviceCallbackAndCradleUpdateTheListAndLosingTheActiveDeviceMutesSafely() {
        AudioDeviceInfo usb = sink(AudioDeviceInfo.TYPE_USB_HEADSET);
        // true fires the AudioDeviceCallback; idling the main looper lets the client handle it,
        // which yields the first list event with activeDeviceChanged false.
        shadowOf(am).addOutputDevice(usb, true);
        shadowOf(getMainLooper()).idle();
        audio.setMode(AudioMode.IN_COMMUNICATION);
        // Index 2 is USB_HEADSET in [RJ9_HEADSET, SPEAKER, USB_HEADSET, HANDSET].
        audio.setUserRequestedDevice(audio.getDevices().get(2));
        assertFalse(playbackMuted());

        // Losing the active USB headset during communication leaves playback muted, as read from
        // the driver's mute flag.
        shadowOf(am).removeOutputDevice(usb, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(playbackMuted());
        cradle(0);
        // Expected order: USB added, USB chosen, USB removed with the active device changed, then
        // cradle type 0 dropping HANDSET, also marked as an active device change.
        assertEquals(Arrays.asList("list [RJ9_HEADSET, SPEAKER, USB_HEADSET, HANDSET] false", "changed USB_HEADSET",
                "list [RJ9_HEADSET, SPEAKER, HANDSET] true", "list [RJ9_HEADSET, SPEAKER] true"), events.log);
    }

    @Test
    public void ringsAndRoutesTheRequestedDeviceInCommunication() {
        cradle(2);
        wirelessHandset(BluetoothProfile.STATE_CONNECTED);
        // Index 2 is WIRELESS_HANDSET here, as the first logged list shows.
        audio.setUserRequestedDevice(audio.getDevices().get(2));
        am.setParameters("voice_device=Speaker");

        // Ringing switches the platform to MODE_RINGTONE and reports the speaker as active, even
        // though the wireless handset was requested.
        audio.setMode(AudioMode.RINGING);
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertEquals(AudioDevice.speaker, audio.getActiveDevice());
        // Back in communication the requested device is active again; the log has no changed event
        // for the speaker, so the ringing route never reaches listeners.
        audio.setMode(AudioMode.IN_COMMUNICATION);
        assertEquals(AudioMode.IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDevice.Type.WIRELESS_HANDSET, audio.getActiveDevice().getType());
        assertEquals(Arrays.asList("list [RJ9_HEADSET, SPEAKER, WIRELESS_HANDSET] false", "changed WIRELESS_HANDSET"),
                events.log);
    }

    @Test
    public void engineReportsTheCodecBandToTheHal() {
        // The codec callback is invoked by name through reflection; true writes Wideband and false
        // writes Narrowband to the AudioCodecType parameter.
        ReflectionHelpers.callInstanceMethod(audio, "onCodecTypeChanged", ClassParameter.from(boolean.class, true));
        assertEquals("AudioCodecType=Wideband", am.getParameters("AudioCodecType"));
        ReflectionHelpers.callInstanceMethod(audio, "onCodecTypeChanged", ClassParameter.from(boolean.class, false));
        assertEquals("AudioCodecType=Narrowband", am.getParameters("AudioCodecType"));
    }

    private boolean playbackMuted() {
        // Reads the driver from the interface's mDriver field, because the listener events do not
        // carry the mute state.
        AndroidMediaDriver driver = ReflectionHelpers.getField(audio, "mDriver");
        return driver.getPlaybackMute();
    }

    /** An output device; the builder's devices have no port role, so the sink role is set. */
    private static AudioDeviceInfo sink(int type) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The role is written through AudioPort.class, the class that declares mRole, on the port
        // object held in the info's mPort field.
        ReflectionHelpers.setField(AudioPort.class, ReflectionHelpers.getField(info, "mPort"), "mRole", AudioPort.ROLE_SINK);
        return info;
    }

    private void cradle(int type) {
        // Sends the cradle-detect intent with the given type, then idles the main looper so the
        // receiver has run before the caller asserts.
        app.sendBroadcast(new Intent("com.jaltatia.endpoint.platform.CRADLE_DETECT")
                .putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", type));
        shadowOf(getMainLooper()).idle();
    }

    private void wirelessHandset(int state) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // Sends the handset connection-state intent with the given state and device, then idles
        // the main looper for the receiver.
        app.sendBroadcast(new Intent("com.jaltatia.endpoint.platform.BT_HANDSET_CONNECTION_STATE")
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
    }
}
