package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Records the results of useVideoCamera; await() idles the main looper, where they are posted,
 * until one came (bounded: the camera work runs on real background threads).
 */
class CompletionRecorder implements VideoCaptureCompletionHandler {

    volatile int successes;
    volatile VideoCaptureException error;
    volatile boolean onMainThread = true;
    /**
     * Counts the results earlier awaits have returned, so each await waits for a new one.
     */
    private int seen;

    @Override
    public void onSuccess() {
        // &= keeps an earlier call off the main thread visible even if later calls are on it.
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        successes++;
    }

    @Override
    public void onError(VideoCaptureException ex) {
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        error = ex;
    }

    /** Waits for the next result. */
    CompletionRecorder await() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // An error counts as one result, however many times onError replaces it.
        while (successes + (error != null ? 1 : 0) <= seen && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the real background camera threads time to post their results.
            Thread.sleep(5);
        }
        assertTrue("no result from the camera", successes + (error != null ? 1 : 0) > seen);
        seen = successes + (error != null ? 1 : 0);
        return this;
    }
}
