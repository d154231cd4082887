/*
 * Every public level method goes through one filter that compares the message's LogLevel with the
 * current threshold. A message that passes is written to the Android log under one tag, and the
 * same text goes to the listener. The threshold and the listener are shared static state, set by
 * package code and read without locking.
 */
package com.jaltatia.deskphoneservices;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.LogLevel;

/**
 * The desk-phone services' log: written to the Android log and handed to the application's
 * {@link Client.LogListener}, if one is set. Messages less severe than the level are dropped.
 */
public final class Log {

    private static final String TAG = "DeskPhoneServices";

    private static volatile LogLevel logLevel = LogLevel.DEBUG;
    private static volatile Client.LogListener logListener;

    private Log() {
    }

    static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    static void setLogListener(Client.LogListener listener) {
        logListener = listener;
    }

    public static void d(String message) {
        log(LogLevel.DEBUG, message);
    }

    public static void i(String message) {
        log(LogLevel.INFO, message);
    }

    public static void w(String message) {
        log(LogLevel.WARNING, message);
    }

    public static void e(String message) {
        log(LogLevel.ERROR, message);
    }

    public static void e(String message, Throwable throwable) {
        // The stack trace is appended after a newline, so the listener gets it in the same message
        // as the text.
        log(LogLevel.ERROR, message + '\n' + android.util.Log.getStackTraceString(throwable));
    }

    private static void log(LogLevel level, String message) {
        // compareTo follows the declaration order of LogLevel: a message is dropped when its level
        // is declared after the threshold, so the threshold itself and every level declared before
        // it pass.
        if (level.compareTo(logLevel) > 0) {
            return;
        }
        android.util.Log.println(priority(level), TAG, message);
        // Copied to a local so that a concurrent setLogListener(null) between the null check and
        // the call cannot cause a NullPointerException.
        Client.LogListener listener = logListener;
        if (listener != null) {
            listener.onLogMessage(level, TAG, message);
        }
    }

    private static int priority(LogLevel level) {
        switch (level) {
            case ERROR:
                return android.util.Log.ERROR;
            case WARNING:
                return android.util.Log.WARN;
            case INFO:
                return android.util.Log.INFO;
            // DEBUG and any other level not listed above map to the Android DEBUG priority.
            default:
                return android.util.Log.DEBUG;
        }
    }
}
