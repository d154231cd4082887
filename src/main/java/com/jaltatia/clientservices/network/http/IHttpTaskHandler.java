package com.jaltatia.clientservices.network.http;

/**
 * Receives the progress and the outcome of one HTTP request.
 */
public interface IHttpTaskHandler {

    /** A chunk of the response body: the first len bytes of data. */
    void onDataReceived(byte[] data, int len);

    /** Bytes sent or received so far of total (0 when unknown). */
    void onProgress(long total, long current);

    /** The response's status and headers, after its body has been delivered. */
    void onResponse(Response response);

    /** The request failed. */
    void onError(Throwable error);

    /** The session was shut down while the request ran. */
    void cleanUp();
}
