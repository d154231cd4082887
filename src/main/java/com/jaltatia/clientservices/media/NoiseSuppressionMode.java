package com.jaltatia.clientservices.media;

/**
 * Noise suppression modes of the media engine.
 */
public enum NoiseSuppressionMode {
    /**
     * fromInt matches on these numbers, 0 to 11 with no gaps; e.g. fromInt(8) is
     * GIPS_LOW_SUPPRESSION and fromInt(12) is null. A new mode needs a new unique number.
     */
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    HIGH_SUPPRESSION(3),
    LOW_SUPPRESSION(4),
    MODERATE_SUPPRESSION(5),
    VERY_HIGH_SUPPRESSION(6),
    CONF(7),
    GIPS_LOW_SUPPRESSION(8),
    GIPS_MODERATE_SUPPRESSION(9),
    GIPS_HIGH_SUPPRESSION(10),
    GIPS_VERY_HIGH_SUPPRESSION(11);

    private final int mValue;

    NoiseSuppressionMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * @return the constant whose {@link #intValue()} is value, or null for any other value
     */
    public static NoiseSuppressionMode fromInt(int value) {
        for (NoiseSuppressionMode constant : values()) {
            if (constant.mValue == value) {
                return constant;
            }
        }
        return null;
    }
}
