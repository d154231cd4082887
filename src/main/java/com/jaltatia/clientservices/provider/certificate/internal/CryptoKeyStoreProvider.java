package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * A password-protected key store file in the app's private storage that holds secret keys.
 */
public class CryptoKeyStoreProvider {

    private final Context mContext;
    private final String mFileName;
    private final char[] mPassword;

    public CryptoKeyStoreProvider(Context context, String fileName, char[] password) {
        mContext = context;
        mFileName = fileName;
        mPassword = password;
    }

    public boolean doesKeyStoreFileExist() {
        return mContext.getFileStreamPath(mFileName).exists();
    }

    /**
     * @return the secret key stored under the alias
     * @throws CryptoKeyStoreException when the file cannot be read or holds no such key
     */
    public SecretKey getKeyFromKeystore(String alias) throws CryptoKeyStoreException {
        try (InputStream in = mContext.openFileInput(mFileName)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, mPassword);
            KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(mPassword));
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new CryptoKeyStoreException("No secret key under " + alias + " in " + mFileName, null);
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        } catch (IOException | GeneralSecurityException e) {
            throw new CryptoKeyStoreException("Cannot read " + mFileName + ": " + e, e);
        }
    }

    /**
     * Writes a new key store file, replacing any earlier one, that holds only this key.
     */
    public void saveKeyInNewKeyStoreFile(SecretKey key, String alias) throws CryptoKeyStoreException {
        try (OutputStream out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(mPassword));
            keyStore.store(out, mPassword);
        } catch (IOException | GeneralSecurityException e) {
            throw new CryptoKeyStoreException("Cannot write " + mFileName + ": " + e, e);
        }
    }
}
