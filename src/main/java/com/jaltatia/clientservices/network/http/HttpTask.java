/*
 * Runs one HTTP request on its own thread. It copies headers and body onto the Apache request
 * built by HttpRequestFactory, applies a per-request timeout and proxy route, and executes the
 * request with a context holding the redirect history and initial URI. It then forwards cookies to
 * the session, streams the body to the handler in 8 KB chunks with progress callbacks, and reports
 * a Response. Failures are mapped to handler errors; when the configured proxy cannot be reached
 * and the proxy info allows another try, the whole run is repeated. Wake locks are held while
 * building the request and while handling the response, and released while waiting on the network.
 */
package com.jaltatia.clientservices.network.http;

import android.os.AsyncTask;
import android.util.Pair;

import com.jaltatia.clientservices.base.CpuWakeLock;
import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.network.exceptions.HttpTaskCanceled;
import com.jaltatia.clientservices.network.exceptions.ProxyServersNotConnectable;
import com.jaltatia.clientservices.network.util.SSLErrorResolver;
import com.jaltatia.clientservices.network.util.SdkProxyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Worker thread that processes HTTP request in background.
 * This class is responsible for invoking the HTTP commands to the server.
 */
class HttpTask implements Runnable {
    private static final String TAG = "HttpTask";
    /**
     * The body is read in 8192-byte chunks. Progress is reported each time the running total
     * crosses a multiple of 102400 bytes.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int PROGRESS_THRESHOLD = 100 * 1024;
    private static final String ENCODING_TYPE = "UTF-8";

    private final Map<String, String> headers;
    /**
     * In milliseconds. Zero or a negative value keeps the session-wide 60-second timeouts.
     */
    private final int timeout;
    /**
     * Request body, or null. It is attached only to methods that can carry an entity.
     */
    private final InputStream inputStream;
    private IHttpTaskHandler mHttpTaskHandler;
    private HttpClient httpClient;
    private HttpUriRequest httpRequest;
    /**
     * Volatile because cancel sets it from another thread, and run reads it when classifying the
     * IOException that abort causes.
     */
    private volatile boolean isCanceled = false;
    private HttpSession httpSession;
    /**
     * One context per task, reused if run repeats after a proxy failure. Its attributes are set
     * before execute and removed after it succeeds.
     */
    private HttpContext context;
    private SdkProxyInfo mProxyInfo;

    public HttpTask(final HttpClient httpClient, final Request request, final IHttpTaskHandler httpTaskHandler, HttpSession session, SdkProxyInfo proxyInfo) {
        this.httpClient = httpClient;
        httpRequest = HttpRequestFactory.createRequest(request, httpTaskHandler);
        timeout = request.getTimeout();
        mHttpTaskHandler = httpTaskHandler;
        httpSession = session;
        inputStream = request.getInputStream();
        headers = request.getHeaders();
        context = new BasicHttpContext();
        mProxyInfo = proxyInfo;
    }

    /**
     * Builds and sends the HTTP request to the server. Retrieves the response
     * and routes appropriately to the registered HTTP request handler.
     */
    @Override
    public void run() {
        // The presend lock covers request setup. It is set to 0 once released, so the error path
        // can tell whether it is still held.
        long presendWakelock = CpuWakeLock.acquireWakeLock("Httptask.run() presend");
        long postsendWakelock = 0;

        try {
            setHeaders(httpRequest);
            setPayload(httpRequest);

            if (timeout > 0) {
                Log.d("HttpTask.run(): Timeout: " + timeout + "ms.");
                // Copying the client's parameters keeps the per-request timeout from changing the
                // timeouts every other task uses.
                httpRequest.setParams(httpClient.getParams().copy());
                // Set Timeout
                HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), timeout);
                HttpConnectionParams.setSoTimeout(httpRequest.getParams(), timeout);
            }

