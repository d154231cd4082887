package com.jaltatia.clientservices.media;

import java.util.List;

/**
 * A platform's audio device routing: the device list, the active and the user's device, the audio
 * mode and Bluetooth yielding. It notifies {@link AudioDeviceListener}s as its
 * {@link AudioDeviceNotifier} half.
 */
abstract class AudioDeviceManager extends AudioDeviceNotifier {

    abstract void setMode(AudioMode mode);

    abstract AudioMode getMode();

    abstract boolean shutdown();

    abstract List<AudioDevice> getDevices();

    /**
     * The active device carries audio now and may differ from the user's requested one.
     */
    abstract AudioDevice getActiveDevice();

    abstract AudioDevice getUserRequestedDevice();

    abstract boolean setUserRequestedDevice(AudioDevice device);

    /**
     * widebandCodec tells whether the call's codec is wideband.
     */
    abstract void onCodecTypeChanged(boolean widebandCodec);

    /**
     * sessionId names the audio session whose playback turned on or off.
     */
    abstract void setPlaybackStateOn(boolean onOff, int sessionId);

    /**
     * sessionId names the audio session whose recording turned on or off.
     */
    abstract void setRecordingStateOn(boolean onOff, int sessionId);

    abstract boolean yieldBluetooth();

    abstract boolean setYieldBluetoothOnPhoneCall(boolean yield);

    abstract boolean isYieldBluetoothOnPhoneCall();
}
