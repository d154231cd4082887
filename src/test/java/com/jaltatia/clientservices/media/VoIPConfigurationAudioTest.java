/*
 * Robolectric tests of the audio VoIP configuration: its defaults, the model that switches the
 * constructor to mobile echo cancellation, the desk-phone overrides on receive processing, and
 * value equality. Build values are changed through ShadowBuild, and Robolectric resets them
 * between tests. The first test builds a new instance after changing the model, because the
 * constructor reads it. The second changes the device after setting values, which shows that those
 * getters check the build on every call.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoIPConfigurationAudioTest {

    @Test
    public void defaultsAndTheModelsThatForceMobileEchoCancellation() {
        VoIPConfigurationAudio config = new VoIPConfigurationAudio();
        // Defaults in order: DSCP 46, port range 1024 to 1535, telephony-event payload type 120
        // and Opus payload type 116.
        assertEquals(Arrays.asList(46, 1024, 1535, 120, 116), Arrays.asList(config.getDscpAudio(),
                config.getMinPortRange(), config.getMaxPortRange(), config.getTelephonyEventPayloadType(),
                config.getOpusPayloadType()));
        // Receive automatic gain control defaults to OFF while transmit gain control is DEFAULT.
        assertEquals(Arrays.asList(EchoCancellationMode.DEFAULT, EchoCancellationMobileMode.SPEAKERPHONE,
                NoiseSuppressionMode.DEFAULT, AutomaticGainControlMode.DEFAULT, AutomaticGainControlMode.OFF,
                BackgroundNoiseGenerationMode.ON, VoiceActivityDetectionMode.NORMAL),
                Arrays.asList(config.getEchoCancellationMode(), config.getEchoCancellationMobileMode(),
                        config.getTransmitNoiseSuppressionMode(), config.getTransmitAutomaticGainControlMode(),
                        config.getReceiveAutomaticGainControlMode(), config.getBackgroundNoiseGenerationMode(),
                        config.getVoiceActivityDetectionMode()));

        // With this model set before construction, echo cancellation becomes MOBILE and transmit
        // noise suppression HIGH_SUPPRESSION.
        ShadowBuild.setModel("SM-G950U");
        config = new VoIPConfigurationAudio();
        assertEquals(EchoCancellationMode.MOBILE, config.getEchoCancellationMode());
        assertEquals(NoiseSuppressionMode.HIGH_SUPPRESSION, config.getTransmitNoiseSuppressionMode());
    }

    @Test
    public void deskPhoneReportsReceiveProcessingAndNoiseGenerationOff() {
        VoIPConfigurationAudio config = new VoIPConfigurationAudio();
        config.setReceiveNoiseSuppressionMode(NoiseSuppressionMode.HIGH_SUPPRESSION);
        config.setReceiveAutomaticGainControlMode(AutomaticGainControlMode.DEFAULT);
        // While the build is not the desk phone, the value that was set comes back unchanged.
        assertEquals(NoiseSuppressionMode.HIGH_SUPPRESSION, config.getReceiveNoiseSuppressionMode());
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setDevice("K155");
        // The same instance now answers OFF for receive noise suppression, receive gain control
        // and noise generation, whatever was set.
        assertEquals(NoiseSuppressionMode.OFF, config.getReceiveNoiseSuppressionMode());
        assertEquals(AutomaticGainControlMode.OFF, config.getReceiveAutomaticGainControlMode());
        assertEquals(BackgroundNoiseGenerationMode.OFF, config.getBackgroundNoiseGenerationMode());
    }

    @Test
    public void equalsComparesValuesAndCodecOrder() {
        VoIPConfigurationAudio one = new VoIPConfigurationAudio();
        VoIPConfigurationAudio other = new VoIPConfigurationAudio();
        // Two fresh instances are equal; the codec list is compared in order, so [0, 8] and [8, 0]
        // differ.
        assertEquals(one, other);
        one.setCodecList(Arrays.asList(0, 8));
        other.setCodecList(Arrays.asList(8, 0));
        assertNotEquals(one, other);
        other.setCodecList(Arrays.asList(0, 8));
        assertEquals(one, other);

        // The three-argument setter and the configuration-object setter give equal results for the
        // same values.
        one.setAutomaticGainControlConfiguration(false, 6, 12);
        assertNotEquals(one, other);
        other.setAutomaticGainControlConfiguration(new AutomaticGainControlConfiguration(false, 6, 12));
        assertEquals(one, other);
        // A DSCP precedence configuration on one side only breaks equality; two fresh ones compare
        // equal, as the equal check after the tone path shows.
        one.setDSCPPrecedenceConfiguration(new DSCPPrecedenceConfiguration());
        assertNotEquals(one, other);
        other.setDSCPPrecedenceConfiguration(new DSCPPrecedenceConfiguration());
        one.setToneFilePath("/tones");
        assertNotEquals(one, other);
        other.setToneFilePath("/tones");
        assertEquals(one, other);
        // A null layer-2 marking differs from the default one, and equals handles the null without
        // throwing.
        one.setLayer2Marking(null);
        assertNotEquals(one, other);
    }
}
