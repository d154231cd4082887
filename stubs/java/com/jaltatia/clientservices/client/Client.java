/*
 * Stand-in for the engine's client facade (the native signalling and media core is not rebuilt).
 * It loads the engine's native stand-in library and holds the application for the library's code.
 */
package com.jaltatia.clientservices.client;

import android.app.Application;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

public class Client {

    static {
        System.loadLibrary("clientservices");
    }

    private final CertificateManager mCertificateManager = new CertificateManager();
    private boolean mShutdown;

    public Client(Application application) {
        App.set(application);
    }

    public CertificateManager getCertificateManager() {
        return mCertificateManager;
    }

    public void shutdown() {
        if (!mShutdown) {
            mShutdown = true;
            App.release();
        }
    }
}
