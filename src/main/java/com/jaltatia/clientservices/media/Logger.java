/*
 * Prefixes a message with the calling method's name and writes it to android.util.Log at the
 * matching level, tagged with the class's simple name. The threshold is the constant DEBUG, so
 * every level is written.
 */
package com.jaltatia.clientservices.media;

import java.text.MessageFormat;

import android.util.Log;

/**
 * The media package's logger. Messages are {@link MessageFormat} patterns; a trailing
 * {@link Throwable} argument is also printed. Logging never throws.
 */
public class Logger {

    private static final LogLevel sLogLevel = LogLevel.DEBUG;

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public static boolean isAtLeastLogLevel(LogLevel level) {
        // Enum order runs ERROR to DEBUG, so a level passes when it is no more verbose than the
        // threshold; with DEBUG, isAtLeastLogLevel(INFO) is true.
        return sLogLevel.compareTo(level) >= 0;
    }

    public void logD(String method, String pattern, Object... args) {
        log(LogLevel.DEBUG, method, pattern, args);
    }

    public void logI(String method, String pattern, Object... args) {
        log(LogLevel.INFO, method, pattern, args);
    }

    public void logW(String method, String pattern, Object... args) {
        log(LogLevel.WARNING, method, pattern, args);
    }

    public void logE(String method, String pattern, Object... args) {
        log(LogLevel.ERROR, method, pattern, args);
    }

    private void log(LogLevel level, String method, String pattern, Object[] args) {
        if (!isAtLeastLogLevel(level)) {
            return;
        }
        String message;
        try {
            // With no arguments the pattern is taken literally, so braces are not parsed; a
            // malformed pattern with arguments falls back to the raw pattern.
            message = args == null || args.length == 0 ? String.valueOf(pattern) : MessageFormat.format(pattern, args);
        } catch (RuntimeException e) {
            message = String.valueOf(pattern);
        }
        message = method + ": " + message;
        // The Throwable is also a format argument, so it appears in the text and again as the
        // stack trace.
        Throwable throwable = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        switch (level) {
            case ERROR:
                Log.e(mTag, message, throwable);
                break;
            case WARNING:
                Log.w(mTag, message, throwable);
                break;
            case INFO:
                Log.i(mTag, message, throwable);
                break;
            default:
                Log.d(mTag, message, throwable);
                break;
        }
    }
}
