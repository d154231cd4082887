package com.jaltatia.clientservices.network.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Makes the HTTP client's request for a {@link Request}: one request type per method, POST and PUT
 * able to carry a body. A request with a user name gets a Basic Authorization header, since the
 * client's own authentication is off.
 */
final class HttpRequestFactory {

    private HttpRequestFactory() {
    }

    static HttpUriRequest createRequest(Request request, IHttpTaskHandler handler) {
        HttpUriRequest httpRequest;
        switch (request.getMethod()) {
            case POST:
                httpRequest = new HttpPost(request.getUri());
                break;
            case PUT:
                httpRequest = new HttpPut(request.getUri());
                break;
            case DELETE:
                httpRequest = new HttpDelete(request.getUri());
                break;
            case OPTIONS:
                httpRequest = new HttpOptions(request.getUri());
                break;
            case HEAD:
                httpRequest = new HttpHead(request.getUri());
                break;
            case TRACE:
                httpRequest = new HttpTrace(request.getUri());
                break;
            // Any method not listed above, GET included, becomes a GET request.
            default:
                httpRequest = new HttpGet(request.getUri());
                break;
        }
        // Without a user name no Authorization header is added, even when a password is set.
        if (request.getUsername() != null) {
            // A null password is sent as empty. User "user" gives "user:", which encodes to the
            // header "Basic dXNlcjo=". UTF-8 keeps the bytes of non-ASCII names.
            String credentials = request.getUsername() + ":" + (request.getPassword() == null ? "" : request.getPassword());
            httpRequest.addHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return httpRequest;
    }
}
