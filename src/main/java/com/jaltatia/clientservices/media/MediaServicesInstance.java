package com.jaltatia.clientservices.media;

import java.util.Arrays;
import java.util.List;

import android.os.Build;

/**
 * The media engine the engine's client hands out, and the media code's platform checks.
 */
public class MediaServicesInstance {

    private static final String JALTATIA_IDENTIFIER = "Jaltatia";
    private static final List<String> VANTAGE_IDENTIFIERS =
            Arrays.asList("Jaltatia Vantage", "Vantage", "K175", "K165", "K155");
    /** The evaluation board of the third Vantage generation carries the bare platform name. */
    private static final String VANTAGE_3_EVAL_IDENTIFIER = "Vantage";
    private static final String VANTAGE_K155_IDENTIFIER = "K155";

    /**
     * @return true on a Vantage desk phone: the manufacturer and either the product or the device name match
     */
    public static boolean IsVantagePlatform() {
        return JALTATIA_IDENTIFIER.equals(Build.MANUFACTURER)
                && (VANTAGE_IDENTIFIERS.contains(Build.PRODUCT) || VANTAGE_IDENTIFIERS.contains(Build.DEVICE));
    }

    public static boolean IsVantagePlatform3Eval() {
        return isVantageModel(VANTAGE_3_EVAL_IDENTIFIER);
    }

    public static boolean IsVantagePlatformK155() {
        return isVantageModel(VANTAGE_K155_IDENTIFIER);
    }

    private static boolean isVantageModel(String model) {
        return IsVantagePlatform() && (model.equals(Build.PRODUCT) || model.equals(Build.DEVICE));
    }
}
