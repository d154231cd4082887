package com.jaltatia.clientservices.provider.unifiedportal;

import static org.junit.Assert.assertEquals;

import com.jaltatia.clientservices.PlatformNativeLog;
import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedPortalConfigurationTest {

    @Before
    public void setUp() {
        new Client(RuntimeEnvironment.getApplication());
        PlatformNativeLog.take();
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void nativeInitialiserRunsOnceAndTheSettingsStay() {
        UnifiedPortalConfiguration configuration = new UnifiedPortalConfiguration();
        assertEquals("UnifiedPortalConfiguration\n", PlatformNativeLog.take());
        configuration.setMeetMeMinPortalVersion("9.0.0");
        assertEquals("9.0.0", configuration.getMeetMeMinPortalVersion());
    }
}
