package com.jaltatia.deskphoneservices;

/**
 * Given with a configuration or login; the application calls it when it has applied them, which
 * lets the next queued one run.
 */
public interface CompletionHandler {

    void onFinish();
}
