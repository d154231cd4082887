/*
 * Lets a caller cancel a download that native code is tracking. cancel passes the stored native
 * handle, URL and request id to nativeCancel. It does nothing when the handle is zero, so a
 * watcher built with a zero handle cannot cancel anything.
 */
package com.jaltatia.clientservices.downloadservice;

public class DownloadWatcherImpl implements DownloadWatcher
{
    protected DownloadWatcherImpl(long nativeStorage, String url, long requestId)
    {
        mRequestId = requestId;
        mNativeStorage = nativeStorage;
        mUrl = url;
    }


    @Override
    public void cancel()
    {
        if (hasNativeDownloadWatcher())
        {
            nativeCancel(mNativeStorage, mUrl, mRequestId);
        }

    }



    private long mRequestId;
    private boolean hasNativeDownloadWatcher()
    {
        return mNativeStorage != 0;
    }

    private long mNativeStorage = 0;
    private String mUrl;

    private native void nativeCancel(long nativeDownloadWatcher, String url, long mRequestId);
}
