/*
 * Holds one report interval's Wi-Fi lock counts as package-private final ints: three for
 * high-performance locks and three for normal ones. The constructor sets them once, and classes of
 * the same package read them directly.
 */
package com.jaltatia.clientservices.base;

/**
 * Wi-Fi lock figures for one report interval, high-performance and normal locks apart, as given
 * by {@link PowerManagement#getAndResetNetworkPowerRequirementUsageData()}.
 */
public class WifiLockUsageData {

	final int mHighPerformanceActiveCount;
	final int mHighPerformanceAcquireCount;
	final int mHighPerformanceReleaseCount;
	final int mNormalActiveCount;
	final int mNormalAcquireCount;
	final int mNormalReleaseCount;

	/**
	 * All six parameters are int, so a call site must keep this order: high-performance active,
	 * acquire and release, then normal active, acquire and release.
	 */
	public WifiLockUsageData(int highPerformanceActiveCount, int highPerformanceAcquireCount,
							 int highPerformanceReleaseCount, int normalActiveCount,
							 int normalAcquireCount, int normalReleaseCount) {
		mHighPerformanceActiveCount = highPerformanceActiveCount;
		mHighPerformanceAcquireCount = highPerformanceAcquireCount;
		mHighPerformanceReleaseCount = highPerformanceReleaseCount;
		mNormalActiveCount = normalActiveCount;
		mNormalAcquireCount = normalAcquireCount;
		mNormalReleaseCount = normalReleaseCount;
	}
}
