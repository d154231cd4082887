package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import com.jaltatia.clientservices.client.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;

/**
 * Manages the AES symmetric key used for the AES encryption of some data in
 * persistent storage.
 */
public class AESKeyManager
{
    /**
     * The key store password
     */
    static final char[] CRYPTO_KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * The alias to which the AES symmetric key will be bound in the key store
     * file.
     */
    static final String CRYPTO_KEY_STORE_ALIAS = "JaltatiaClientServicesEncryptionKey";

    /**
     * The filename of the key store file in the app's data directory.
     */
    static final String CRYPTO_KEY_STORE_FILE_NAME = "JaltatiaClientServicesKM.keystore";

    /**
     * The length of the generated AES key.
     */
    static final int AES_KEY_LENGTH = 256;

    /**
     * The symmetric key.
     */
    private SecretKey key;


    /**
     * Initializes a new instance of {@link AESKeyManager}.
     * @param context The application's {@link Context}
     */
    public AESKeyManager(Context context)
    {
        this.key = determineSecretKey(context);
    }

    /**
     * Retrieves the secret key either from the secure store or generates a new one
     */
    private SecretKey determineSecretKey(Context context)
    {
        // The store file name and password are fixed, so every instance opens the same file and
        // gets back the same key as long as the file can be read.
        CryptoKeyStoreProvider keystoreProvider = new CryptoKeyStoreProvider(context, CRYPTO_KEY_STORE_FILE_NAME, CRYPTO_KEY_STORE_PASSWORD);

        // Retrieve the key from the keystore, if the file exists.
        if (keystoreProvider.doesKeyStoreFileExist())
        {
            Log.d("Retrieving symmetric key from keystore file");
            try
            {
                return keystoreProvider.getKeyFromKeystore(CRYPTO_KEY_STORE_ALIAS);
            }
            catch (CryptoKeyStoreException e)
            {
                // A store that exists but cannot yield the key is treated like a missing one: a
                // fresh key replaces it, and data encrypted under the earlier key can no longer be
                // decrypted with this one.
                Log.w("Failed to retrieve existing key from keystore, so generating a new key." + e.getMessage());
            }
        }
        Log.d("Generated new symmetric key");

        // If the key could not be read from the keystore or the file does not exist then create a new one and save it in a new keystore.
        SecretKey key = generateSecretKey();
        try
        {
            // A failed save is only logged; the new key still serves this instance, but the next
            // start will not find it and will generate another.
            keystoreProvider.saveKeyInNewKeyStoreFile(key, CRYPTO_KEY_STORE_ALIAS);
        }
        catch (CryptoKeyStoreException e)
        {
            Log.w("Failed to save new key to file.", e);
        }
        return key;
    }

    /**
     * Gets the symmetric key.
     *
     * @return The key.
     */
    SecretKey getKey()
    {
        return this.key;
    }

    /**
     * Generates the secret key.
     *
     * @return {@link SecretKey}.
     */
    private SecretKey generateSecretKey()
            throws AssertionError
    {
        try
        {
            return generateAesKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("Error generating a secret key.", e);
            // The platform is expected to provide AES, so its absence is treated as unrecoverable
            // rather than as a checked failure.
            throw new AssertionError(e); // Shouldn't happen
        }
    }

    /**
     * Generates a symmetric AES encryption key.
     */
    private SecretKey generateAesKey() throws NoSuchAlgorithmException
    {
        SecureRandom rand = new SecureRandom();
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        // 256 bits comes from AES_KEY_LENGTH; the generator draws its randomness from a fresh
        // SecureRandom.
        gen.init(AES_KEY_LENGTH, rand);
        return gen.generateKey();
    }

    /**
     * Deletes keys. Currently does nothing.
     *
     * @throws DestroyFailedException
     */
    public void deleteKeys() throws DestroyFailedException
    {
    }
}
