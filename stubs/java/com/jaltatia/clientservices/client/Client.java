/*
 * Stand-in for the engine's client facade (the native signalling and media core is not rebuilt).
 * It loads the engine's native stand-in library, holds the application for the library's code and
 * hands out its media engine.
 */
package com.jaltatia.clientservices.client;

import android.app.Application;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

public class Client {

    static {
        System.loadLibrary("clientservices");
    }

    private final CertificateManager mCertificateManager = new CertificateManager();
    private MediaServicesInstance mMediaEngine;
    private boolean mShutdown;

    public Client(Application application) {
        App.set(application);
    }

    public CertificateManager getCertificateManager() {
        return mCertificateManager;
    }

    /**
     * The client's media engine, created on first use.
     */
    public synchronized MediaServicesInstance getMediaEngine() {
        if (mMediaEngine == null) {
            mMediaEngine = new MediaServicesInstance(this);
        }
        return mMediaEngine;
    }

    public void shutdown() {
        if (!mShutdown) {
            mShutdown = true;
            if (mMediaEngine != null) {
                mMediaEngine.shutdown();
            }
            App.release();
        }
    }
}
