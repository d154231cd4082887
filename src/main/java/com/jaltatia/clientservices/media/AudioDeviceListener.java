package com.jaltatia.clientservices.media;

import java.util.List;

/**
 * Told of audio device list changes, active device changes and device errors.
 */
public interface AudioDeviceListener {

    /**
     * activeDeviceChanged tells whether this list change also moved the active device.
     */
    void onAudioDeviceListChanged(List<AudioDevice> audioDeviceList, boolean activeDeviceChanged);

    void onAudioDeviceChanged(AudioDevice activeAudioDevice);

    void onAudioDeviceError(AudioDeviceError errorType);
}
