package com.jaltatia.deskphoneservices;

/**
 * The desk phone's hard buttons that have an LED, with the platform's key code of each.
 */
public enum HardButtonType {
    /**
     * The key codes are not contiguous: fromInt(1007) finds no button and returns null.
     */
    HEADSET(1003),
    SPEAKER(1004),
    AUDIO_MUTE(1005),
    VIDEO_MUTE(1006),
    MESSAGE_WAITING(1008);

    private final int keyCode;

    HardButtonType(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * @return the button with this key code, or null for any other key.
     */
    public static HardButtonType fromInt(int keyCode) {
        // Callers must handle null for every key without an LED button.
        for (HardButtonType type : values()) {
            if (type.keyCode == keyCode) {
                return type;
            }
        }
        return null;
    }
}
