package com.jaltatia.clientservices.network.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of a session. A request that carries a Proxy-Authorization header is executed
 * with that header also on the CONNECT request that opens a tunnel through the proxy, which the
 * client would otherwise send without it.
 */
class CustomHttpClient extends DefaultHttpClient {

    /**
     * The context key that execute uses to pass the header to the interceptor. It is namespaced by
     * class so it cannot clash with HttpClient's own attributes.
     */
    private static final String CONTEXT_ATTRIBUTE_PROXY_AUTHORIZATION = "com.jaltatia.clientservices.network.http.CustomHttpClient.ProxyAuthorization";

    CustomHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(connectionManager, params);
        // Runs for every request the client sends, including the CONNECT it sends itself to open a
        // tunnel through a proxy.
        addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                Header proxyAuthorization = (Header) context.getAttribute(CONTEXT_ATTRIBUTE_PROXY_AUTHORIZATION);
                // Only CONNECT gets the header, and only when it has no header of that name yet,
                // so a header is never sent twice.
                if (proxyAuthorization != null && "CONNECT".equals(request.getRequestLine().getMethod())
                        && !request.containsHeader(proxyAuthorization.getName())) {
                    request.addHeader(proxyAuthorization);
                }
            }
        });
    }

    HttpResponse execute(HttpUriRequest request, HttpContext context, Header proxyAuthorization) throws IOException {
        // Set for this call only and removed in finally, so a reused context does not carry the
        // header into the next request.
        context.setAttribute(CONTEXT_ATTRIBUTE_PROXY_AUTHORIZATION, proxyAuthorization);
        try {
            return execute(request, context);
        } finally {
            context.removeAttribute(CONTEXT_ATTRIBUTE_PROXY_AUTHORIZATION);
        }
    }
}
