/*
 * Stand-in for the engine's client facade (the native signalling and media core is not rebuilt).
 * It loads the engine's native stand-in library and holds the application for the library's code.
 */
package com.jaltatia.clientservices.client;

import android.app.Application;

import com.jaltatia.clientservices.base.App;

public class Client {

    static {
        System.loadLibrary("clientservices");
    }

    private boolean mShutdown;

    public Client(Application application) {
        App.set(application);
    }

    public void shutdown() {
        if (!mShutdown) {
            mShutdown = true;
            App.release();
        }
    }
}
