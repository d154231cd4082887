/*
 * Takes WiFi locks for named requesters and tracks them by numeric handle.
 * addNetworkPowerRequirement returns a handle, which the caller later passes to
 * removeNetworkPowerRequirement to release that lock. Each handle maps to a WifiLockData entry
 * holding its lock, whether it is high-performance or normal, and the requester name. Active
 * counts and per-interval acquire and release counts are kept separately for the two kinds. Every
 * change to the map, the handle counter and the counters happens inside a block synchronized on
 * mWiFiLockDataSet. A lock is only taken on a LAN network with a WifiManager available; otherwise
 * the handle is 0.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PowerManagement {
	
	private static final String TAG = PowerManagement.class.getSimpleName() + ".";
	private static final boolean DEBUG_POWER_MANAGEMENT = false;
	
	private WifiManager mWiFiManager = null;
	private final Map<Long, WifiLockData> mWiFiLockDataSet = new HashMap<>();

	/**
	 * Last handle given out; handles start at 1, so a returned 0 means no lock was taken.
	 */
	private long mLockHandle = 0;
    // Used in the interval report method
    private int mHighPerformanceWifiLockActiveCount = 0;   // the number of currently active WiFi locks High perf
    private int mHighPerformanceWifiLockAcquireCount = 0;  // for that particular requesters, in last interval: number of acquire
    private int mHighPerformanceWifiLockReleaseCount = 0;  // for that particular requesters, in last interval: number of release
    private int mNormalWifiLockActiveCount = 0;  // the number of currently active WiFi locks Normal
    private int mNormalWifiLockAcquireCount = 0; // for that particular requesters, in last interval: number of acquire
    private int mNormalWifiLockReleaseCount = 0; // for that particular requesters, in last interval: number of release
	
	/**
	 * Without an application context, mWiFiManager stays null and every later add returns 0.
	 */
	public PowerManagement() {
		Context ctx = App.getContext();
        if(ctx != null){
        	mWiFiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        }
    }
	
	public long addNetworkPowerRequirement(boolean isHighPerformance, String requesterName) {
		final long handle;
		final String logPrefix = TAG + "addNetworkPowerRequirement(): ";
		
		// NetworkType.LAN covers Ethernet as well as WiFi, so a WiFi lock can still be requested
		// while on Ethernet.
		if (NetworkUtil.getNetworkType() != NetworkType.LAN) {
			return 0;
		}

		if( this.mWiFiManager == null ){
			return 0;
		}

		// High performance selects WIFI_MODE_FULL_HIGH_PERF; otherwise WIFI_MODE_FULL is used.
		final int powerModeToUse = (isHighPerformance) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
		WifiManager.WifiLock lock = this.mWiFiManager.createWifiLock(powerModeToUse, "JaltatiaClientServices" );
		if (lock == null) {
			Log.e(logPrefix + "WifiLock creation failed.");
			return 0L;
		}
		// The lock is not reference-counted, so one release frees it; each handle owns its own
		// lock object and releases it exactly once.
		lock.setReferenceCounted(false);

		// If the acquire is refused with UnsupportedOperationException, the method returns 0 and
		// records nothing.
		try {
			lock.acquire();
		} catch (UnsupportedOperationException e) {
			Log.e(logPrefix + "Cannot acquire lock with reason \"" + e.getCause() + "\" and message \"" + e.getMessage() +"\".");
			return 0L;
		}

		String wifiLocktype = null;
		// The handle increment and the map and counter updates share one lock, so concurrent
		// callers get distinct handles. Example: the first call returns 1 and the second returns
		// 2.
		synchronized (mWiFiLockDataSet) {
			mLockHandle += 1;
			handle = mLockHandle;
			WifiLockData wifiLockData = new WifiLockData(lock, isHighPerformance, requesterName);
			mWiFiLockDataSet.put(handle, wifiLockData);
			if ( isHighPerformance ) {
				mHighPerformanceWifiLockActiveCount += 1;
				mHighPerformanceWifiLockAcquireCount += 1;
				wifiLocktype = "high performance";
			} else {
				mNormalWifiLockActiveCount += 1;
				mNormalWifiLockAcquireCount += 1;
				wifiLocktype = "normal";
			}
		}
		// The counters are read here outside the lock, so another thread's later changes may
		// appear in the logged values.
		if (isHighPerformance) {
			Log.d(logPrefix + "Acquire " + wifiLocktype + " wifi lock: " + "handle = " + handle + " RequesterName = \"" + requesterName + "\" AcquireCount = " + mHighPerformanceWifiLockAcquireCount + " ActiveCount = " + mHighPerformanceWifiLockActiveCount);
		} else {
			Log.d(logPrefix + "Acquire " + wifiLocktype + " wifi lock: " + "handle = " + handle + " RequesterName = \"" + requesterName + "\" AcquireCount = " + mNormalWifiLockAcquireCount + " ActiveCount = " + mNormalWifiLockActiveCount);
		}
		return handle;
	}	
	
	/**
	 * An unknown, already-removed or 0 handle returns with no change, so removing the same handle
	 * twice releases its lock only once.
	 */
	public void removeNetworkPowerRequirement(long lockHandle) {

		final WifiLockData wifiLockData;
		synchronized (mWiFiLockDataSet) {
			wifiLockData = mWiFiLockDataSet.remove(lockHandle);
			if (wifiLockData == null) {
				return;
			}
		}
		// The entry leaves the map in one locked block, the lock is released unlocked, and the
		// counters change in a second locked block.
		WifiManager.WifiLock lock = wifiLockData.getWifiLock();
		if (lock == null) {
			return;
		}

		lock.release();
		boolean isHighPerformance = wifiLockData.isHighPerformance();

		// Only the active and release counts of the lock's own kind change; the interval acquire
		// counts are left untouched.
		synchronized ( mWiFiLockDataSet ) {
			if ( isHighPerformance ) {
				mHighPerformanceWifiLockReleaseCount += 1;
				mHighPerformanceWifiLockActiveCount -= 1;
			} else {
				mNormalWifiLockReleaseCount += 1;
				mNormalWifiLockActiveCount -= 1;
			}
		}
	}	
	
    /**
     * Generate debug log about wifiLockDataSet content
     */
	public void logNetworkPowerRequirementDataDetails() {
        // Builds one line holding the size, then each entry's handle, requester name and type,
        // iterating under the lock so the map cannot change meanwhile.
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("NetworkPowerRequirement - Details of wifiLockDataSet: ");
        synchronized ( mWiFiLockDataSet ) {
	        int size = mWiFiLockDataSet.size(); 
	        logMessage.append(" size = ").append(size).append(" [lockhandle name type] :");
	        
	        Set<Map.Entry<Long,WifiLockData>> entrySet = mWiFiLockDataSet.entrySet();
	        
	        for (Map.Entry<Long,WifiLockData> entry : entrySet) {
	        	logMessage.append("[").append(entry.getKey());
	        	WifiLockData wifiLockData = entry.getValue();
	        	logMessage.append(" \"").append(wifiLockData.getRequesterName()).append("\" ");
	        	logMessage.append((wifiLockData.isHighPerformance()) ? " HighPerf]" : " Normal] ");
	        }
        }
        Log.d(logMessage.toString()); 
	}
	
	/**
	* This method gives back all usage locks data, and resets the acquire and release counters.
	**/ 
	public WifiLockUsageData getAndResetNetworkPowerRequirementUsageData() {
        int localHighPerformanceActiveCount;
        int localHighPerformanceAcquireCount;
        int localHighPerformanceReleaseCount;
        int localNormalActiveCount;
        int localNormalAcquireCount;
        int localNormalReleaseCount;
                 
        // The snapshot and reset happen in one locked block, so no acquire or release falls
        // between them. Active counts are copied but not reset because they describe locks still
        // held. Example: with none held before and 3 normal acquires and 1 release since the last
        // call, this reports active 2, acquire 3 and release 1. The next call then reports 0 and 0
        // with active still 2.
        synchronized ( mWiFiLockDataSet ) {
			localHighPerformanceActiveCount = mHighPerformanceWifiLockActiveCount;
			localHighPerformanceAcquireCount = mHighPerformanceWifiLockAcquireCount;
			localHighPerformanceReleaseCount = mHighPerformanceWifiLockReleaseCount;
			localNormalActiveCount = mNormalWifiLockActiveCount;
			localNormalAcquireCount = mNormalWifiLockAcquireCount;
			localNormalReleaseCount = mNormalWifiLockReleaseCount;

			mHighPerformanceWifiLockAcquireCount = 0;
			mHighPerformanceWifiLockReleaseCount = 0;
			mNormalWifiLockAcquireCount = 0;
			mNormalWifiLockReleaseCount = 0;
        }
		
		return new WifiLockUsageData(localHighPerformanceActiveCount,
										localHighPerformanceAcquireCount,
										localHighPerformanceReleaseCount,
										localNormalActiveCount,
										localNormalAcquireCount,
										localNormalReleaseCount);
	}
	
}
