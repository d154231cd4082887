/*
 * Test listener that turns each audio device callback into one short string in a list, so a test
 * can compare the whole event sequence with a single assertEquals.
 */
package com.jaltatia.clientservices.media;

import java.util.ArrayList;
import java.util.List;

/** Records what an {@link AudioDeviceListener} is told, one line per event. */
class AudioEvents implements AudioDeviceListener {

    final List<String> log = new ArrayList<>();

    /**
     * Reduces a device list to its types via List.toString, e.g. [SPEAKER, HANDSET], so lists
     * compare as plain strings.
     */
    static String types(List<AudioDevice> devices) {
        List<AudioDevice.Type> types = new ArrayList<>();
        for (AudioDevice device : devices) {
            types.add(device.getType());
        }
        return types.toString();
    }

    @Override
    public void onAudioDeviceListChanged(List<AudioDevice> list, boolean activeDeviceChanged) {
        log.add("list " + types(list) + " " + activeDeviceChanged);
    }

    @Override
    public void onAudioDeviceChanged(AudioDevice device) {
        log.add("changed " + device.getType());
    }

    @Override
    public void onAudioDeviceError(AudioDeviceError error) {
        log.add("error " + error);
    }
}
