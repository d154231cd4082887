package com.jaltatia.clientservices.provider.systemeventsmonitor;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class for {@link SystemEventsMonitor}.
 */
@SuppressWarnings("WeakerAccess")
class SystemEventsMonitorImpl implements Application.ActivityLifecycleCallbacks {

    /*****************************************************************************************************************/
    /* Private constants */
    /*****************************************************************************************************************/
    private static final String QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

    /** Contains the time delay (in milliseconds) before the application
        is reported as not visible. */
    private static final long DELAY_BEFORE_REPORTING_NOT_VISIBLE_MS = 5000L;


    private final Handler mNotVisibleDelayHandler = new Handler(Looper.getMainLooper());
    private Runnable mNotVisibleNotifier;
    private boolean mVisible = true;
    private boolean mUserActive = true;
    // Not yet started
    private boolean mStopped = true;
    private long mNativeStorage;
    BroadcastReceiver mReceiver = null;
    private final Map<Class<? extends Activity>, View> mTouchDetectorViews = new HashMap<>();

    /** Used to report touch events */
    private class TouchNotifier implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The unlocked pre-check skips locking on every touch once the user is already active;
            // the locked mStopped check still keeps a stopped monitor from reaching native code.
            if (mVisible && !mUserActive) {
                synchronized (SystemEventsMonitorImpl.this) {
                    if (!mStopped) {
                        Log.d( "SystemEventsMonitorImpl.TouchNotifier.notifyUserActive()" );
                        mUserActive = true;
                        nativeNotifyUserActive();
                    }
                }
            }
            // Returning false leaves the event unconsumed, so observing touches never changes how
            // the activity handles input.
            return false;
        }
    }

    /** This private method will create an invisible view for the activity,
        so that touch events for the activity can be observed. */
    private void attachTouchDetectorViewIfNotPresent( Activity activity ) {
        // Views are keyed by activity class, not instance, so a second live instance of the same
        // activity class gets no detector view of its own.
        if (!mTouchDetectorViews.containsKey( activity.getClass() )) {
            // Create the parameters for the new window
            // The height and width should be zero pixels (this means the window will be "invisible")
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0, 0,                                                // invisible window size
                0, 0,                                                // window position
                WindowManager.LayoutParams.TYPE_APPLICATION,         // type of window
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |      // prevent window from getting focus
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |    // let touches pass to the windows behind
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, // get notified of touches outside the window
                PixelFormat.TRANSLUCENT );                           // translucent window

            WindowManager windowManager = activity.getWindowManager();
            View view = new View( activity );

            // A zero-sized, non-focusable window that is not touch-modal receives no normal
            // touches of its own, so in practice it sees ACTION_OUTSIDE events for touches
            // anywhere in the activity without stealing input from it.
            Log.d( "SystemEventsMonitorImpl.attachTouchDetectorView(): Created view for activity " + activity.getClass() );
            view.setOnTouchListener( new TouchNotifier() );

            windowManager.addView( view, params );
            // Every view added here must later be removed either in onActivityDestroyed or in the
            // cleanup posted by stop(), or its window stays attached.
            mTouchDetectorViews.put( activity.getClass(), view );
        } else {
            Log.d( "SystemEventsMonitorImpl.attachTouchDetectorView(): Found existing view for activity " + activity.getClass() );
        }
    }


    /*****************************************************************************************************************/
    /* Public methods */
    /*****************************************************************************************************************/

    boolean isApplicationVisible() {
        return mVisible;
    }

    void start() {
        Log.w("SystemEventsMonitorImpl.start()");

        synchronized (this) {
            if (App.get() == null) {
                // The app has been destroyed already. can't register any more
                return;
            }

            // Cleared before registering callbacks so lifecycle events arriving right after
            // registration are handled rather than ignored.
            mStopped = false;

            // The null check keeps repeated start() calls from registering the lifecycle
            // callbacks and the receiver twice; stop() nulls it so a later start() registers again.
            if (mReceiver == null) {
                App.get().registerActivityLifecycleCallbacks(SystemEventsMonitorImpl.this);

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);

                // Register also for quick boot power off
                intentFilter.addAction( QUICKBOOT_POWEROFF );

                // create new receiver
                mReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        if (Intent.ACTION_SHUTDOWN.equals(action) || QUICKBOOT_POWEROFF.equals(action)) {
                            Log.w("SystemEventsMonitorImpl.notifyDevicePowerOff()");
                            synchronized (SystemEventsMonitorImpl.this) {
                                // A broadcast already queued when stop() ran can still arrive;
                                // this check keeps it from reaching native code.
                                if (mStopped) return;
                                // Notify infrastructure
                                nativeNotifyDevicePowerOff();
                            }
                        }
                    }
                };

                App.get().registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    /**
     * Stops the {@link SystemEventsMonitor}.
     */
    void stop() {
        Log.w("SystemEventsMonitorImpl.stop()");

        synchronized (this) {
            if (App.get() == null) {
                // The app has been destroyed already. can't clean open resources
                return;
            }

            // Set first so any callback, touch or broadcast that runs after this point sees the
            // monitor as stopped and returns early.
            mStopped = true;

            if (mNotVisibleNotifier != null) {
                mNotVisibleDelayHandler.removeCallbacks(mNotVisibleNotifier);
                mNotVisibleNotifier = null;
            }

            if (mReceiver != null) {
                App.get().unregisterReceiver( mReceiver );
                mReceiver = null;
            }

            // Lifecycle unregistration and view removal are posted to the main looper because the
            // touch-detector map is otherwise used only from main-thread lifecycle callbacks and
            // window views must be removed on that thread.
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( new Runnable() {
                // The window manager is resolved when the runnable is built, on the thread calling
                // stop(), not when it runs.
                private final WindowManager mWindowManager = (WindowManager) App.getContext().getSystemService( Context.WINDOW_SERVICE );

                @Override
                public void run() {
                    App.get().unregisterActivityLifecycleCallbacks( SystemEventsMonitorImpl.this );

                    // Remove the touch detector views of all activities
                    for (Map.Entry<Class<? extends Activity>, View> entry : mTouchDetectorViews.entrySet()) {
                        View v = entry.getValue();
                        mWindowManager.removeView( v );
                        Log.d( "SystemEventsMonitorImpl.stop(): View removed from activity " + entry.getKey() );
                    }
                    mTouchDetectorViews.clear();
                }
            });
        }
    }

    /*****************************************************************************************************************/
    /* ActivityLifecycleCallbacks Interface */
    /*****************************************************************************************************************/

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
        Log.d( "SystemEventsMonitorImpl.onActivityCreated(): stopped=" + mStopped );

        // Only attach the view if the monitor has started
        if (!mStopped) attachTouchDetectorViewIfNotPresent( activity );
    }

    @Override
    public void onActivityStarted( Activity activity ) { }

    @Override
    public void onActivityResumed( Activity activity ) {
        // Resuming attaches the view as well because an activity created before start() had no
        // view attached in onActivityCreated.
        Log.d( "SystemEventsMonitorImpl.onActivityResumed(): stopped=" + mStopped );

        if (!mStopped) {
            attachTouchDetectorViewIfNotPresent( activity );
            notifyVisible( activity );
        }
    }

    @Override
    public void onActivityPaused( Activity activity ) {
        Log.d( "SystemEventsMonitorImpl.onActivityPaused(): stopped=" + mStopped );

        // Delay calling notifyNotVisible() because this may occur if transitioning to another activity on the application.
        // This will flag the application as not visible only if 1 activity has been paused without any other from the same
        // application being resumed.
        if (!mStopped) notifyNotVisible();
    }

    @Override
    public void onActivityStopped( Activity activity ) { }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) { }

    @Override
    public void onActivityDestroyed( Activity activity ) {
        // Removing from the map first means a later stop() never tries to remove a view whose
        // activity is already gone; a view made for another live instance of the class stays.
        View v = mTouchDetectorViews.get( activity.getClass() );
        if (v != null && v.getContext() == activity) {
            mTouchDetectorViews.remove( activity.getClass() );
        } else {
            v = null;
        }

        Log.d( "SystemEventsMonitorImpl.onActivityDestroyed()" );

        // Remove the view immediately so that no stale view is left behind.
        if (v != null) {
            // removeViewImmediate is used because the activity's window is being torn down; a
            // deferred removal could outlive it.
            activity.getWindowManager().removeViewImmediate( v );
            Log.d( "SystemEventsMonitorImpl.onActivityDestroyed(): View removed from activity " + activity.getClass() );
        } else {
            Log.d( "SystemEventsMonitorImpl.onActivityDestroyed(): No view found for activity " + activity.getClass() );
        }
    }
    
    private void notifyVisible( Activity activity ) {
        Log.d( "SystemEventsMonitorImpl.notifyVisible()" );

        synchronized (this) {
            if (mStopped) return;

            // Cancelling the pending notifier here is what turns a pause followed by a resume
            // within 5000 ms into no visibility change at all.
            if (mNotVisibleNotifier != null) {
                mNotVisibleDelayHandler.removeCallbacks( mNotVisibleNotifier );
                mNotVisibleNotifier = null;
            }

            // Native code is told only on an actual change from not visible to visible, so
            // repeated resumes send one notification.
            if (!mVisible) {
                mVisible = true;

                nativeNotifyApplicationVisible();
            }
        }
    }

    private void notifyNotVisible() {
        Log.d( "SystemEventsMonitorImpl.startNotVisibleNotifier()" );

        synchronized (this) {
            if (mStopped) return;

            // Only one delayed notifier is pending at a time; a second pause before it fires does
            // not restart the 5000 ms delay.
            if (mVisible && mNotVisibleNotifier == null) {

                mNotVisibleNotifier = new Runnable() {
                    @Override
                    public void run() {
                        Log.d( "SystemEventsMonitorImpl.mNotVisibleNotifier.run(): App is no longer visible" );

                        // These fields are written outside the lock; mUserActive is reset so the
                        // next touch after returning reports user activity again.
                        mVisible = false;
                        mUserActive = false;
                        mNotVisibleNotifier = null;

                        synchronized (SystemEventsMonitorImpl.this) {
                            // The notifier may already have been dequeued when stop() removed
                            // callbacks, so mStopped is rechecked before calling native code.
                            if (!mStopped) nativeNotifyApplicationNotVisible();
                        }
                    }
                };
                mNotVisibleDelayHandler.postDelayed( mNotVisibleNotifier, DELAY_BEFORE_REPORTING_NOT_VISIBLE_MS );
            }
        }
    }

    private native void nativeNotifyApplicationVisible();

    private native void nativeNotifyApplicationNotVisible();

    private native void nativeNotifyUserActive();

    private native void nativeNotifyDevicePowerOff();

}
