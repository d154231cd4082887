package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import com.jaltatia.clientservices.client.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The client identity: a certificate chain and its private key in a PKCS#12 store, kept in a file
 * of the app's private storage that is encrypted with the {@link AESEncrypter}. The key entry and
 * the PKCS#12 store are protected by the passphrase given with them, which the encrypted file
 * keeps in front of the PKCS#12 data.
 */
public class PKCS12BackedClientIdentityCertificateStore {

    private static final String FILE_NAME = "JaltatiaClientIdentity";
    private static final String ALIAS = "ClientIdentity";
    private static final String KEY_STORE_TYPE = "PKCS12";
    private static final String PEM_KEY_BEGIN = "-----BEGIN PRIVATE KEY-----";
    private static final String PEM_KEY_END = "-----END PRIVATE KEY-----";

    private final Context mContext;
    private final AESEncrypter mEncrypter;
    private KeyStore mKeyStore;
    private char[] mPassphrase;

    public PKCS12BackedClientIdentityCertificateStore(Context context, AESEncrypter encrypter) {
        mContext = context;
        mEncrypter = encrypter;
    }

    /**
     * Loads the identity store if its file exists; a file that cannot be read is logged and left
     * unused.
     */
    public synchronized void mayLoad() {
        if (!mContext.getFileStreamPath(FILE_NAME).exists()) {
            return;
        }
        try (InputStream in = mContext.openFileInput(FILE_NAME)) {
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                encrypted.write(buffer, 0, n);
            }
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(mEncrypter.decrypt(encrypted.toByteArray())));
            char[] passphrase = data.readUTF().toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(data, passphrase);
            mKeyStore = keyStore;
            mPassphrase = passphrase;
        } catch (IOException | GeneralSecurityException e) {
            Log.w("PKCS12BackedClientIdentityCertificateStore.mayLoad(): cannot load the identity store", e);
        }
    }

    /**
     * @return the identity chain, leaf first, as PEM texts; empty when there is none
     */
    public synchronized String[] getIdentityCertificateChainAsPEMStringArray()
            throws CertificateStoreException, CertificateEncodingException {
        if (mKeyStore == null) {
            return new String[0];
        }
        Certificate[] chain;
        try {
            chain = mKeyStore.getCertificateChain(ALIAS);
        } catch (KeyStoreException e) {
            throw new CertificateStoreException(e);
        }
        if (chain == null) {
            return new String[0];
        }
        String[] pem = new String[chain.length];
        for (int i = 0; i < chain.length; i++) {
            pem[i] = CertificateUtils.convertToPEMString((X509Certificate) chain[i]);
        }
        return pem;
    }

    /**
     * Replaces the stored identity.
     *
     * @param pemChain the chain's PEM certificates, leaf first, and one PEM (PKCS#8) private key
     * @param passphrase protects the key and the PKCS#12 store
     */
    public synchronized void saveCertificateChainAndKey(String[] pemChain, char[] passphrase) throws CertificateException {
        List<X509Certificate> chain = new ArrayList<>();
        PrivateKey key = null;
        for (String pem : pemChain) {
            if (pem != null && pem.contains(PEM_KEY_BEGIN)) {
                key = parsePrivateKey(pem);
            } else {
                X509Certificate certificate = CertificateUtils.convertToX509Certificate(pem);
                if (certificate == null) {
                    throw new CertificateParsingException("Invalid PEM certificate in the identity chain");
                }
                chain.add(certificate);
            }
        }
        if (key == null || chain.isEmpty()) {
            throw new CertificateException("The identity needs a certificate chain and its private key");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, key, passphrase, chain.toArray(new X509Certificate[0]));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(plain);
            data.writeUTF(new String(passphrase));
            keyStore.store(data, passphrase);
            try (OutputStream out = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                out.write(mEncrypter.encrypt(plain.toByteArray()));
            }
            mKeyStore = keyStore;
            mPassphrase = passphrase.clone();
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateStoreException(e);
        }
    }

    /**
     * @return the identity's private key in PEM (PKCS#8), or null when there is none
     */
    public synchronized String getPEMEncodedPrivateKeyString() {
        if (mKeyStore == null) {
            return null;
        }
        try {
            Key key = mKeyStore.getKey(ALIAS, mPassphrase);
            if (key == null) {
                return null;
            }
            return PEM_KEY_BEGIN + "\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(key.getEncoded())
                    + "\n" + PEM_KEY_END + "\n";
        } catch (GeneralSecurityException e) {
            Log.w("PKCS12BackedClientIdentityCertificateStore: cannot read the private key", e);
            return null;
        }
    }

    public synchronized void deleteCertificateStore() throws CertificateStoreException {
        mKeyStore = null;
        mPassphrase = null;
        if (mContext.getFileStreamPath(FILE_NAME).exists() && !mContext.deleteFile(FILE_NAME)) {
            throw new CertificateStoreException(new IOException("Cannot delete " + FILE_NAME));
        }
    }

    private static PrivateKey parsePrivateKey(String pem) throws CertificateException {
        int begin = pem.indexOf(PEM_KEY_BEGIN) + PEM_KEY_BEGIN.length();
        int end = pem.indexOf(PEM_KEY_END);
        if (end < begin) {
            throw new CertificateParsingException("Invalid PEM private key");
        }
        PKCS8EncodedKeySpec spec;
        try {
            spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.substring(begin, end)));
        } catch (IllegalArgumentException e) {
            throw new CertificateParsingException(e);
        }
        for (String algorithm : new String[] {"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                // Try the next algorithm.
            }
        }
        throw new CertificateParsingException("Unsupported PEM private key");
    }
}
