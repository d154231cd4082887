package com.jaltatia.clientservices.provider.certificate;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The client's certificates: the client identity chain and its private key.
 */
public class CertificateManager {

    private X509Certificate[] mIdentityChain;
    private PrivateKey mIdentityKey;

    public synchronized void setClientIdentityCertificateChain(X509Certificate[] chain, PrivateKey key)
            throws CertificateEncodingException, InvalidKeyException, CertificateStoreException {
        mIdentityChain = chain.clone();
        mIdentityKey = key;
    }

    /**
     * @return the identity (leaf) certificate, or null when none is installed
     */
    public synchronized X509Certificate getClientIdentityCertificate() {
        return mIdentityChain == null || mIdentityChain.length == 0 ? null : mIdentityChain[0];
    }

    public synchronized void deleteClientIdentityCertificateChain() throws CertificateStoreException {
        mIdentityChain = null;
        mIdentityKey = null;
    }
}
