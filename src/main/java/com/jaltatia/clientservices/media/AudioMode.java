package com.jaltatia.clientservices.media;

import android.media.AudioManager;

/**
 * Audio modes; the values are those of {@link AudioManager}'s MODE_* constants.
 */
public enum AudioMode {
    /**
     * The values are AudioManager's, so intValue can go straight to AudioManager.setMode.
     */
    NORMAL(AudioManager.MODE_NORMAL),
    RINGING(AudioManager.MODE_RINGTONE),
    IN_CALL(AudioManager.MODE_IN_CALL),
    IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION);

    private final int mValue;

    AudioMode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    /**
     * @return the constant whose {@link #intValue()} is value, or null for any other value
     */
    public static AudioMode fromInt(int value) {
        // Matches by number; any other AudioManager value, such as MODE_INVALID, yields null.
        for (AudioMode constant : values()) {
            if (constant.mValue == value) {
                return constant;
            }
        }
        return null;
    }
}
