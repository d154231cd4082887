package com.jaltatia.clientservices.media;

/**
 * An audio device the user can route a call to. Two devices are equal when their type and id
 * match, so a device manager's own speaker equals {@link #speaker}.
 */
public class AudioDevice {

    /**
     * The kinds of audio device.
     */
    public enum Type {
        HANDSET,
        SPEAKER,
        WIRED_HEADSET,
        BLUETOOTH_HEADSET,
        RJ9_HEADSET,
        WIRELESS_HANDSET,
        USB_HEADSET,
        WIRED_SPEAKER
    }

    /** The built-in speaker. */
    public static final AudioDevice speaker = new AudioDevice(Type.SPEAKER, "", "Speaker");

    private final Type mType;
    /**
     * The id, not the name, identifies a device in equals and hashCode.
     */
    private final String mId;
    private final String mName;

    public AudioDevice(Type type, String id, String name) {
        mType = type;
        mId = id;
        mName = name;
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioDevice)) {
            return false;
        }
        AudioDevice device = (AudioDevice) other;
        // The name is left out, so a renamed device still equals itself; a null id equals only a
        // null id.
        return mType == device.mType && (mId == null ? device.mId == null : mId.equals(device.mId));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, never the name; a null type makes this throw.
        return 31 * mType.hashCode() + (mId == null ? 0 : mId.hashCode());
    }

    @Override
    public String toString() {
        // The id is shown too, since two devices may share a name.
        return mType + " '" + mName + "' (" + mId + ")";
    }
}
