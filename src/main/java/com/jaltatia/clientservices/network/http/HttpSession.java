/*
 * Builds one Apache HttpClient that every request of a session shares, and starts each request as
 * an HttpTask on its own thread. The constructor registers plain http on port 80 and https on 443
 * through an IntegratedSSLSocketFactory that gets this session as its identity handler. It caps
 * the pool at eight connections, one per route, and installs a custom cookie spec, a redirect
 * handler and a request interceptor. The redirect handler and the interceptor work only through
 * two context attributes that HttpTask sets before it executes a request. The set of running tasks
 * is guarded by its own monitor, and cleanUp shuts the connection manager down on a background
 * thread.
 */
package com.jaltatia.clientservices.network.http;

import android.util.Pair;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.security.IntegratedSSLSocketFactory;
import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.network.util.SdkProxyInfo;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Current implementation uses Apache HttpClient for sending requests.
 */
public class HttpSession implements IdentityHandler {
    /**
     * Only these two schemes are registered in the SchemeRegistry, so they are the only ones this
     * client can open connections for.
     */
    private static final String HTTP_PATTERN = "http";
    private static final String HTTPS_PATTERN = "https";

    /**
     * Context keys shared with HttpTask. It stores a fresh List<Pair<Integer, URI>> and the
     * request URI under them before executing. The redirect handler appends to the list, and the
     * interceptor reads both keys.
     */
    public static final String CONTEXT_ATTRIBUTE_REDIRECTION_HISTORY = "com.jaltatia.clientservices.network.http.HttpSession.RedirectionHistory";
    public static final String CONTEXT_ATTRIBUTE_INITIAL_URI = "com.jaltatia.clientservices.network.http.HttpSession.InitialURI";

    private static final String TAG = "HttpSession";
    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;
    /**
     * Both values are in milliseconds (60 s). HttpTask overrides them for a single request when
     * the Request has a positive timeout.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * With one connection per route, concurrent requests to the same host and port queue for that
     * connection, while up to eight different routes can be open at once.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 1;
    private static final int MAX_TOTAL_CONNECTIONS = 8;

    /**
     * Always a CustomHttpClient. HttpTask casts it to DefaultHttpClient to drain cookies, and to
     * CustomHttpClient for requests that carry Proxy-Authorization, so it must stay that type.
     */
    private HttpClient httpClient;
    /**
     * Tasks currently running, guarded by synchronizing on the set itself. sendRequest adds a task
     * and each task removes itself when its run ends.
     */
    private final Set<HttpTask> tasks;
    private long httpSessionPtr;
    /**
     * Used for error mapping.
     */
    private boolean identityCertWasRequestedAndNull;

