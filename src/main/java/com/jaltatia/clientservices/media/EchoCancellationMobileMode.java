package com.jaltatia.clientservices.media;

/**
 * Profiles of the mobile echo canceller.
 */
public enum EchoCancellationMobileMode {
    /**
     * The numbers do not follow declaration order, and fromInt matches by number, e.g. fromInt(4)
     * is EARPIECE and fromInt(5) is null.
     */
    SPEAKERPHONE(0),
    QUIET_EARPIECE_OR_HEADSET(1),
    DEFAULT(2),
    LOUDSPEAKER(3),
    EARPIECE(4);

    private final int mValue;

    EchoCancellationMobileMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * @return the constant whose {@link #intValue()} is value, or null for any other value
     */
    public static EchoCancellationMobileMode fromInt(int value) {
        for (EchoCancellationMobileMode constant : values()) {
            if (constant.mValue == value) {
                return constant;
            }
        }
        return null;
    }
}
