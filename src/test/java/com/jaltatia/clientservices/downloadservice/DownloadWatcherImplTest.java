/*
 * Checks that cancelling a DownloadWatcherImpl calls its native cancel only when the watcher holds
 * a non-zero native handle, logging the handle, URL and third argument. As in the other native
 * tests, a Client is built and the log drained before the test, and App is released after it.
 */
package com.jaltatia.clientservices.downloadservice;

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
public class DownloadWatcherImplTest {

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
    public void cancelReachesTheNativeWatcherOnlyWhenThereIsOne() {
        new DownloadWatcherImpl(42L, "https://files.example/a.bin", 7L).cancel();
        // A zero first argument means there is no native watcher, so this cancel adds nothing to
        // the log.
        new DownloadWatcherImpl(0L, "https://files.example/b.bin", 8L).cancel();
        // Only the watcher with handle 42 appears, with its URL and third value in call order.
        assertEquals("cancel 42 https://files.example/a.bin 7\n", PlatformNativeLog.take());
    }
}
