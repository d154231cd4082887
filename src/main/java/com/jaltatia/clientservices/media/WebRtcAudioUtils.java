package com.jaltatia.clientservices.media;

import android.os.Build;

/**
 * Platform checks of the audio code.
 */
class WebRtcAudioUtils {

    /**
     * True on Android 4.1 (API level 16, Jelly Bean) and on every later release.
     */
    static boolean runningOnJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
