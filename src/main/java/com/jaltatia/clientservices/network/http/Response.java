package com.jaltatia.clientservices.network.http;

import android.util.Pair;

import java.net.URI;
import java.util.List;

import org.apache.http.Header;

/**
 * An HTTP response as the engine gets it: status, headers, the redirects followed to reach it and,
 * when it came through a proxy, that proxy. The body is delivered before it, in chunks.
 */
public class Response {

    private final int mStatusCode;
    private final Header[] mHeaders;
    private final List<Pair<Integer, URI>> mRedirectionHistory;
    private final String mProxyHost;
    private final int mProxyPort;
    private final String mProxyType;

    /**
     * For a response that came without a proxy: host and type are null and the port is 0.
     */
    public Response(int statusCode, String reasonPhrase, Header[] headers, List<Pair<Integer, URI>> redirectionHistory) {
        this(statusCode, reasonPhrase, headers, redirectionHistory, null, 0, null);
    }

    public Response(int statusCode, String reasonPhrase, Header[] headers, List<Pair<Integer, URI>> redirectionHistory,
            String proxyHost, int proxyPort, String proxyType) {
        mStatusCode = statusCode;
        // Headers and history are kept as given, not copied, so later changes to those objects
        // show here.
        mHeaders = headers;
        mRedirectionHistory = redirectionHistory;
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
        mProxyType = proxyType;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Header[] getHeaders() {
        return mHeaders;
    }

    /** Each redirect followed: its status code and target, in order. */
    public List<Pair<Integer, URI>> getRedirectionHistory() {
        return mRedirectionHistory;
    }

    /** The proxy's host, or null when no proxy was used. */
    public String getProxyHost() {
        return mProxyHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getProxyType() {
        return mProxyType;
    }
}
