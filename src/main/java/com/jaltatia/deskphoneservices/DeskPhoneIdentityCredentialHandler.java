/*
 * Installs a client identity credential, a private key plus X509 chain taken from a base64 PKCS#12
 * string, into the client's certificate manager. setIdentityCredential starts an AsyncTask:
 * doInBackground decodes the store off the main thread, and onPostExecute installs the result. A
 * successful extraction is also kept in a static field that all handler instances share. Each new
 * handler's constructor reinstalls that credential into its client. clearIdentityCredential drops
 * the static copy and deletes the chain from the client's store.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.provider.certificate.CertificateManager;
import com.jaltatia.clientservices.provider.certificate.CertificateStoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

class DeskPhoneIdentityCredentialHandler {

    /**
     * Static, so it lasts for the life of the process and is shared by every handler. It is
     * written only on a successful extraction, so a failed extraction leaves any earlier
     * credential in place.
     */
    private static CertificateHolder certificateHolderPersisted;

    /**
     * Weak references keep the handler and its task from holding the client or context alive.
     * Every use must check get() for null.
     */
    private final WeakReference<Client> clientReference;
    private final WeakReference<Context> contextReference;

    /**
     * Restoring runs during construction, so the client passed here gets the last extracted
     * credential before any new one is set.
     */
    DeskPhoneIdentityCredentialHandler(Context context, Client client) {
        this.clientReference = new WeakReference<>(client);
        this.contextReference = new WeakReference<>(context);
        // Restore Client Identity Credential
        restoreClientIdentityCredential(client);
    }

    /**
     * Restore Client Identity Credential from Persisted X509 Certificates
     * @param client Associated Client with Identity Credentials
     */
    private void restoreClientIdentityCredential(Client client) {
        // Does nothing when no credential has been extracted in this process or it has been
        // cleared. All failures are logged rather than thrown.
        if(DeskPhoneIdentityCredentialHandler.certificateHolderPersisted != null) {
            if ( (client != null) && (client.getCertificateManager() != null)) {
                try {
                    client.getCertificateManager().setClientIdentityCertificateChain(certificateHolderPersisted.certificateChain, certificateHolderPersisted.key);
                    Log.d("restored client identity credentials");
                } catch (CertificateEncodingException e) {
                    Log.e("restoreClientIdentityCredential: certificate encoding exception cause=" + e.getCause(), e);
                } catch (InvalidKeyException e) {
                    Log.e("restoreClientIdentityCredential: invalid key exception", e);
                } catch (CertificateStoreException e) {
                    Log.e("restoreClientIdentityCredential: certificate store exception", e);
                } catch (Exception e) {
                    Log.e("restoreClientIdentityCredential: general exception", e);
                }
            }
            else {
                Log.w("could not restore client identity credentials as client/certificate manager are null");
            }
        }
    }

    public static CertificateHolder getCertificateHolderPersisted() {
        return certificateHolderPersisted;
    }

    /**
     * Set a Client Identity Credential
     * @param pkcs12 Client Identity Credential
     * @param password Password associated with the Client Identity Credential
     */
    void setIdentityCredential(String pkcs12, String password) {
        Log.d("setting client identity certificate chain");
        // Returns before the credential is decoded or installed; installation happens later in
        // onPostExecute. The argument order, PKCS#12 text then password, is the order
        // doInBackground expects.
        new GetCertificateAsyncTask(contextReference, clientReference).execute(pkcs12, password);
    }

    /**
     * Clear the Identity Credentials
     */
    void clearIdentityCredential() {
        // Cleared before the client checks, so later handlers will not restore the credential even
        // when the client is already gone or has nothing provisioned.
        DeskPhoneIdentityCredentialHandler.certificateHolderPersisted = null;
        if (clientReference.get() == null) {
            Log.w("Client is null");
            return;
        } else {
            // When no identity certificate is provisioned, the delete is skipped.
            if (clientReference.get().getCertificateManager().getClientIdentityCertificate() == null) {
                Log.i("Client identity certificate is not provisioned");
                return;
            }
        }
        Log.d("deleting client identity certificate chain");
        try {
            clientReference.get().getCertificateManager().deleteClientIdentityCertificateChain();
        } catch (CertificateStoreException e) {
            Log.e("clearIdentityCredential : Client identity certificate chain is empty", e);
        } catch (IllegalStateException ex) {
            Log.e("clearIdentityCredential : IllegalStateException exception", ex);
        } catch (Exception ex) {
            Log.e("clearIdentityCredential: general exception", ex);
        }
    }

    // Inner class for getting the certificate
    private static class GetCertificateAsyncTask extends AsyncTask<String, Void, CertificateHolder> {

        /**
         * Shared with the creating handler, so the task sees the same client, which may be
         * collected before onPostExecute runs.
         */
        final WeakReference<Context> contextReference;
        final WeakReference<Client> clientReference;

        GetCertificateAsyncTask(WeakReference<Context> contextReference,
                                WeakReference<Client> clientReference) {
            this.contextReference = contextReference;
            this.clientReference = clientReference;
        }

        @Override
        protected CertificateHolder doInBackground(String... params) {
            CertificateHolder certificateHolder = null;

            // Expects the arguments in the order (base64 PKCS#12, password). A different count or
            // no password makes the task return null, and onPostExecute then only logs it.
            if (params.length != 2 || params[1] == null) {
                Log.e("GetCertificateAsyncTask: exactly 2 parameters needed (pkcs12base64 and password)");
                return null;
            }
            String pkcs12base64 = params[0];
            String password = params[1];

            PrivateKey privateKey = null;
            X509Certificate[] X509CertificateChain = null;

            try {
                // The base64 text is decoded by Base64InputStream as KeyStore.load reads from it.
                InputStream in = new ByteArrayInputStream(pkcs12base64.getBytes());
                // create an Base64Decoder Stream to do decoding as we read
                InputStream base64StreamDecoder = new Base64InputStream(in, Base64.DEFAULT);
                // Initialize the keyStore for the type PKCS12
                KeyStore clientStore = KeyStore.getInstance("pkcs12");
                // load the certificate with the specified password
                clientStore.load(base64StreamDecoder, password.toCharArray());
                // Retrieve alias in the keyStore and use it later in the code
                Enumeration<String> e = clientStore.aliases();
                // Fallback alias, used only when the store lists no aliases. Otherwise only the
                // first alias is used, and any further entries are ignored.
                String aliasInKeyStore = "vantage";
                if (e.hasMoreElements()) {
                    aliasInKeyStore = e.nextElement();
                }
                // Get the certificate chain; there is none when the alias holds no key entry
                Certificate[] clientCertificateChain = clientStore.getCertificateChain(aliasInKeyStore);
                // Convert the chain to X509 certificates
                X509CertificateChain = clientCertificateChain == null ? null : Arrays.copyOf(clientCertificateChain,
                        clientCertificateChain.length, X509Certificate[].class);
                // Get the private key
                privateKey = (PrivateKey) clientStore.getKey(aliasInKeyStore, password.toCharArray());

            } catch (KeyStoreException ex) {
                // Each checked exception is logged and leaves the key or chain null, so the method
                // returns null and nothing is persisted.
                Log.e("DeskPhoneIdentityCredentialHandler: KeyStore Exception", ex);
            } catch (CertificateException ex) {
                Log.e("DeskPhoneIdentityCredentialHandler: Certificate Exception", ex);
            } catch (NoSuchAlgorithmException ex) {
                Log.e("DeskPhoneIdentityCredentialHandler: No Such Algorithm Exception", ex);
            } catch (IOException ex) {
                Log.e("DeskPhoneIdentityCredentialHandler: IO Exception", ex);
            } catch (UnrecoverableKeyException ex) {
                Log.e("DeskPhoneIdentityCredentialHandler: Unrecoverable Key Exception", ex);
            }
            // only keep the credential when both the key and the chain were extracted
            if(privateKey != null && X509CertificateChain != null) {
                // The static holder is set here on the background thread, before onPostExecute
                // runs, so it is kept even if the later install into the client fails.
                certificateHolder =
                        new CertificateHolder(privateKey, X509CertificateChain);
                // Set the persisted certificate holder (to be restored later) to the extracted certificate holder
                DeskPhoneIdentityCredentialHandler.certificateHolderPersisted = certificateHolder;
            }

            return certificateHolder;
        }

        @Override
        protected void onPostExecute(CertificateHolder certificateHolder) {
            Log.d("GetCertificateAsyncTask: onPostExecute - installing to client sdk store");
            // The client may have been collected while the background work ran; in that case
            // nothing is installed, but the static holder set in doInBackground remains.
            if(clientReference.get() == null) {
                Log.e("client is null");
                return;
            }
            // now install the certificate to the client sdk store
            CertificateManager certificateManager = clientReference.get().getCertificateManager();
            // A null holder means extraction failed, whether from bad arguments, a decoding or key
            // exception, or a missing key or chain.
            if(certificateHolder == null) {
                Log.e("Identity Certificate could no be extracted");
                return;
            }
            try {
                certificateManager.setClientIdentityCertificateChain(certificateHolder.certificateChain, certificateHolder.key);
            } catch (CertificateEncodingException e) {
                Log.e("GetCertificateAsyncTask: certificate encoding exception cause=" + e.getCause(), e);
            }  catch (InvalidKeyException e) {
                Log.e("GetCertificateAsyncTask: invalid key exception", e);
            } catch (CertificateStoreException e) {
                Log.e("GetCertificateAsyncTask: certificate store exception", e);
            }  catch (Exception e) {
                Log.e("GetCertificateAsyncTask: general exception", e);
            }
        }
    }

    /**
     * Pairs the private key with its chain. The array reference is stored as given, and both
     * fields are final.
     */
    private static class CertificateHolder {
        private final PrivateKey key;
        private final X509Certificate[] certificateChain;

        public CertificateHolder(PrivateKey key, X509Certificate[]  certificateChain) {
            this.key = key;
            this.certificateChain = certificateChain;
        }
    }
}
