package com.jaltatia.clientservices.base;

import android.net.wifi.WifiManager;

/**
 * A Wi-Fi lock taken for a network power requirement, with its kind and its requester.
 */
class WifiLockData {

	/**
	 * This class never acquires or releases the lock; it only holds it.
	 */
	private final WifiManager.WifiLock mWifiLock;
	private final boolean mHighPerformance;
	private final String mRequesterName;

	/**
	 * No argument is checked; a null is stored as given.
	 */
	WifiLockData(WifiManager.WifiLock wifiLock, boolean highPerformance, String requesterName) {
		mWifiLock = wifiLock;
		mHighPerformance = highPerformance;
		mRequesterName = requesterName;
	}

	WifiManager.WifiLock getWifiLock() {
		return mWifiLock;
	}

	boolean isHighPerformance() {
		return mHighPerformance;
	}

	String getRequesterName() {
		return mRequesterName;
	}
}
