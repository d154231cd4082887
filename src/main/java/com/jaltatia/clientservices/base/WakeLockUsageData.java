/*
 * Holds one report interval's CPU wake lock figures as package-private final ints. The constructor
 * sets them once, in its parameter order, and classes of the same package read them directly.
 */
package com.jaltatia.clientservices.base;

/**
 * CPU wake lock figures for one report interval, as given by
 * {@link CpuWakeLock#getAndResetWakeLockUsageData()}.
 */
public class WakeLockUsageData {

    final int mActiveCount;
    final int mAcquireCount;
    final int mReleaseCount;
    final int mActiveSegmentCount;
    /**
     * An int of milliseconds holds at most 2147483647 ms, about 24.8 days of summed active time.
     */
    final int mCumulatedActiveTimeMs;
    final int mUsagePercentage;

    public WakeLockUsageData(int activeCount, int acquireCount, int releaseCount,
                             int activeSegmentCount, int cumulatedActiveTimeMs, int usagePercentage) {
        mActiveCount = activeCount;
        mAcquireCount = acquireCount;
        mReleaseCount = releaseCount;
        mActiveSegmentCount = activeSegmentCount;
        mCumulatedActiveTimeMs = cumulatedActiveTimeMs;
        mUsagePercentage = usagePercentage;
    }
}
