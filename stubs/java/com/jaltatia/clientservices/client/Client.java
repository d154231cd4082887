/*
 * Stand-in for the engine's client facade (the native signalling and media core is not rebuilt).
 * It loads the engine's native stand-in library, holds the application for the library's code and
 * hands out its media engine. It keeps its listeners and tells them what the engine would: a user
 * created or removed, shutdown.
 */
package com.jaltatia.clientservices.client;

import android.app.Application;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;
import com.jaltatia.clientservices.user.User;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Client {

    static {
        System.loadLibrary("clientservices");
    }

    /**
     * Receives the log messages of the library's packages.
     */
    public interface LogListener {
        void onLogMessage(LogLevel level, String tag, String message);
    }

    private static final LogLevel sLogLevel = LogLevel.DEBUG;

    private final CertificateManager mCertificateManager = new CertificateManager();
    private final Set<ClientListener> mListeners = new CopyOnWriteArraySet<>();
    private MediaServicesInstance mMediaEngine;
    private boolean mShutdown;

    public Client(Application application) {
        App.set(application);
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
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

    public void addListener(ClientListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ClientListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The engine has created this user.
     */
    public void addUser(User user) {
        for (ClientListener listener : mListeners) {
            listener.onClientUserCreated(this, user);
        }
    }

    /**
     * The engine has removed this user.
     */
    public void removeUser(User user) {
        for (ClientListener listener : mListeners) {
            listener.onClientUserRemoved(this, user);
        }
    }

    public void shutdown() {
        if (!mShutdown) {
            mShutdown = true;
            for (ClientListener listener : mListeners) {
                listener.onClientShutdown(this);
            }
            if (mMediaEngine != null) {
                mMediaEngine.shutdown();
            }
            App.release();
        }
    }
}
