package com.jaltatia.clientservices.provider.certificate;

import com.jaltatia.clientservices.provider.certificate.internal.AndroidCertificateProvider;
import com.jaltatia.clientservices.provider.certificate.internal.AndroidCertificateProviderSecurityPolicy;
import com.jaltatia.clientservices.provider.certificate.internal.CertificateUtils;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The client's certificates: the client identity chain and its private key, and the trust that
 * server chains are validated against (the app's certificate store).
 */
public class CertificateManager {

    /**
     * Leaf first. Null or empty means no identity is installed.
     */
    private X509Certificate[] mIdentityChain;
    private PrivateKey mIdentityKey;
    private AndroidCertificateProvider mCertificateProvider;

    public synchronized void setClientIdentityCertificateChain(X509Certificate[] chain, PrivateKey key)
            throws CertificateEncodingException, InvalidKeyException, CertificateStoreException {
        // Cloned, so later changes to the caller's array do not alter the installed chain; the key
        // is kept as given. A null chain throws NullPointerException, so removal goes through
        // deleteClientIdentityCertificateChain.
        mIdentityChain = chain.clone();
        mIdentityKey = key;
    }

    /**
     * @return the identity (leaf) certificate, or null when none is installed
     */
    public synchronized X509Certificate getClientIdentityCertificate() {
        return mIdentityChain == null || mIdentityChain.length == 0 ? null : mIdentityChain[0];
    }

    /**
     * @return the identity chain, leaf first, or null when none is installed
     */
    public synchronized X509Certificate[] getClientIdentityCertificateChain() {
        // Returns a copy, so callers cannot change the stored chain.
        return mIdentityChain == null ? null : mIdentityChain.clone();
    }

    /**
     * @return the identity's private key, or null when none is installed
     */
    public synchronized PrivateKey getClientPrivateKey() {
        return mIdentityKey;
    }

    /**
     * Clears the chain and key together, so the key manager sends no identity afterwards.
     */
    public synchronized void deleteClientIdentityCertificateChain() throws CertificateStoreException {
        mIdentityChain = null;
        mIdentityKey = null;
    }

    /**
     * Validates a server's chain with the app's certificate store: rooted at its trusted anchors
     * (private and/or system, per its policy), in date, and issued for the host. The store is
     * loaded from the app's files on each call, so trust the app installs later is seen.
     *
     * @throws CertificateException when the chain is not trusted for the host
     */
    public void validateServerCertificates(X509Certificate[] chain, String host, int port) throws CertificateException {
        // Each certificate is converted to PEM in chain order, leaf first, the form the provider
        // validates.
        String[] pemChain = new String[chain.length];
        for (int i = 0; i < chain.length; i++) {
            pemChain[i] = CertificateUtils.convertToPEMString(chain[i]);
        }
        getCertificateProvider().validateCertificates(pemChain, host, null, port, false, 0);
    }

    /**
     * Synchronized so the provider is created only once even when handshakes run in parallel.
     */
    private synchronized AndroidCertificateProvider getCertificateProvider() throws CertificateException {
        if (mCertificateProvider == null) {
            mCertificateProvider = new AndroidCertificateProvider(new AndroidCertificateProviderSecurityPolicy());
        }
        // The store is rebuilt from the app's files on every validation, so trust installed or
        // removed later takes effect.
        mCertificateProvider.createStore();
        return mCertificateProvider;
    }
}