    /**
     * The checked exceptions come from building the SSL socket factory. tlsMinVersion is converted
     * by TLSProtocolVersion.convert and becomes the lowest TLS version the https factory accepts.
     */
    public HttpSession(CertificateManager certificateManager, boolean useFIPS, String tlsMinVersion)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        identityCertWasRequestedAndNull = false;
        tasks = new HashSet<>();
        Log.d("HttpSession Creating and initializing HttpSession");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(HTTP_PATTERN, PlainSocketFactory.getSocketFactory(), HTTP_DEFAULT_PORT));
        // The session is passed as the IdentityHandler. HttpTask later reads that flag, and resets
        // it, when it maps an SSLProtocolException to an error.
        IntegratedSSLSocketFactory sslSocketFactory = new IntegratedSSLSocketFactory(certificateManager, this, useFIPS);
        sslSocketFactory.setMinTLSProtocolVersion(TLSProtocolVersion.convert(tlsMinVersion));
        schemeRegistry.register(new Scheme(HTTPS_PATTERN, sslSocketFactory, HTTPS_DEFAULT_PORT));

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

        // Disable authentication.
        HttpClientParams.setAuthenticating(params, false);
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        HttpClientParams.setAuthenticating(params, false);
        // The policy name must match the key registered in the CookieSpecRegistry below, or cookie
        // handling would find no spec for it.
        HttpClientParams.setCookiePolicy(params, "ignorepath");
        httpClient = new CustomHttpClient(cm, params);
        ((DefaultHttpClient) httpClient).setCookieStore(new BasicCookieStore());
        // This registry replaces the default one, so "ignorepath" is the only cookie spec this
        // client knows.
        CookieSpecRegistry registry = new CookieSpecRegistry();
        registry.register("ignorepath", new CustomCookieSpecFactory());
        ((DefaultHttpClient) httpClient).setCookieSpecs(registry);
        // Both hooks read per-request context attributes, so they do nothing for a request whose
        // context lacks them.
        setRedirectionHistoryCollector((DefaultHttpClient) httpClient);
        addAuthorizationHeaderFilter((DefaultHttpClient) httpClient);
    }

    private void setRedirectionHistoryCollector(DefaultHttpClient httpClient) {
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                // The superclass resolves the Location header to an absolute URI. The status and
                // target are then recorded, so after one 302 the list holds a single pair (302,
                // target URI).
                URI uri = super.getLocationURI(response, context);
                List<Pair<Integer, URI>> redirectionHistory = (List<Pair<Integer, URI>>) context.getAttribute(CONTEXT_ATTRIBUTE_REDIRECTION_HISTORY);

                // Null when the request was executed with a context that never set a history list.
                if (redirectionHistory != null) {
                    Integer statusCode = response.getStatusLine().getStatusCode();
                    redirectionHistory.add(new Pair<>(statusCode, uri));
                }

                return uri;
            }
        });
    }

    /**
     * Adds interceptor for filtering Authorization header from request if redirected to another host
     *
     * @param httpClient http client
     */
    private void addAuthorizationHeaderFilter(DefaultHttpClient httpClient) {
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                // The interceptor runs before each request is sent, redirected ones included, so
                // the last history entry is the target now being requested.
                List<Pair<Integer, URI>> redirectionHistory = (List<Pair<Integer, URI>>) context.getAttribute(CONTEXT_ATTRIBUTE_REDIRECTION_HISTORY);
                URI initialURI = (URI) context.getAttribute(CONTEXT_ATTRIBUTE_INITIAL_URI);

                if (redirectionHistory != null && redirectionHistory.size() > 0 && initialURI != null) {
                    URI lastURI = redirectionHistory.get(redirectionHistory.size() - 1).second;
                    // The Authorization header is dropped once the latest redirect target differs
                    // from the initial URI in scheme, host or port, so credentials are not sent to
                    // another server or over plain http. An implicit port (-1) versus an explicit
                    // 443 counts as different.
                    if (!initialURI.getScheme().equalsIgnoreCase(lastURI.getScheme())
                            || !initialURI.getHost().equals(lastURI.getHost()) || initialURI.getPort() != lastURI.getPort()) {
                        request.removeHeaders("Authorization");
                    }
                }
            }
        });
    }

    /**
     * Sends a request to the target server. This method returns immediately.
     * The request is sent asynchronously. The handler is responsible for
     * processing the server response.
     *
     * @param request Request object to send. This should already be populated
     *                with everything necessary to send it.
     * @param handler Handler which will process server response.
     */
    public HttpTask sendRequest(Request request, final IHttpTaskHandler handler, SdkProxyInfo proxyInfo) {
        // Returns the task so a caller can cancel this one request, or use cancelAll for every
        // running request.
        Log.d("HttpSession.sendRequest(): Use proxy: " + (proxyInfo != null && !proxyInfo.isDirectProxyType())
                + ", Sending HttpRequest on new thread: " + request);
        // The task is added to the set before its thread starts, so its removeTask at the end of
        // run() always finds it.
        HttpTask task = new HttpTask(httpClient, request, handler, this, proxyInfo);
        // The lock covers both the add and the thread start, so cancelAll never iterates while the
        // set is being changed.
        synchronized (tasks) {
            tasks.add(task);
            new Thread(task).start();
            return task;
        }
    }

    /**
     * Cancels all pending requests initiated by this object. This method can be
     * used in combination with the handler to cancel HTTP requests.
     */
    public void cancelAll() {
        // A finishing task's removeTask blocks until this loop ends, so the set cannot change
        // during iteration. cancel only sets a flag and aborts on another thread, so the loop does
        // not wait for requests to stop.
        synchronized (tasks) {
            for (HttpTask task : tasks) {
                task.cancel();
            }
        }
    }

    /**
     * Called from HttpTask.run's finally block, so a task leaves the set after success, error or
     * cancellation alike.
     */
    void removeTask(HttpTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /**
     * Implemented natively. It receives one Set-Cookie style string per cookie, together with the
     * initial request URI.
     */
    native void setCookie(final String cookie, final String uri);
    /*
     * Actual clean up.
     */
    void cleanUp() {
        // The native handle is cleared first. The manager is shut down on a separate thread so the
        // caller does not wait for connections to close.
        httpSessionPtr = 0;
        if (httpClient != null) {
            final ClientConnectionManager cm = httpClient.getConnectionManager();
            if (cm != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Close expired connections
                        cm.closeExpiredConnections();
                        // Once shut down, the pool refuses new connections. HttpTask catches the
                        // IllegalStateException that later requests raise.
                        cm.shutdown();
                    }
                }).start();
            }
        }
    }

    /**
     * A plain unsynchronized flag set through IdentityHandler. HttpTask reads it to choose the SSL
     * error and then sets it back to false.
     */
    @Override
    public void setIdentityCertWasRequestedAndNull(boolean identityCertWasRequestedAndNull) {
        this.identityCertWasRequestedAndNull = identityCertWasRequestedAndNull;
    }

    @Override
    public boolean getIdentityCertWasRequestedAndNull() {
        return identityCertWasRequestedAndNull;
    }
}
