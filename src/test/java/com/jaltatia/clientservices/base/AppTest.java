/*
 * Checks that creating a Client records the application in App, that it stays recorded while any
 * client remains, and that it is cleared after the last client shuts down.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() {
        // Loops because App.get stays non-null while any reference remains, as the two-client test
        // shows, so no state leaks into the next test.
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void clientSetsTheApplicationAndTheFirstOneWins() {
        Application application = RuntimeEnvironment.getApplication();
        Client first = new Client(application);
        Client second = new Client(application);
        assertSame(application, App.get());
        assertEquals(application.getApplicationContext(), App.getContext());
        first.shutdown();
        // After the first of two clients shuts down the application is still held, which shows App
        // counts its holders instead of keeping a single slot.
        assertSame(application, App.get());
        second.shutdown();
        assertNull(App.get());
        assertNull(App.getContext());
    }
}
