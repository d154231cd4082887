/*
 * Drives Robolectric's ConnectivityManager shadow to check how NetworkUtil maps the active network
 * to a NetworkType and a connected flag. It then checks NetworkUtil's IPv4 text test and the
 * address tokens it lists. PowerManagementTest also uses setActiveNetwork.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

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

    static void setActiveNetwork(int type) {
        // Uses App's context, so App.set must have run first, as setUp does.
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network is reported as connected and available, so only the type changes between
        // calls.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkFacts() {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi counts as LAN and mobile counts as WAN.
        assertEquals(NetworkType.LAN, NetworkUtil.getNetworkType());
        assertTrue(NetworkUtil.isConnectedToNetwork());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NetworkType.WAN, NetworkUtil.getNetworkType());
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the type is NONE and the device reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkType.NONE, NetworkUtil.getNetworkType());
        assertFalse(NetworkUtil.isConnectedToNetwork());

        assertTrue(NetworkUtil.isIPv4Address("192.0.2.255"));
        // There must be four dotted parts, each at most 255, and an IPv6 literal is rejected.
        assertFalse(NetworkUtil.isIPv4Address("192.0.2.256"));
        assertFalse(NetworkUtil.isIPv4Address("192.0.2"));
        assertFalse(NetworkUtil.isIPv4Address("fe80::1"));

        for (String token : NetworkUtil.getIPAddressesToken()) {
            assertNotEquals("127.0.0.1", token);
            assertFalse(token, token.contains("%"));
        }
    }
}
