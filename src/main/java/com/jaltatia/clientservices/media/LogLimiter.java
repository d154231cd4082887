package com.jaltatia.clientservices.media;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits noisy log messages: each added key may be logged at most once per its interval.
 */
class LogLimiter {

    private final Map<String, Integer> mIntervals = new HashMap<>();
    private final Map<String, Long> mLastLogged = new HashMap<>();

    /**
     * Re-adding a key sets its interval and resets its window, so its next message is always
     * logged.
     */
    synchronized void addLog(String key, int intervalMs) {
        mIntervals.put(key, intervalMs);
        mLastLogged.remove(key);
    }

    /**
     * @return true when the key's message may be logged now; a key never added is always logged
     */
    synchronized boolean shouldLog(String key) {
        Integer interval = mIntervals.get(key);
        if (interval == null) {
            return true;
        }
        // elapsedRealtime keeps counting in deep sleep and ignores wall clock changes, so
        // intervals are not skewed.
        long now = SystemClock.elapsedRealtime();
        Long last = mLastLogged.get(key);
        // e.g. interval 1000 ms, last logged at 5000: at 5999 suppressed, at 6000 allowed.
        if (last != null && now - last < interval) {
            return false;
        }
        // Only logged messages restart the window; suppressed ones do not push it out.
        mLastLogged.put(key, now);
        return true;
    }
}
