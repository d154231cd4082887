package com.jaltatia.clientservices.base;

import android.app.Application;
import android.content.Context;

public class App {

    private static Application mApp = null;
    private static int currentClientsNumber = 0;
    // the constructor is private to avoid instantiation
    private App() {
    }
    /**
     * Returns the application object.
     * @return the android application object
     */
    public static synchronized Application get() {
        return mApp;
    }
    /**
     * Set the application object. Only the first application object set is kept; setting the same
     * object again counts another client.
     * @param app the android application object
     * @return true if application is correct (the same as previous) and false if it is different
     */
    public static synchronized boolean set(Application app) {
        // The same object passed again, including null twice, returns true, and only a non-null
        // one counts another client.
        if (mApp == app) {
            if (mApp != null) {
                currentClientsNumber++;
            }
            return true;
        }
        // A different non-null object is refused while one is held, so the first caller keeps
        // control.
        if ( mApp == null ) {	// the static instance is null, so this has to be the first time set() is called
            mApp = app;
            currentClientsNumber = 1;
            // only the first value set wins - mApp cannot be changed
            return true;
        }
        return false;
    }
    /**
     * Release the application object.
     */
    public static synchronized void release() {
        // Each release drops one client, and the object is cleared only when the count reaches
        // zero, so extra releases stay harmless.
        if (currentClientsNumber > 0) {
            currentClientsNumber--;
        }
        if (currentClientsNumber == 0) {
            mApp = null;
        }
    }
    /**
     * Returns the application context.
     * @return the android context object, or null if no application is set
     */
    public static synchronized Context getContext() {
        // Null until set() has been called, so callers must check for it.
        if (mApp != null) {
            return mApp.getApplicationContext();
        } else {
            return null;
        }
    }
}
