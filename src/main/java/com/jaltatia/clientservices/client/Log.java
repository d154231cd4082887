package com.jaltatia.clientservices.client;

/**
 * The client services' log, written to the Android log under one tag.
 */
public final class Log {

    /**
     * Every level writes under this one tag, so filtering by it shows all client-services output.
     */
    private static final String TAG = "ClientServices";

    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    /**
     * Security information: logged at the info level.
     */
    public static void seci(String message) {
        // Uses the same tag and level as i(), so security lines look the same as other info lines
        // in the log.
        android.util.Log.i(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        android.util.Log.w(TAG, message, throwable);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
