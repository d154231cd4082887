package com.jaltatia.clientservices.base;

import android.content.Context;
import android.os.PowerManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide wrapper over one reference-counted partial wake lock that hands out numbered
 * handles and gathers usage figures for reporting.
 */
public class CpuWakeLock {

    private static final boolean DEBUG_WAKE = false;
    private static final Map<Long, String> mCpuWakeLockSet = new HashMap<>();
    private static long  mWakeLockHandle = 0L;
    private static PowerManager.WakeLock mWakeLock = null;
    private static int mActiveWakeLockCount = 0;	// the number of currently active cpuwake locks
    private static int mAcquireCount = 0;	// incremented to reach between o & m report period : number of acquire
    private static int mReleaseCount = 0;	// incremented to reach between 0 & m report period : number of release
    private static long mOMLockActiveStartTime = 0; 	// for OM metrics, when (at least) one CpuWakeLock got active
    private static long mOMLastReportTime = 0;		// for OM metrics, the last report time
    private static int mOMLockActiveCumulatedTime = 0;	// for OM metrics, the cumulative time that CpuWakeLock was held
    private static int mOMLockActiveSegmentCounts = 0; 	// for OM metrics, the number of time the wakelock was temporarily released while held (at end of form)

    private CpuWakeLock() {
    }

    private static void setWakeLock() {
        Context ctx = App.getContext();
        // Create wake lock only if it is not already done
        if (mWakeLock == null && ctx != null) {
            PowerManager powerMgr = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpWakeLock");

            // Reference counting means the CPU stays awake until every acquire has a matching
            // release.
            mWakeLock.setReferenceCounted(true);
        }
    }

    public static synchronized long acquireWakeLock(String requesterName) {
        if (mWakeLock == null) {
            setWakeLock();
        }
        mWakeLock.acquire();
        ++mWakeLockHandle;
        // Zero is skipped after the long wraps around, so a returned handle is never 0.
        if (mWakeLockHandle == 0L) {
            // rather not use zero if possible to have a unique handle
            ++mWakeLockHandle;
        }

        mCpuWakeLockSet.put(mWakeLockHandle, requesterName);

        ++mActiveWakeLockCount;	// increment because we are acquiring
        ++mAcquireCount;
        // Only the change from zero to one active lock starts a timing segment, so nested acquires
        // count as one segment.
        if (mActiveWakeLockCount == 1) {
            // ok we've just got a CPUlock active, so note time
            // we only care about the CPU wakelock active time
            mOMLockActiveStartTime = System.currentTimeMillis();
            ++mOMLockActiveSegmentCounts;
        }
        return mWakeLockHandle;
    }
    public static synchronized void releaseWakeLock(long wakeLockHandle) {
        if (mWakeLock == null) {
            setWakeLock();
        }
        // Removing handle from map; an unknown or already released handle changes nothing.
        String requesterName = mCpuWakeLockSet.remove(wakeLockHandle);

        if (requesterName == null) {
            Log.w("Release cpu wakelock : WARNING: wakeLockHandle [" + wakeLockHandle + "] is not recorded");
            return;
        }
        --mActiveWakeLockCount;	// decrement because we are releasing
        ++mReleaseCount;
        // Guarded so that releasing more than was acquired does not make the system lock throw.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (requesterName.isEmpty() ) {
            Log.w("Release cpu wakelock : WARNING: wakeLockHandle [" + wakeLockHandle + "] has empty requesterName");
        }

        // Closes the timing segment once the last holder lets go, for example start 1000 ms and
        // now 4500 ms adds 3500 ms.
        if (mActiveWakeLockCount == 0) {
            // meaning the client has released all CpuWakeLock
            // so we take the timestamp, then recompute elapsed time
            // between start and now, and add to cumulative
            final long timeNow = System.currentTimeMillis();

            // Cast to int, so one segment is limited to about 24.8 days before it overflows.
            int timeDiff = (int)(timeNow - mOMLockActiveStartTime);	// measured in milliseconds

            mOMLockActiveStartTime = 0;
            mOMLockActiveCumulatedTime += timeDiff;			// cumulated in milliseconds

        }

    }

    /**
     * Not synchronized, so it may read mWakeLock while another thread is creating it.
     */
    public static boolean isHeld() {
        if (mWakeLock == null) {
            return false;
        }
        return mWakeLock.isHeld();
    }

    /**
     * Generate debug log about cpuWakeLockSet content
     */
    public static synchronized void logCpuWakeLockDataDetails() {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("CpuWakeLock - Details of cpuWakeLockSet: ");
        int size = mCpuWakeLockSet.size();
        logMessage.append(" size = ").append(size).append(" [lockhandle name] :");

        Set<Map.Entry<Long, String>> entrySet = mCpuWakeLockSet.entrySet();

        for (Map.Entry<Long, String> entry : entrySet) {
            logMessage.append("[").append(entry.getKey());
            String requesterName = entry.getValue();
            logMessage.append(" \"").append(requesterName).append("\"] ");
        }
        Log.d(logMessage.toString());
    }

    /**
     * Returns the figures for the interval since the last call and starts a new interval, but
     * keeps the count of locks still active.
     */
    public static synchronized WakeLockUsageData getAndResetWakeLockUsageData() {

        // save values and reset the interval counters
        // NB the active count is not reset
        int currentActiveCount = mActiveWakeLockCount;
        int localAcquireCount = mAcquireCount;
        int localReleaseCount = mReleaseCount;
        int localSegmentCounts = 0;
        int localCumulatedTime = 0;
        int localUsagePercentage = 0;

        mAcquireCount = 0;
        mReleaseCount = 0;

        // take "now" time.
        long timeNow = System.currentTimeMillis();

        // A lock still held is cut at now, so this interval gets its time and the next interval
        // restarts from now as one open segment.
        if (mActiveWakeLockCount > 0) {
            // still locks active so recompute time & add to cumulated,
            // then set start time = now.
            int timeDiff = (int)(timeNow - mOMLockActiveStartTime);
            mOMLockActiveStartTime = timeNow;
            mOMLockActiveCumulatedTime += timeDiff;
            // save the cumulated time and the active segment counts
            localCumulatedTime = mOMLockActiveCumulatedTime;
            localSegmentCounts = mOMLockActiveSegmentCounts;
            // keep the active count to one
            mOMLockActiveSegmentCounts = 1;
        } else {
            // there are no locks active, so we don't touch start time
            // merely record the cumulative time as is
            localCumulatedTime = mOMLockActiveCumulatedTime;
            localSegmentCounts = mOMLockActiveSegmentCounts;
            mOMLockActiveSegmentCounts = 0;
        }

        // calculate time since last report - allowing for very first time around..
        int timeSinceLastReport = 0;
        // The first report has no earlier time to measure from, so its percentage stays 0.
        if (mOMLastReportTime != 0) {
            final long timeDiffSinceReport = timeNow - mOMLastReportTime;
            timeSinceLastReport = (int)timeDiffSinceReport;
        }
        if (timeSinceLastReport != 0) {
            // Example: 30000 ms held over a 60000 ms interval gives 50; the product is taken in
            // long, so a held time past about 21.4 million ms does not overflow.
            localUsagePercentage = (int) ((long) localCumulatedTime * 100 / timeSinceLastReport);
        }

        mOMLastReportTime = timeNow;
        mOMLockActiveCumulatedTime = 0;

        return new WakeLockUsageData(currentActiveCount,
                localAcquireCount,
                localReleaseCount,
                localSegmentCounts,
                localCumulatedTime,
                localUsagePercentage);
    }
}
