package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Whether the platform's capture effects may be used: an effect is used when the platform offers
 * it and the device model is not blacklisted for it (models whose built-in effect is known to
 * perform badly, so the engine's software effect serves better).
 */
class WebRtcAudioEffects {

    /**
     * Matched exactly and case-sensitively against Build.MODEL; a model spelled differently by its
     * maker is not caught.
     */
    private static final List<String> BLACKLISTED_AEC_MODELS = Arrays.asList("D6503", "ONE A2005", "MotoG3");
    private static final List<String> BLACKLISTED_AGC_MODELS = Arrays.asList("Nexus 10", "Nexus 9");
    /**
     * One model may be in several lists; each effect is decided on its own.
     */
    private static final List<String> BLACKLISTED_NS_MODELS = Arrays.asList("Nexus 10", "Nexus 9", "ONE A2005");

    /**
     * The blacklist checks ignore availability, so they can be true on a device without the
     * effect.
     */
    static boolean isAcousticEchoCancelerBlacklisted() {
        return BLACKLISTED_AEC_MODELS.contains(Build.MODEL);
    }

    static boolean isAutomaticGainControlBlacklisted() {
        return BLACKLISTED_AGC_MODELS.contains(Build.MODEL);
    }

    static boolean isNoiseSuppressorBlacklisted() {
        return BLACKLISTED_NS_MODELS.contains(Build.MODEL);
    }

    static boolean canUseAcousticEchoCanceler() {
        // Availability is checked first; a blacklisted model leaves the effect to the engine's
        // software one.
        return AcousticEchoCanceler.isAvailable() && !isAcousticEchoCancelerBlacklisted();
    }

    static boolean canUseAutomaticGainControl() {
        return AutomaticGainControl.isAvailable() && !isAutomaticGainControlBlacklisted();
    }

    static boolean canUseNoiseSuppressor() {
        return NoiseSuppressor.isAvailable() && !isNoiseSuppressorBlacklisted();
    }
}
