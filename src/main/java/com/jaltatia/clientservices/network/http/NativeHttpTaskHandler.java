package com.jaltatia.clientservices.network.http;

import com.jaltatia.clientservices.base.CpuWakeLock;

/**
 * The handler the engine passes with a request: it hands each callback on to the engine's handler
 * and keeps the CPU wake-lock handle the request gives it, releasing it once the outcome (response,
 * error or clean-up) has been delivered.
 */
public class NativeHttpTaskHandler implements IHttpTaskHandler {

    private final IHttpTaskHandler mEngineHandler;
    /**
     * Zero means no wake lock is held: either none was set yet, or it was already released.
     */
    private long mWakeLockHandle;

    public NativeHttpTaskHandler(IHttpTaskHandler engineHandler) {
        mEngineHandler = engineHandler;
    }

    synchronized void setWakeLockHandle(long wakeLockHandle) {
        mWakeLockHandle = wakeLockHandle;
    }

    private synchronized void releaseWakeLock() {
        // Reset to zero after release, so a second outcome callback cannot release the same handle
        // twice.
        if (mWakeLockHandle != 0) {
            CpuWakeLock.releaseWakeLock(mWakeLockHandle);
            mWakeLockHandle = 0;
        }
    }

    @Override
    public void onDataReceived(byte[] data, int len) {
        mEngineHandler.onDataReceived(data, len);
    }

    @Override
    public void onProgress(long total, long current) {
        mEngineHandler.onProgress(total, current);
    }

    @Override
    public void onResponse(Response response) {
        // The lock is released in finally, so it is freed even when the engine's handler throws.
        try {
            mEngineHandler.onResponse(response);
        } finally {
            releaseWakeLock();
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            mEngineHandler.onError(error);
        } finally {
            releaseWakeLock();
        }
    }

    @Override
    public void cleanUp() {
        try {
            mEngineHandler.cleanUp();
        } finally {
            releaseWakeLock();
        }
    }
}
