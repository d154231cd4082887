package com.jaltatia.clientservices.media;

import java.util.Arrays;
import java.util.List;

import android.os.Build;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

/**
 * The media engine the engine's client hands out, and the media code's platform checks.
 */
public class MediaServicesInstance {

    private static final String JALTATIA_IDENTIFIER = "Jaltatia";
    /**
     * Matched exactly and case-sensitively against Build.PRODUCT or Build.DEVICE.
     */
    private static final List<String> VANTAGE_IDENTIFIERS =
            Arrays.asList("Jaltatia Vantage", "Vantage", "K175", "K165", "K155");
    /** The evaluation board of the third Vantage generation carries the bare platform name. */
    private static final String VANTAGE_3_EVAL_IDENTIFIER = "Vantage";
    /**
     * Also in VANTAGE_IDENTIFIERS, so a K155 passes IsVantagePlatform too.
     */
    private static final String VANTAGE_K155_IDENTIFIER = "K155";

    /** The native media core is not part of this build: its handle is 0. */
    private final long mNativeMediaEngine = 0L;
    private final AndroidAudioInterface mAudioInterface;

    /**
     * Creates the media engine of a client: the PCM driver and the audio interface, in the
     * application the client has set.
     */
    public MediaServicesInstance(Client client) {
        // The driver and configuration are fresh per instance; the context comes from
        // App.getContext.
        mAudioInterface = new AndroidAudioInterface(App.getContext(), mNativeMediaEngine, new AndroidMediaDriver(),
                new VoIPConfigurationAudio());
    }

    public AudioInterface getAudioInterface() {
        return mAudioInterface;
    }

    /**
     * Shuts the audio interface down when the client shuts down.
     */
    public void shutdown() {
        // Only the audio interface is shut down here.
        mAudioInterface.shutdown();
    }

    /**
     * @return true on a Vantage desk phone: the manufacturer and either the product or the device name match
     */
    public static boolean IsVantagePlatform() {
        // The manufacturer and one identifier must both match; another manufacturer, or a PRODUCT
        // and DEVICE both outside the list, is not a Vantage.
        return JALTATIA_IDENTIFIER.equals(Build.MANUFACTURER)
                && (VANTAGE_IDENTIFIERS.contains(Build.PRODUCT) || VANTAGE_IDENTIFIERS.contains(Build.DEVICE));
    }

    /**
     * True only on a Vantage whose PRODUCT or DEVICE is exactly "Vantage", which is also in the
     * general list.
     */
    public static boolean IsVantagePlatform3Eval() {
        return isVantageModel(VANTAGE_3_EVAL_IDENTIFIER);
    }

    public static boolean IsVantagePlatformK155() {
        return isVantageModel(VANTAGE_K155_IDENTIFIER);
    }

    private static boolean isVantageModel(String model) {
        // The manufacturer check comes first, so another maker's device named K155 is not taken as
        // a Vantage K155.
        return IsVantagePlatform() && (model.equals(Build.PRODUCT) || model.equals(Build.DEVICE));
    }
}
