package com.jaltatia.clientservices.provider.systemeventsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaltatia.clientservices.PlatformNativeLog;
import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsMonitorImplTest {

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        new Client(mApplication);
        PlatformNativeLog.take();
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        long now = SystemClock.uptimeMillis();
        for (View view : windowManager.getViews()) {
            // The monitor's detector is the plain View; the activity's own window is a DecorView.
            if (view.getClass() == View.class) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 10, 10, 0));
            }
        }
    }

    @Test
    public void eventsReachTheNativeNotificationsUntilStopped() {
        SystemEventsMonitorImpl monitor = new SystemEventsMonitorImpl();
        monitor.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        touch(activity);

        // A pause followed by a resume within 5 s changes nothing.
        controller.pause();
        idleFor(4000);
        controller.resume();
        idleFor(5000);
        assertTrue(monitor.isApplicationVisible());
        assertEquals("", PlatformNativeLog.take());

        controller.pause();
        idleFor(4999);
        assertEquals("", PlatformNativeLog.take());
        idleFor(1);
        assertFalse(monitor.isApplicationVisible());
        controller.resume();
        touch(activity);
        touch(activity);
        mApplication.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        mApplication.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
        idleFor(0);
        assertEquals("notVisible\nvisible\nuserActive\npowerOff\npowerOff\n", PlatformNativeLog.take());

        monitor.stop();
        idleFor(0);
        controller.pause();
        idleFor(5000);
        controller.resume();
        mApplication.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idleFor(0);
        assertEquals("", PlatformNativeLog.take());
    }
}
