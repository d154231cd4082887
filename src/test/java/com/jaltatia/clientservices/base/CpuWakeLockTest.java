/*
 * Exercises CpuWakeLock's handle-based counting. Each acquire returns a distinct non-zero handle
 * onto one shared lock, and the lock stays held until every handle is released. Usage counters are
 * read and reset once per interval.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CpuWakeLockTest {

    @Before
    public void setUp() {
        App.set(RuntimeEnvironment.getApplication());
        // Reading the usage data resets it, so this discards whatever earlier code left and lets
        // the assertions count from zero.
        CpuWakeLock.getAndResetWakeLockUsageData();
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void handlesShareOneCountedLockAndUnknownHandlesChangeNothing() {
        long start = System.currentTimeMillis();
        long first = CpuWakeLock.acquireWakeLock("first");
        long second = CpuWakeLock.acquireWakeLock("second");
        assertNotEquals(0L, first);
        assertNotEquals(first, second);
        assertTrue(CpuWakeLock.isHeld());

        CpuWakeLock.releaseWakeLock(first);
        // Releasing the same handle twice, or releasing a handle never issued, leaves the lock
        // held because second is still outstanding; the release count below stays 2, not 4.
        CpuWakeLock.releaseWakeLock(first);
        CpuWakeLock.releaseWakeLock(second + 100);
        assertTrue(CpuWakeLock.isHeld());

        CpuWakeLock.releaseWakeLock(second);
        assertFalse(CpuWakeLock.isHeld());
        long elapsed = System.currentTimeMillis() - start;

        WakeLockUsageData usage = CpuWakeLock.getAndResetWakeLockUsageData();
        assertEquals(0, usage.mActiveCount);
        assertEquals(2, usage.mAcquireCount);
        assertEquals(2, usage.mReleaseCount);
        // One segment: the lock went from free to held and back once, even though two handles
        // overlapped.
        assertEquals(1, usage.mActiveSegmentCount);
        // The active time cannot exceed the wall time measured around the whole held period.
        assertTrue(usage.mCumulatedActiveTimeMs >= 0 && usage.mCumulatedActiveTimeMs <= elapsed);

        // The interval counters start again; a new acquire opens a new segment.
        long third = CpuWakeLock.acquireWakeLock("third");
        usage = CpuWakeLock.getAndResetWakeLockUsageData();
        // third is still held when the data is read, so it counts as active and as opening a
        // segment in the new interval; it is released afterwards so the lock ends free.
        assertEquals(1, usage.mActiveCount);
        assertEquals(1, usage.mAcquireCount);
        assertEquals(0, usage.mReleaseCount);
        assertEquals(1, usage.mActiveSegmentCount);
        CpuWakeLock.releaseWakeLock(third);
    }
}
