package com.jaltatia.clientservices.downloadservice;

/**
 * Follows a download started by the client services.
 */
public interface DownloadWatcher
{
    /**
     * Stops the download this watcher follows.
     */
    void cancel();
}
