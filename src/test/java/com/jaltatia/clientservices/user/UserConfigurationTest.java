package com.jaltatia.clientservices.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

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
public class UserConfigurationTest {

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
    public void eachConfigurationIsInitialisedOnceWithItsOwnSubConfigurations() {
        UserConfiguration first = new UserConfiguration();
        UserConfiguration second = new UserConfiguration();
        assertEquals("UserConfiguration\nUserConfiguration\n", PlatformNativeLog.take());
        assertNotSame(first.getSIPUserConfiguration(), second.getSIPUserConfiguration());
        assertNotSame(first.getMessagingConfiguration(), second.getMessagingConfiguration());

        first.setMessagingConfiguration(second.getMessagingConfiguration());
        assertEquals(second.getMessagingConfiguration(), first.getMessagingConfiguration());
    }
}
