package com.jaltatia.clientservices.media;

/**
 * Automatic gain control modes of the media engine.
 */
public enum AutomaticGainControlMode {
    /**
     * fromInt maps numbers back by these values, so each must stay unique; reordering constants is
     * harmless, changing numbers is not.
     */
    OFF(0),
    DEFAULT(1),
    NATIVE(2),
    ANALOG(3),
    DIGITAL(4),
    CONF(5);

    private final int mValue;

    AutomaticGainControlMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * @return the constant whose {@link #intValue()} is value, or null for any other value
     */
    public static AutomaticGainControlMode fromInt(int value) {
        // e.g. fromInt(3) is ANALOG and fromInt(6) is null.
        for (AutomaticGainControlMode constant : values()) {
            if (constant.mValue == value) {
                return constant;
            }
        }
        return null;
    }
}
