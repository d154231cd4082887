/*
 * Exercises the AndroidAudioInterface owned by a real Client under Robolectric, reading its
 * private parts (driver, platform and software effects, native storage) through ReflectionHelpers.
 * setUp makes Bluetooth SCO available and gives the default adapter a headset profile proxy before
 * the Client exists, so the interface's Bluetooth setup has something to connect to. Tests call
 * onStartRecording and onStopRecording as the driver would, then inspect which platform effects
 * run, through Robolectric's AudioEffect shadow, and which software effect modes are set. The
 * helpers engine and platformEffects turn the interface's private state into values the assertions
 * can compare.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Mute, voice processing, DSCP, file players and shutdown of the client's audio interface. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAudioInterfaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Client client;
    private AndroidAudioInterface audio;
    /** Receivers the app's manifest declares, registered before the audio interface's own. */
    private int manifestReceivers;

    @Before
    public void setUp() {
        // Counted before the Client registers its receivers, so the shutdown test can check the
        // count returns to exactly this baseline.
        manifestReceivers = shadowOf(app).getRegisteredReceivers().size();
        shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The headset proxy lets the interface obtain a profile proxy, which the shutdown test
        // later expects to be active and then closed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
                Shadow.newInstanceOf(BluetoothHeadset.class));
        client = new Client(app);
        // Cast to the Android class to reach its package-level callbacks and setters.
        audio = (AndroidAudioInterface) client.getMediaEngine().getAudioInterface();
    }

    @After
    public void tearDown() {
        client.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void muteReachesTheEngineAndSpeakerAndSafeMuteReachTheDriver() {
        // The driver is read from the private field so its playback mute can be checked directly.
        AndroidMediaDriver driver = ReflectionHelpers.getField(audio, "mDriver");
        assertTrue(audio.mute(true));
        assertTrue(audio.isMuted());
        assertTrue(engine(audio, "getAudioMute"));
        audio.mute(false);
        assertFalse(engine(audio, "getAudioMute"));

        audio.muteSpeaker(true);
        assertTrue(engine(audio, "getSpeakerMute"));
        // Muting the speaker also mutes playback in the driver.
        assertTrue(driver.getPlaybackMute());
        audio.setSafeMute(true);
        assertTrue(engine(audio, "getAudioMute"));
        audio.setSafeMute(false);
        assertFalse(engine(audio, "getAudioMute"));
        // Turning safe mute off clears the engine's audio mute, but the driver stays muted while
        // the speaker mute is still on.
        assertTrue(driver.getPlaybackMute());
        audio.muteSpeaker(false);
        assertFalse(engine(audio, "getSpeakerMute"));
        // Only unmuting the speaker clears the driver's playback mute.
        assertFalse(driver.getPlaybackMute());
    }

    @Test
    public void platformEffectsRunOnTheCaptureSessionUntilItStops() {
        // Registered before recording starts, so the platform effects exist when the capture
        // session opens.
        addPlatformEffects();
        audio.onStartRecording(7);
        // All three platform effects run, enabled, on capture session 7.
        assertEquals("7: [EchoCanceller, AutomaticGainControl, NoiseSuppressor]", platformEffects(audio));
        AudioEffectSoftware software = ReflectionHelpers.getField(audio, "mAudioEffectSoftware");
        // With the platform effects running, all three software modes stay OFF.
        assertEquals(EchoCancellationMode.OFF, software.getEchoCancellationMode());
        assertEquals(AutomaticGainControlMode.OFF, software.getAutomaticGainControlMode());
        assertEquals(NoiseSuppressionMode.OFF, software.getNoiseSuppressionMode());

        audio.onStopRecording(7);
        // Stopping the session resets the id to -1 and leaves no platform effect enabled.
        assertEquals("-1: []", platformEffects(audio));
    }

    @Test
    public void softwareEffectsFollowTheModeAndTheActiveDevice() {
        AudioEffectSoftware software = ReflectionHelpers.getField(audio, "mAudioEffectSoftware");
        audio.onStartRecording(7);
        // With no platform effects registered, none run on session 7.
        assertEquals("7: []", platformEffects(audio));
        assertEquals(EchoCancellationMode.DEFAULT, software.getEchoCancellationMode());
        // Software effects take their default modes instead; the echo mobile mode matches the
        // default handset device.
        assertEquals(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET, software.getEchoCancellationMobileMode());
        assertEquals(AutomaticGainControlMode.DEFAULT, software.getAutomaticGainControlMode());
        assertEquals(new AutomaticGainControlConfiguration(), software.getAutomaticGainControlConfiguration());
        assertEquals(NoiseSuppressionMode.DEFAULT, software.getNoiseSuppressionMode());

        audio.setUserRequestedDevice(AudioDevice.speaker);
        // Choosing the speaker switches the echo mobile mode to SPEAKERPHONE.
        assertEquals(EchoCancellationMobileMode.SPEAKERPHONE, software.getEchoCancellationMobileMode());
        audio.setAutomaticGainControlConfiguration(new AutomaticGainControlConfiguration(false, 6, 12));
        assertTrue(audio.setEchoCancellationMode(EchoCancellationMode.NATIVE));
        // Requesting NATIVE returns true, yet the software echo mode still reads DEFAULT, while
        // the gain control settings set just before are kept.
        assertEquals(EchoCancellationMode.DEFAULT, software.getEchoCancellationMode());
        assertEquals(new AutomaticGainControlConfiguration(false, 6, 12), software.getAutomaticGainControlConfiguration());
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.HIGH_SUPPRESSION);
        assertEquals(NoiseSuppressionMode.HIGH_SUPPRESSION, software.getNoiseSuppressionMode());
        audio.setAutomaticGainControlMode(AutomaticGainControlMode.OFF);
        assertEquals(AutomaticGainControlMode.OFF, software.getAutomaticGainControlMode());
    }

    @Test
    public void documentedModesReachTheConfigurationsAndTheEngine() {
        AudioEffectSoftware software = ReflectionHelpers.getField(audio, "mAudioEffectSoftware");
        audio.onStartRecording(7);
        audio.setEchoCancellationMode(EchoCancellationMode.AES);
        audio.setAutomaticGainControlMode(AutomaticGainControlMode.CONF);
        audio.setNoiseSuppressionMode(NoiseSuppressionMode.GIPS_VERY_HIGH_SUPPRESSION);
        software.setEchoCancellationMobileMode(EchoCancellationMobileMode.EARPIECE);
        // Each mode set through the interface or the software effects reads back unchanged.
        assertEquals(Arrays.asList(EchoCancellationMode.AES, AutomaticGainControlMode.CONF,
                NoiseSuppressionMode.GIPS_VERY_HIGH_SUPPRESSION, EchoCancellationMobileMode.EARPIECE),
                Arrays.asList(software.getEchoCancellationMode(), software.getAutomaticGainControlMode(),
                        software.getNoiseSuppressionMode(), software.getEchoCancellationMobileMode()));

        audio.getVoIPConfigurationAudio().setVoiceActivityDetectionMode(VoiceActivityDetectionMode.GIPS_AGGRESSIVE);
        assertEquals(VoiceActivityDetectionMode.GIPS_AGGRESSIVE, audio.getVoIPConfigurationAudio().getVoiceActivityDetectionMode());
        VoIPConfigurationVideo video = new VoIPConfigurationVideo();
        video.setBfcpMode(BfcpTransportMode.TCP_RESPONSE);
        video.setCongestionControlAlgorithm(CongestionControlAlgorithm.JALTATIA);
        video.setForwardErrorCorrection(ForwardErrorCorrection.SCRAMBLED);
        // The congestion control getter returns the algorithm's name as a String, while the other
        // two return enum values.
        assertEquals(Arrays.asList(BfcpTransportMode.TCP_RESPONSE, "JALTATIA", ForwardErrorCorrection.SCRAMBLED),
                Arrays.asList(video.getBfcpTransportMode(), video.getCongestionControlAlgorithm(),
                        video.getForwardErrorCorrectionMode()));
    }

    @Test
    public void blacklistedEffectsRunNeitherOnThePlatformNorInSoftware() {
        // Build model and product are changed before a new interface is created, so that interface
        // sees the changed values.
        ShadowBuild.setModel("ONE A2005");
        ShadowBuild.setProduct("TC55");
        addPlatformEffects();
        // A separate interface with a zero native handle and its own driver and configuration,
        // created after the Build values change.
        AndroidAudioInterface blacklisted = new AndroidAudioInterface(app, 0L, new AndroidMediaDriver(),
                new VoIPConfigurationAudio());
        AudioEffectSoftware software = ReflectionHelpers.getField(blacklisted, "mAudioEffectSoftware");
        blacklisted.onStartRecording(7);
        // Only automatic gain control runs on the platform; echo cancellation and noise
        // suppression are off there and in software too.
        assertEquals("7: [AutomaticGainControl]", platformEffects(blacklisted));
        assertEquals(EchoCancellationMode.OFF, software.getEchoCancellationMode());
        assertEquals(NoiseSuppressionMode.OFF, software.getNoiseSuppressionMode());
        // Shut down here, because tearDown only shuts down the client's own interface.
        blacklisted.shutdown();
    }

    @Test
    public void dscpReachesTheEngine() {
        // Returns true while the engine is live; after shutdown the same call returns false.
        assertTrue(audio.setDscp(46));
    }

    @Test
    public void filePlayerPlaysFromTheConfiguredTonePath() {
        audio.getVoIPConfigurationAudio().setToneFilePath("/tones/ring.wav");
        AudioFilePlayerImpl player = (AudioFilePlayerImpl) audio.createAudioFilePlayer(app, null);
        // The player copies the tone path set on the audio configuration beforehand.
        assertEquals("/tones/ring.wav", player.mToneFilePath);
    }

    @Test
    public void shutdownReleasesEverythingAndLaterCallsAreHarmless() {
        addPlatformEffects();
        audio.onStartRecording(7);
        AudioEffectNative platform = ReflectionHelpers.getField(audio, "mAudioEffectNative");
        AudioEffectSoftware software = ReflectionHelpers.getField(audio, "mAudioEffectSoftware");
        AndroidMediaDriver driver = ReflectionHelpers.getField(audio, "mDriver");
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Before shutdown, receivers are registered and the headset proxy is active.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));

        audio.shutdown();
        // Shutdown unregisters every receiver the interface added, closes the proxy, releases the
        // platform echo canceller, zeroes both native storage handles and clears the driver's
        // callback.
        assertEquals(manifestReceivers, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertNull(ReflectionHelpers.getField(platform, "mEchoCanceller"));
        assertEquals(0L, (long) ReflectionHelpers.getField(audio, "mNativeStorage"));
        assertEquals(0L, (long) ReflectionHelpers.getField(software, "mNativeStorage"));
        assertNull(ReflectionHelpers.getField(driver, "_callback"));

        assertTrue(audio.mute(true));
        // After shutdown, mute still returns true but no longer reaches the engine.
        assertFalse(engine(audio, "getAudioMute"));
        assertTrue(audio.muteSpeaker(true));
        audio.setSafeMute(true);
        assertFalse(audio.setDscp(46));
        assertNull(audio.getDevices());
        assertNull(audio.getActiveDevice());
        // Starting a session and shutting down a second time must not throw on a released
        // interface.
        audio.onStartRecording(8);
        audio.shutdown();
    }

    /**
     * Invokes one of the interface's no-argument boolean getters by name, so the engine's mute
     * state can be read.
     */
    private static boolean engine(AndroidAudioInterface audio, String getter) {
        return ReflectionHelpers.callInstanceMethod(audio, getter);
    }

    private static void addPlatformEffects() {
        // Registers echo cancellation, gain control and noise suppression as pre-processing
        // effects, each with a random UUID, so the shadowed AudioEffect can create them.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_PRE_PROCESSING, type.toString(), "platform"));
        }
    }

    /** The platform effects running on the capture session, as "session: effects". */
    private static String platformEffects(AndroidAudioInterface audio) {
        AudioEffectNative platform = ReflectionHelpers.getField(audio, "mAudioEffectNative");
        List<String> effects = new ArrayList<>();
        for (String field : new String[] {"mEchoCanceller", "mAutomaticGainControl", "mNoiseSuppressor"}) {
            AudioEffect effect = ReflectionHelpers.getField(platform, field);
            // An effect counts only if it exists and is enabled, so a created but disabled effect
            // is left out.
            if (effect != null && effect.getEnabled()) {
                // Dropping the leading "m" turns "mEchoCanceller" into "EchoCanceller".
                effects.add(field.substring(1));
            }
        }
        // For session 7 with only gain control enabled this gives "7: [AutomaticGainControl]".
        return ReflectionHelpers.getField(platform, "mSessionId") + ": " + effects;
    }
}
