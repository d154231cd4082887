package com.jaltatia.clientservices.media;

/**
 * Noise suppression modes of the media engine.
 */
public enum NoiseSuppressionMode {
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    HIGH_SUPPRESSION(3);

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
