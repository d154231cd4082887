/*
 * The HTTP client calls this factory to open TLS connections, either directly or layered over a
 * proxy tunnel. Both paths filter the enabled protocols and force the handshake before returning,
 * so the key and trust managers run during connect. Those managers are built once into a single
 * SSL context and consult the shared CertificateManager on each handshake. Identity or store
 * changes therefore apply to later connections without a new factory. The minimum version is read
 * when a socket is created, so setting it affects only sockets made afterwards.
 */
package com.jaltatia.clientservices.network.security;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.common.TLSProtocolVersion;
import com.jaltatia.clientservices.network.util.IdentityHandler;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets for the HTTP client over the {@link CertificateManager}: server chains are validated
 * by its certificate store for the host connected to, and its client identity answers a server's
 * request for a client certificate. Protocol versions below the minimum set are not enabled.
 */
public class IntegratedSSLSocketFactory implements LayeredSocketFactory {

    /**
     * Any fixed name works, as long as the alias handed out by chooseIdentity matches what
     * getCertificateChain and getPrivateKey compare against.
     */
    private static final String IDENTITY_ALIAS = "ClientIdentity";

    private final SSLContext mSslContext;
    private TLSProtocolVersion mMinTLSProtocolVersion;

    public IntegratedSSLSocketFactory(final CertificateManager certificateManager, final IdentityHandler identityHandler, boolean useFIPS)
            throws NoSuchAlgorithmException, KeyManagementException {
        // FIPS mode changes nothing else here: the same platform TLS context is built either way.
        if (useFIPS) {
            Log.i("IntegratedSSLSocketFactory: FIPS mode requested; the platform's TLS provider is used");
        }
        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(new KeyManager[] {new IdentityKeyManager(certificateManager, identityHandler)},
                new TrustManager[] {new ServerTrustManager(certificateManager)}, null);
    }

    /**
     * @param version the lowest protocol version to enable; null keeps the platform's defaults
     */
    public void setMinTLSProtocolVersion(TLSProtocolVersion version) {
        mMinTLSProtocolVersion = version;
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols((SSLSocket) mSslContext.getSocketFactory().createSocket());
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException {
        // A socket made earlier by createSocket() is reused; otherwise a fresh one gets the
        // protocol filter here.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // This binds only when a local address or a positive port is requested; a negative
            // port becomes 0, an ephemeral port.
            sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        try {
            sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        } catch (SocketTimeoutException e) {
            // Callers see HttpClient's connect-timeout exception, naming the target host and port.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // The read timeout is set before the handshake, so a server that stalls mid-handshake
        // times out too.
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        sslSocket.startHandshake();
        return sslSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // TLS is layered over a socket that is already connected, such as a proxy tunnel; host and
        // port name the real server for the handshake.
        SSLSocket sslSocket = enableProtocols((SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        sslSocket.startHandshake();
        return sslSocket;
    }

    private SSLSocket enableProtocols(SSLSocket sslSocket) {
        if (mMinTLSProtocolVersion != null) {
            List<String> enabled = new ArrayList<>();
            for (String protocol : sslSocket.getEnabledProtocols()) {
                TLSProtocolVersion version = TLSProtocolVersion.convert(protocol);
                // Only protocols the platform already enabled are candidates, so this can narrow
                // the list but never add a version. A name that convert returns null for is
                // dropped. If nothing passes, the socket has no protocol enabled and its handshake
                // fails.
                if (version != null && version.compareTo(mMinTLSProtocolVersion) >= 0) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    /**
     * Answers a server's certificate request with the certificate manager's client identity, and
     * tells the identity handler when there is none.
     */
    private static class IdentityKeyManager extends X509ExtendedKeyManager {
        private final CertificateManager mCertificateManager;
        private final IdentityHandler mIdentityHandler;

        IdentityKeyManager(CertificateManager certificateManager, IdentityHandler identityHandler) {
            mCertificateManager = certificateManager;
            mIdentityHandler = identityHandler;
        }

        private String chooseIdentity() {
            // Both the leaf certificate and the key must be present. Otherwise the request is
            // recorded on the identity handler, and returning null lets the handshake go on
            // without a client certificate. A later server rejection can then be explained through
            // SSLErrorResolver.
            if (mCertificateManager.getClientIdentityCertificate() == null || mCertificateManager.getClientPrivateKey() == null) {
                // This class only ever sets the flag to true.
                mIdentityHandler.setIdentityCertWasRequestedAndNull(true);
                return null;
            }
            return IDENTITY_ALIAS;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return chooseIdentity();
        }

        @Override
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return chooseIdentity();
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // This checks the certificate alone, unlike chooseIdentity, which also needs the key.
            return mCertificateManager.getClientIdentityCertificate() == null ? null : new String[] {IDENTITY_ALIAS};
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // Any other alias, including null from chooseIdentity, yields no chain; the manager
            // returns a copy on each call.
            return IDENTITY_ALIAS.equals(alias) ? mCertificateManager.getClientIdentityCertificateChain() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return IDENTITY_ALIAS.equals(alias) ? mCertificateManager.getClientPrivateKey() : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            // Sockets from this factory only act as clients, so there is no server identity to
            // offer.
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    /**
     * Validates a server's chain with the certificate manager for the host of the handshake.
     */
    private static class ServerTrustManager extends X509ExtendedTrustManager {
        private final CertificateManager mCertificateManager;

        ServerTrustManager(CertificateManager certificateManager) {
            mCertificateManager = certificateManager;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The handshake session supplies the peer host and port, so the chain is validated
            // against the server being contacted. The socket is one this context created, hence
            // the cast.
            SSLSession session = ((SSLSocket) socket).getHandshakeSession();
            mCertificateManager.validateServerCertificates(chain, session.getPeerHost(), session.getPeerPort());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            mCertificateManager.validateServerCertificates(chain, engine.getPeerHost(), engine.getPeerPort());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Without a socket or engine there is no host to check the chain against, so this
            // overload rejects every chain.
            throw new CertificateException("The server's host is not known");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Both overloads above route here, so any client chain is refused.
            throw new CertificateException("Client certificates are not accepted here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