            String proxyType = null;
            HttpHost proxyHost = null;
            // With a proxy address, the request is routed through that host and port.
            if(mProxyInfo != null && mProxyInfo.getProxyAddress() != null) {
                proxyHost = new HttpHost(mProxyInfo.getProxyAddress().getHostName(),mProxyInfo.getProxyAddress().getPort());
                proxyType = mProxyInfo.getProxyType();
                httpRequest.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxyHost);
                Log.d("HttpTask.run(): Http request to: " + this.httpRequest.getURI().toASCIIString() + " using proxy server: " + proxyHost.toHostString());
            } else {
                // NO_HOST marks the route as direct, which overrides any default proxy present in
                // the parameters.
                httpRequest.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
            }

            CpuWakeLock.releaseWakeLock(presendWakelock);
            presendWakelock = 0;

            // A fresh list for each run. The session's redirect handler fills it, its interceptor
            // reads it, and it is passed on in the Response.
            List<Pair<Integer, URI>> redirectionHistory = new ArrayList<>();
            context.setAttribute(HttpSession.CONTEXT_ATTRIBUTE_REDIRECTION_HISTORY, redirectionHistory);
            context.setAttribute(HttpSession.CONTEXT_ATTRIBUTE_INITIAL_URI, httpRequest.getURI());
            
            HttpResponse httpResponse;
            // A request with a Proxy-Authorization header goes through CustomHttpClient's
            // three-argument execute, which is given that header.
            if (httpRequest.getFirstHeader("Proxy-Authorization") != null) {
            	httpResponse = ((CustomHttpClient)httpClient).execute(httpRequest, context, httpRequest.getFirstHeader("Proxy-Authorization"));
            } else {
            	httpResponse = httpClient.execute(httpRequest, context);
            }

            // Removed only after execute returns. If it throws, the attributes stay, and a
            // repeated run overwrites them.
            context.removeAttribute(HttpSession.CONTEXT_ATTRIBUTE_REDIRECTION_HISTORY);
            context.removeAttribute(HttpSession.CONTEXT_ATTRIBUTE_INITIAL_URI);

            // The handler is told the current wake-lock handle each time it changes: 0 while the
            // body is read, then the new handle afterwards.
            postsendWakelock = CpuWakeLock.acquireWakeLock("Httptask.run() postsend");
            ((NativeHttpTaskHandler)mHttpTaskHandler).setWakeLockHandle(postsendWakelock);

            //After each http call, get all cookies, convert them to string
            // and save cookies in the native HTTPSSession class
            CookieStore cookieStore = ((DefaultHttpClient)httpClient).getCookieStore();
            // The cookie store is shared by every task on this client, so it is copied and
            // cleared for the next http call in one step: cookies another task receives at the
            // same time are either forwarded here or left for that task, never cleared unsent.
            List<Cookie> cookies;
            synchronized (cookieStore) {
                cookies = new ArrayList<>(cookieStore.getCookies());
                cookieStore.clear();
            }
            Log.d("HttpTask.run(): Http response with " + cookies.size() + " cookies");
            for (Cookie cookie: cookies) {
                String cookieString;

                // For example, a cookie named sid with value abc, path "/" and the secure flag
                // becomes "sid=abc; Path=/; secure".
                if (cookie.getName() != null) {
                    cookieString = cookie.getName() + "=" + cookie.getValue();
                } else {
                    cookieString =  cookie.getValue();
                }
                if (cookie.getExpiryDate() != null) {
                    // Expires is written as, for example, "Tue, 05 Mar 2024 15:07:09 GMT", in
                    // 24-hour time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    cookieString += "; Expires=" + dateFormat.format(cookie.getExpiryDate());
                }
                if (cookie.getDomain() != null) {
                    cookieString += "; Domain=" + cookie.getDomain();
                }
                if (cookie.getPath() != null) {
                    cookieString += "; Path=" + cookie.getPath();
                }
                if (cookie.isSecure()) {
                    cookieString += "; secure";
                }

                // The URI passed is the initial request URI, even when the cookie came from a
                // redirected response.
                httpSession.setCookie(cookieString, httpRequest.getURI().toASCIIString());
            }

            final HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                // Read data off the input stream.
                final InputStream is = entity.getContent();
                // getContentLength gives -1 when the length is unknown. It is clamped so
                // onProgress reports a total of 0 rather than a negative size.
                long contentLength = entity.getContentLength();

                if (contentLength < 0)  {
                    contentLength = 0;
                }

                int bytesRead = 0;
                long totalBytesRead = 0;
                long last = 0;
                final byte[] data = new byte[BUFFER_SIZE];

                //release CpuWakeLock while waiting for input from server
                CpuWakeLock.releaseWakeLock(postsendWakelock);
            	((NativeHttpTaskHandler)mHttpTaskHandler).setWakeLockHandle(0);

                // The loop ends only when read returns -1, and a zero-byte read simply loops
                // again. The data buffer is reused on every read, so the handler must copy
                // whatever it keeps before onDataReceived returns. For a 250000-byte body,
                // progress fires twice: when the total first passes 102400 and again at 204800.
                while (bytesRead != -1) {
                    bytesRead = is.read(data, 0, BUFFER_SIZE);

                    if (bytesRead > 0) {
                        mHttpTaskHandler.onDataReceived(data, bytesRead);
                        last = totalBytesRead / PROGRESS_THRESHOLD;
                        totalBytesRead += bytesRead;

                        if (last != totalBytesRead / PROGRESS_THRESHOLD) {
                            mHttpTaskHandler.onProgress(contentLength, totalBytesRead);
                        }
                    }
                }
                postsendWakelock = CpuWakeLock.acquireWakeLock("Httptask.run() postEntityRead");
                ((NativeHttpTaskHandler)mHttpTaskHandler).setWakeLockHandle(postsendWakelock);
            }

            // The body goes as null because it was already streamed through onDataReceived. When a
            // proxy was used, the Response also carries its host, port and type.
            if (proxyHost == null) {
                mHttpTaskHandler.onResponse(new Response(
                        httpResponse.getStatusLine().getStatusCode(), null,
                        httpResponse.getAllHeaders(),
                        redirectionHistory));
            } else {
                mHttpTaskHandler.onResponse(new Response(
                        httpResponse.getStatusLine().getStatusCode(), null,
                        httpResponse.getAllHeaders(),
                        redirectionHistory, proxyHost.getHostName(), proxyHost.getPort(), proxyType));
            }
        } catch (final IOException ex) {
            Log.d("HttpTask.run(): Error: " + ex.getClass() + " " + ex.getMessage());
            // SSL causes are checked first, then connection failures, and only then cancellation.
            // So an abort that surfaces as one of the earlier kinds is not reported as
            // HttpTaskCanceled.
            if (ex.getCause() instanceof SSLPeerUnverifiedException) {
                mHttpTaskHandler.onError(ex.getCause());
            } else if (ex.getCause() instanceof SSLProtocolException) {
                SSLProtocolException sslEx = (SSLProtocolException) ex.getCause();
                // The resolver gets the identity-certificate flag. The flag is then reset so it
                // does not carry over to the next request's error.
                Exception e = SSLErrorResolver.resolveOpenSSLError(sslEx, httpSession.getIdentityCertWasRequestedAndNull());
                httpSession.setIdentityCertWasRequestedAndNull(false);
                mHttpTaskHandler.onError(e);
            } else if (ex.getCause() instanceof CertificateException) {
                mHttpTaskHandler.onError(ex.getCause());
            }else if(ex instanceof HttpHostConnectException) {
                // Proxy fallback applies only when the failed host is the configured proxy. A
                // failure to reach any other host is passed to the handler unchanged.
                if (mProxyInfo != null && mProxyInfo.getProxyAddress() != null
                        && ((HttpHostConnectException) ex).getHost().getHostName().equals(mProxyInfo.getProxyAddress().getHostName())) {
                    if (mProxyInfo.reportError()) {
                        // Repeats on the same thread with the same context, so headers, body and
                        // proxy route are applied again from the current proxy info. The inner and
                        // outer finally blocks both remove the task, and removing an absent
                        // element from a HashSet does nothing.
                        run();
                    } else {
                        mHttpTaskHandler.onError(new ProxyServersNotConnectable("None of the proxy servers can be connected"));
                    }
                } else {
                    mHttpTaskHandler.onError(ex);
                }

            } else if (isCanceled) {
                mHttpTaskHandler.onError(new HttpTaskCanceled(ex.getMessage()));
            } else {
                mHttpTaskHandler.onError(ex);
                // Nonzero only when the failure happened during setup, before the presend lock was
                // released.
                if(presendWakelock != 0) {
                    CpuWakeLock.releaseWakeLock(presendWakelock);
                }
            }
        }
        catch (IllegalArgumentException iaEx) {
        	Log.d("HttpTask.run(): Error: " + iaEx.getClass() + " " + iaEx.getMessage());
        	mHttpTaskHandler.onError(iaEx);
        }
        catch (IllegalStateException isEx) {
            // exception is thrown if ClientConnectionManager is already shut down due to destruction of native session 
            if (isEx.getMessage().contains("host=null")) {
                mHttpTaskHandler.onError(isEx);
            } else {
                Log.d("HttpTask.run(): ConnectionPool is already shut down due to destruction of native session, ignoring exception: " + isEx.getMessage());
                mHttpTaskHandler.cleanUp();
            }
        } finally {
            // Remove itself from HttpSession.
            httpSession.removeTask(this);
        }
    }

    /**
     * The flag is set before the abort, so the IOException the abort causes in run is reported as
     * HttpTaskCanceled. abort runs on the AsyncTask pool, so callers such as cancelAll, which
     * holds the task-set lock, do not block on it.
     */
    public void cancel() {
        isCanceled = true;
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                httpRequest.abort();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Set the payload on the HTTP request
     * 
     * @param httpmethod
     *            The method to set the payload on
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    private void setPayload(final HttpUriRequest httpmethod) throws UnsupportedEncodingException, IOException {
        // Only entity-enclosing methods such as POST and PUT receive the body; for any other
        // method the stream is ignored. The entity length is taken from available(), which is the
        // remaining native size for a NativeRequestInputStream.
        if (inputStream != null) {
            if (httpmethod instanceof HttpEntityEnclosingRequestBase) {
                HttpEntityEnclosingRequestBase hmethod = null;
                hmethod = (HttpEntityEnclosingRequestBase) httpmethod;
                InputStreamEntity streamEntity = new InputStreamEntity(inputStream, inputStream.available());
                hmethod.setEntity(streamEntity);
            }
        }
    }

    /*
     * Sets all the headers for this request on the provided request object; a run again after a
     * proxy failure replaces them rather than adding them twice.
     */
    private void setHeaders(final HttpUriRequest request) {
        // setHeader replaces any header of the same name instead of adding a second one.
        for (final Map.Entry<String, String> entry : headers.entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }
    }

}
