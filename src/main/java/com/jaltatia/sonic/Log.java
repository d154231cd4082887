package com.jaltatia.sonic;

/**
 * The sonic signal code's log, written to the Android log under one tag.
 */
class Log {

    private static final String TAG = "Sonic";

    /**
     * No level filter: every message reaches the Android log.
     */
    static void LOGI(String message) {
        android.util.Log.i(TAG, message);
    }

    static void LOGE(String message) {
        android.util.Log.e(TAG, message);
    }
}
