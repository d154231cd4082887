/*
 * Holds what one HTTP request needs before HttpTask turns it into an Apache request: a parsed URI,
 * a method from a fixed enum, optional credentials, headers, an optional body stream and a
 * timeout. toString builds a log summary that leaves out Authorization header values.
 */
package com.jaltatia.clientservices.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * POJO to represent an HTTP request.
 */
class Request {
    private HashMap<String, String> headers;
    private URI uri;
    private RequestType method;
    private String username;
    private String password;
    private InputStream inputStream;
    /**
     * In milliseconds. The default 0 means the session-wide timeouts apply.
     */
    private int timeout;

    /**
     * Different type of HTTP Methods We Support
     */
    enum RequestType {
        GET, POST, PUT, DELETE, OPTIONS, HEAD, TRACE
    }

    {
        // Instance initializer shared by both constructors, so headers is never null.
        headers = new HashMap<>();
    }

    Request(final String uri, final String method) throws URISyntaxException {
        this.uri = new URI(uri);
        // The method name is case-insensitive, so "post" becomes POST. An unknown name makes
        // valueOf throw IllegalArgumentException, and a malformed uri throws URISyntaxException.
        this.method = RequestType.valueOf(method.toUpperCase());
    }

    Request(final String uri, final String method, final String username, final String password) throws URISyntaxException {
        this.uri = new URI(uri);
        this.method = RequestType.valueOf(method.toUpperCase());
        this.username = username;
        this.password = password;
    }

    URI getUri() {
        return uri;
    }

    RequestType getMethod() {
        return method;
    }

    /**
     * Add a header to the pending request. Any number of headers can be added
     * before the request is sent.
     * 
     * @param header
     *            The header key.
     * @param value
     *            The header value.
     */
    void addHeader(final String header, final String value) {
        // Adding the same name twice keeps the last value. Names are case-sensitive keys, so
        // "Accept" and "accept" become two entries.
        headers.put(header, value);
    }

    Map<String, String> getHeaders() {
        // Returns the map itself rather than a copy. HttpTask copies its entries onto the request
        // at run time.
        return headers;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    int getTimeout() {
        return timeout;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    InputStream getInputStream() {
        return inputStream;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Request{");
        sb.append("\nmethod=");
        sb.append(method);
        sb.append(", uri=");
        sb.append(uri);
        int size = 0;
        if (inputStream != null) {
            try {
                // dataSize is the stream's available() count, and stays 0 when there is no body or
                // the call throws.
                size = inputStream.available();
            } catch (IOException e) {
                /* ignore */
            }
        }
        sb.append(", dataSize=");
        sb.append(size);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // The comparison ignores case, so an Authorization value never appears in the log
            // line.
            if (!entry.getKey().equalsIgnoreCase("Authorization")) {
                sb.append("\n");
                sb.append(entry.getKey());
                sb.append(", ");
                sb.append(entry.getValue());
            }
        }
        sb.append('}');

        return sb.toString();
    }
}
