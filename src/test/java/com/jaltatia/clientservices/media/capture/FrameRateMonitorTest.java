/*
 * Robolectric test of FrameRateMonitor, driven by counting frames and moving the main looper clock
 * 100 ms after each update. Rates read 0 until a five-second window closes, and reset() throws the
 * partial window away.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRateMonitorTest {

    private final FrameRateMonitor mMonitor = new FrameRateMonitor("test");

    /** Frames 100 ms apart (10 fps captured), every other one delivered. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            mMonitor.incCaptureFrameCount();
            if (i % 2 == 0) {
                mMonitor.incDeliverFrameCount();
            }
            mMonitor.updateFramerate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void ratesAreMeasuredOverFiveSecondWindowsAndARestartOpensANewOne() {
        // After 50 frames the last update ran at 4900 ms, inside the first window, so no rate is
        // measured yet.
        frames(50);
        assertEquals(0, mMonitor.getMeasuredCaptureFrameRate());
        // The update at 5000 ms closes the window: 10 captured and 5 delivered per second.
        frames(1);
        assertEquals(10, mMonitor.getMeasuredCaptureFrameRate());
        assertEquals(5, mMonitor.getMeasuredDeliverFrameRate());

        // Three seconds into the next window the preview restarts.
        frames(30);
        // The reset comes 3 s into the second window; 51 more frames are needed again, so the next
        // window starts at the reset.
        mMonitor.reset();
        assertEquals(0, mMonitor.getMeasuredCaptureFrameRate());
        frames(51);
        assertEquals(10, mMonitor.getMeasuredCaptureFrameRate());
        assertEquals(5, mMonitor.getMeasuredDeliverFrameRate());
    }
}
