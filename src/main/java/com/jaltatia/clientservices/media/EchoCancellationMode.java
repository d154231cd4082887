package com.jaltatia.clientservices.media;

/**
 * Echo cancellation modes of the media engine.
 */
public enum EchoCancellationMode {
    /**
     * fromInt matches by these numbers, e.g. fromInt(6) is AES; negative or larger numbers give
     * null.
     */
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    MOBILE(3),
    CONF(4),
    CONF_CAPTURE(5),
    AES(6);

    private final int mValue;

    EchoCancellationMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * @return the constant whose {@link #intValue()} is value, or null for any other value
     */
    public static EchoCancellationMode fromInt(int value) {
        for (EchoCancellationMode constant : values()) {
            if (constant.mValue == value) {
                return constant;
            }
        }
        return null;
    }
}
