package com.jaltatia.clientservices.media;

/**
 * What a device manager tells its owner: a new active device, and safe mute on or off.
 */
interface AudioDeviceManagerListener {

    /**
     * Called with the newly active device after routing changes.
     */
    void onActiveDeviceChanged(AudioDevice device);

    void setSafeMute(boolean mute);
}
