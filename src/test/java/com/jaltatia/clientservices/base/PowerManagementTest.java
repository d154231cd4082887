/*
 * Checks that PowerManagement grants network power requirements only on LAN and returns 0 on WAN.
 * Each granted requirement gets its own handle, and high-performance and normal locks are counted
 * separately in usage data that resets on each read.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagementTest {

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        App.set(mApplication);
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void wifiLocksAreTakenOnlyOnLanWithHandlesAndUsage() {
        NetworkUtilTest.setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        PowerManagement powerManagement = new PowerManagement();
        // Mobile maps to WAN, so no lock is taken and the handle is 0.
        assertEquals(0L, powerManagement.addNetworkPowerRequirement(true, "wan"));

        NetworkUtilTest.setActiveNetwork(ConnectivityManager.TYPE_ETHERNET);
        // From here the requests are granted, which shows Ethernet counts as LAN.
        long highPerformance = powerManagement.addNetworkPowerRequirement(true, "call");
        long normal = powerManagement.addNetworkPowerRequirement(false, "download");
        assertNotEquals(0L, highPerformance);
        assertNotEquals(highPerformance, normal);

        powerManagement.removeNetworkPowerRequirement(normal);
        // The second release of the same handle changes nothing, so the normal release count below
        // is 1.
        powerManagement.removeNetworkPowerRequirement(normal);
        WifiLockUsageData usage = powerManagement.getAndResetNetworkPowerRequirementUsageData();
        // The high-performance lock is still held, so in this interval it shows as active, with
        // one acquire and no release.
        assertEquals(1, usage.mHighPerformanceActiveCount);
        assertEquals(1, usage.mHighPerformanceAcquireCount);
        assertEquals(0, usage.mHighPerformanceReleaseCount);
        assertEquals(0, usage.mNormalActiveCount);
        assertEquals(1, usage.mNormalAcquireCount);
        assertEquals(1, usage.mNormalReleaseCount);

        powerManagement.removeNetworkPowerRequirement(highPerformance);
        usage = powerManagement.getAndResetNetworkPowerRequirementUsageData();
        // After the reset the new interval holds only the release; the acquire was counted in the
        // previous interval, and the active count falls to 0.
        assertEquals(0, usage.mHighPerformanceActiveCount);
        assertEquals(0, usage.mHighPerformanceAcquireCount);
        assertEquals(1, usage.mHighPerformanceReleaseCount);
    }
}
