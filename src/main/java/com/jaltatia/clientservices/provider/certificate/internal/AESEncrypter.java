/*
 * encrypt prepends a fresh 12-byte IV to the GCM output, and decrypt splits the IV back off that
 * same layout. The key is fetched once per instance.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts data for persistent storage with AES (GCM) under the {@link AESKeyManager}'s key. The
 * random IV is written in front of the cipher text.
 */
public class AESEncrypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey mKey;

    public AESEncrypter(Context context) {
        mKey = new AESKeyManager(context).getKey();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV is drawn on every call, since GCM must not reuse an IV under the same
        // key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        // Example: 100 bytes of data give 116 bytes from doFinal (the data plus the 16-byte tag),
        // so the result is 12 + 116 = 128 bytes, IV first.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 bytes. doFinal then checks the tag and throws if the
        // data was altered or was encrypted under another key.
        cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
