package com.jaltatia.deskphoneservices;

import com.jaltatia.clientservices.media.AudioDevice;

/**
 * Told when the user's choice of audio device has been applied.
 */
interface AudioDeviceSelectionChangeListener {

    void onUserDeviceChanged(AudioDevice audioDevice);
}
