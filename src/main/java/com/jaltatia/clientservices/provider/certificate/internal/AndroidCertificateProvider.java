package com.jaltatia.clientservices.provider.certificate.internal;

import android.content.Context;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Android certificate provider. Manages the application's private trust store,
 * validates server certificate chains and stores the client identity certificate chain.
 *
 */
public class AndroidCertificateProvider {
	private static final String TAG = AndroidCertificateProvider.class.getSimpleName();

	/** security policy that controls use of the private trust store */
	private final AndroidCertificateProviderSecurityPolicy mSecurityPolicy;
	private final PKCS12BackedClientIdentityCertificateStore mIdentitySecureStore; 

	/**
	 * If the java default keystore separate password is needed specify it here
	 */
	private static final char[] JALTATIA_KEY_STORE_PASSWORD= "password".toCharArray();
	
	/**
	 * The X.509 certificate factory; stays {@code null} if it could not be created.
	 */
	private static CertificateFactory mCertificateFactory = null;
	static {
		try 
		{
			mCertificateFactory = CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException e)
		{
			Log.w("Unable to get an instance of a certificate factory. ", e);
		}
	}

	/**
	 * Name of the file in private application storage in which the
	 * private trust store is saved.
	 */
	private static final String JALTATIA_PRIVATE_KEY_STORE = "JaltatiaTrust";

	/*
	 * Guards access to the trust managers built from the private {@link KeyStore}
	 */
	private final Lock _mKeyStoreLock = new ReentrantLock();

	/*
	 * all access to this {@link KeyStore} must be protected by the {@link
	 * TrustManager} lock
	 */
	private TrustManager[] mTrustManagers;
	
	private boolean isCertificateStoreInUse = false;
	
    private Context mContext= App.getContext();

	/**
	 * Initializes a new instance of
	 * {@link AndroidCertificateProvider}.
	 * 
	 * @param securityPolicy
	 *            Implementation of {@link AndroidCertificateProviderSecurityPolicy} security policy
	 */
	public AndroidCertificateProvider(AndroidCertificateProviderSecurityPolicy securityPolicy)
	{
		mSecurityPolicy = securityPolicy;
		mIdentitySecureStore = new PKCS12BackedClientIdentityCertificateStore(mContext, new AESEncrypter(mContext));
		
		//Load the identity store if one exists.
		mIdentitySecureStore.mayLoad();
	}

	/**
	 * Default constructor; uses default implementation of {@link AndroidCertificateProviderSecurityPolicy}
	 */
	private AndroidCertificateProvider()
	{
		this(new AndroidCertificateProviderSecurityPolicy());
	}


	/**
	 * Creates trust certificate store based on security policy. If private trust store is enabled,
	 * it populates the store from the application's private file store. Otherwise no private
	 * trust anchors are used.
	 * @throws CertificateStoreException
	 */
	public void createStore() throws CertificateStoreException
	{
		final String LOG_PREFIX = TAG + ".createStore(): ";
		KeyStore keyStore = createJavaKeyStore();

		try
		{
			// Load an existing key store.
			if (mSecurityPolicy.isPrivateTrustStoreEnabled()) {
				// The file is opened with the fixed private password; a missing file is handled by
				// the FileNotFoundException branch below, and any other read or format failure
				// becomes a CertificateStoreException.
				keyStore.load(mContext.openFileInput(JALTATIA_PRIVATE_KEY_STORE), JALTATIA_KEY_STORE_PASSWORD);
				isCertificateStoreInUse = true;
			} else {
				Log.i(LOG_PREFIX + "Private trust store has not been enabled.");
				isCertificateStoreInUse = false;
				// A null store makes setKeyStore build trust managers from the platform default
				// store and clear isCertificateStoreInUse.
				keyStore = null;
			}

		} catch (FileNotFoundException e) {
			Log.w(LOG_PREFIX + "Could not find the KeyStore file to load.");
			// Falls through to setKeyStore with null, so isCertificateStoreInUse ends up false
			// even though it was set just before the load failed.
			keyStore = null;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CertificateStoreException(e);
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateStoreException(e);
		} catch (java.io.IOException e) {
			throw new CertificateStoreException(e);
		}

		// setKeyStore recomputes isCertificateStoreInUse from the store, so the flag logged next
		// reflects whether a store was actually loaded.
		setKeyStore(keyStore);
		Log.i(LOG_PREFIX + "Using application's certificate store = " + isCertificateStoreInUse);
	}

	/**
	 * @return Java KeyStore object
	 * @throws CertificateStoreException
	 */
	private KeyStore createJavaKeyStore() throws CertificateStoreException{
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null input initialises an empty store; entries cannot be added to a
			// KeyStore that was never loaded.
			keyStore.load(null, null);
		}
		catch (KeyStoreException e) {
			throw new CertificateStoreException(e);
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateStoreException(e);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CertificateStoreException(e);
		} catch (java.io.IOException e) {
			throw new CertificateStoreException(e);
		}
		return keyStore;
	}
	
    /**
     * Sets the {@link TrustManager}s of this class with the ones from the new
     * KeyStore.
     * 
     * @param keyStore
     *            The newly populated {@link KeyStore}.
     */
	private void setKeyStore(KeyStore keyStore) {
		final String LOG_PREFIX = TAG + ".setKeyStore(): ";

		this._mKeyStoreLock.lock();
		try {
			// Only the array swap is guarded; readers that take the same lock see either the old
			// or the new trust managers, never a partial state.
			this.mTrustManagers = getTrustManagers(keyStore);
		} finally {
			this._mKeyStoreLock.unlock();
		}
		
   		// The flag is set outside the lock, so a reader in getDelegates may briefly pair new trust
   		// managers with the old flag value.
   		isCertificateStoreInUse = (keyStore != null);
		Log.i(LOG_PREFIX  + "Application certificate store is " + ((isCertificateStoreInUse)?"in use." : "not in use" ));		
	}
	
	/**
	 * @param keyStore The newly populated {@link KeyStore}.
	 * @return {@link TrustManager}s 
	 */
	private static TrustManager[] getTrustManagers(KeyStore keyStore) {
		try {
			// Create TrustManager from a KeyStore.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null store here makes the factory use the platform default trust store, which is
			// how getSystemTrustManagers obtains system anchors.
			tmf.init(keyStore);
			return tmf.getTrustManagers();
		} catch (NoSuchAlgorithmException e) {
			// Can't recover from this one.
			throw new AssertionError(e);
		} catch (KeyStoreException e) {
			// Can't recover from this one.
			throw new AssertionError(e);
		}
	}
	
	/**
	 * @return system {@link TrustManager}s that uses the default trust store
	 */
	private static TrustManager[] getSystemTrustManagers(){
		return getTrustManagers(null);
	}
	
	/**
	 * Returns the delegate {@link TrustManager} based on the trust store mode
	 * and status of private trust store.
	 *
	 * @return {@link TrustManager[]}
	 */
	private TrustManager[] getDelegates(boolean isPrivateTrustStoreOverRidden) {
		final String LOG_PREFIX = TAG + ".getDelegates(): ";

		TrustManager[] delegates = null;

		this._mKeyStoreLock.lock();
		try {
			//When the private trust store is overridden only the system trust store is used.
			if (isPrivateTrustStoreOverRidden) {
				Log.d(LOG_PREFIX + "Private Trust store override: Using the trusted anchors from system trust store.");
				// The caller's system-only request takes precedence over the policy's trust store
				// mode.
				delegates = getSystemTrustManagers();
			} else if (this.mSecurityPolicy.getTrustStoreMode() == TrustStoreMode.PRIVATE_ONLY) {
				// PRIVATE_ONLY uses the private anchors only when the policy enables them and a
				// store was actually loaded; otherwise it degrades to system trust instead of
				// failing every chain.
				if (this.mSecurityPolicy.isPrivateTrustStoreEnabled() && this.isCertificateStoreInUse()) {
					Log.i(LOG_PREFIX + "Trust store mode has been set to \"privateOnly\"; using the trusted anchors from private trust store.");
					delegates = this.mTrustManagers;
				} else {
					Log.i(LOG_PREFIX + "Trust store mode has been set to \"privateOnly\", but the private trust store has not been created; using system trust store for certificate validation");
					delegates = getSystemTrustManagers();
				}
			} else {
				Log.i(LOG_PREFIX + "Trust store mode has been set to \"privateAndSystem\" using the trusted anchors from private and system trust store.");
				// Any mode other than PRIVATE_ONLY lands here and combines private with system
				// anchors.
				delegates = getCombinedTrustManagers();
			}		
		}
		finally {
			this._mKeyStoreLock.unlock();
		}
		return delegates;
	} 

	
	/**
	 * @return {@link TrustManager[]} containing both system and private trust managers.
	 */
	private TrustManager[] getCombinedTrustManagers()
	{
		TrustManager[] delegates = null;
		if(mTrustManagers!=null){
			//Concat the system trust store and private trust store
			TrustManager[] systemTrustManagers = getSystemTrustManagers();
			// Private managers come first, so checkServerTrusted tries them before the system ones
			// and stops at the first that accepts.
			delegates = concatTrustManagers(this.mTrustManagers, systemTrustManagers);	
		}else{
			//when private trust store does not exist system trust store is used.
			delegates = getSystemTrustManagers();
		}
		return delegates;
	}

	/**
	 * Combines two {@link TrustManager[]] to create a resultant {@link TrustManager[]} 
	 *
	 * @param trustManagersA
	 * @param trustManagersB
	 * @return {@link TrustManager[]}
	 */	private TrustManager[] concatTrustManagers(TrustManager[] trustManagersA, TrustManager[] trustManagersB){
		 // Example: one private manager and one system manager give an array of length 2 with the
		 // private one at index 0.
		 TrustManager[] delegates = new TrustManager[trustManagersA.length + trustManagersB.length];
		 System.arraycopy(trustManagersA, 0, delegates, 0, trustManagersA.length);
		 System.arraycopy(trustManagersB, 0, delegates, trustManagersA.length, trustManagersB.length);	
		 return delegates;
	}

	/**
	 * This indicates whether the certificate store is in use. This is used
	 * flag the use of a certificate or the default certificate store.
	 * 
	 * @return True if the CertificateStore is in use; false otherwise.
	 */
	public boolean isCertificateStoreInUse()
	{
		return this.isCertificateStoreInUse;
	}

	/**
	 * Store certificate in file. If input 'certificateStore' input parameter is not null then any existing certificate store will be over-written. 
	 * However if 'certificateStore' is null the any existing certificate store will be deleted. 
	 * 	
	 * @param keyStore
	 * 		KeyStore containing certificate to be persisted.
	 * @throws CertificateException
	 * 		Exception in case of failed to store certificate store.
	 */
	private void persistCertificateStore(KeyStore keyStore) throws CertificateException{
		final String LOG_PREFIX = TAG + ".persistCertificateStore(): ";
		if(keyStore == null){
			Log.i(LOG_PREFIX + "Deleting certificate store.");
			// Passing null deletes the file and then, through setKeyStore, falls back to system
			// trust and clears the in-use flag.
			this.mContext.deleteFile(JALTATIA_PRIVATE_KEY_STORE);
		}else{
			OutputStream fileOutputStream = null;
			try{
				fileOutputStream = this.mContext.openFileOutput(JALTATIA_PRIVATE_KEY_STORE, Context.MODE_PRIVATE);
				// The store is written with the same fixed password that createStore later uses to
				// read it back.
				keyStore.store(fileOutputStream, JALTATIA_KEY_STORE_PASSWORD);
			}catch(java.io.IOException e){
				Log.e((LOG_PREFIX + "Error occurred while closing certificate store."), e);
				throw new CertificateException(e);
			}catch (KeyStoreException e) {
				Log.e((LOG_PREFIX + "Error occurred while closing certificate store."), e);
				throw new CertificateException(e);
			} catch (NoSuchAlgorithmException e) {
				Log.e((LOG_PREFIX + "Error occurred while closing certificate store."), e);
				throw new CertificateException(e);
			} finally{
				try {
					// If openFileOutput threw, the stream is still null and the original exception
					// goes on.
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
				}
			}	
		}
		setKeyStore(keyStore);	
	}
	
	/**
	 * Populates the {@link CertificateStore} with an array of {@link String} which contains the passed in PEM-encoded certificate and saves certificate in file.
	 *
	 * @param certificates
	 *            Array of PEM-encoded certificates that will be put
	 *            into the {@link CertificateStore}.
	 * 
	 * @throws CertificateException
	 */
	public void setCertificates(String[] certificates)
			throws CertificateException
	{
		final String LOG_PREFIX = TAG + ".setCertificates(): ";
		
		KeyStore keyStore =  createJavaKeyStore();
		if (keyStore != null) {
				
			// A null array throws a NullPointerException; an empty array yields an empty store
			// that is still marked in use and persisted.
			for (int currentCertificate = 0; currentCertificate < certificates.length; currentCertificate++) {
				X509Certificate cert = CertificateUtils.convertToX509Certificate(certificates[currentCertificate]);
				if (null != cert){
					try {
						Log.d(LOG_PREFIX + "Adding certificate = " + cert.getSubjectDN().getName());
						// A random UUID alias is used for every certificate, so adding the same
						// certificate twice creates two entries instead of replacing one.
						keyStore.setCertificateEntry(generateCertificateAlias(), cert);
					} catch (KeyStoreException e) {
						Log.e((LOG_PREFIX +  "Failed to add a certificate to the store."), e);
						throw new CertificateStoreException(e);
					}
				} else {
					Log.e(LOG_PREFIX + "Invalid formatted certificate received, cannot add to certificate store");
					// One unparseable certificate aborts the whole call before anything is
					// installed or persisted, so the earlier store stays in effect.
					throw new CertificateException();
				}
			}
		}else {
			Log.e(LOG_PREFIX + "Unable to create a keystore to create an application's certificate store.");
			throw new CertificateException();
		}
		
		// The new trust managers take effect before the file is written; if persisting fails, they
		// remain in use for this session but the file on disk still holds the old store.
		setKeyStore(keyStore);	
		
		/* Turn on the flag so that later calls to get or validate certificates
		 * will use the application's CertificateStore. 
		 */
		isCertificateStoreInUse = true;

		// Persist Certificate store to private application storage.	
		persistCertificateStore(keyStore);	
		
		Log.d(LOG_PREFIX + "Certificate store is populated successfully, put it to use.");
	}
	
	/**
	 *  Returns the sets of accepted {@link X509Certificate}s in the trust anchors depending
	 *  on the status of {@link KeyStore}.
	 * @return {@link X509Certificate[]} X509 certificates
	 */
	private X509Certificate[] getAcceptedIssuers() {
		final String LOG_PREFIX = TAG + ".getAcceptedIssuers(): ";
		
		X509Certificate[] acceptedCerts = null;
		
		/*
		 * Return nothing since the application certificate store is not being
		 * used. This should prevent the client from falling to the default
		 * certificate store.
		 */
		if (!isCertificateStoreInUse()) {
			Log.w(LOG_PREFIX + "Application certificate store is not in-use");
			// Returns null rather than an empty array; callers must check for null before
			// iterating.
			return acceptedCerts;
		}

		this._mKeyStoreLock.lock();
		try {
			if (this.mTrustManagers == null) {
				Log.e(LOG_PREFIX + "Application certificate store does not contain any issuers.");
				return acceptedCerts;
			}

			List<X509Certificate> acceptedCertList = new ArrayList<X509Certificate>();

			// Only X509TrustManager instances contribute issuers; managers of other types are
			// skipped.
			for (TrustManager t : this.mTrustManagers) {
				if (t instanceof X509TrustManager) {
					X509TrustManager x509TrustManager = (X509TrustManager) t;
					X509Certificate[] accepted = x509TrustManager.getAcceptedIssuers();
					for (X509Certificate X509Certificate : accepted) {
						acceptedCertList.add(X509Certificate);
					}
				}
			}
			acceptedCerts = acceptedCertList.toArray(new X509Certificate[acceptedCertList.size()]);
		}finally{
			this._mKeyStoreLock.unlock();
		}

		return acceptedCerts;
	}
	
	/**
	 * Validates the given certificate chain: checks that it is rooted at a trusted anchor,
	 * checks the expiration of the certificates and validates the hostname.
	 *
	 * @param certificates
	 *            Array of PEM-encoded certificates forming the chain to validate.
	 * @param hostname
	 * 			hostname which is added to SAN DNS of X.509 certificate
	 * @param userIdAtDomain
	 * 			User identity which is added to SAN Other Name certificate User UPN of X.509 certificate
	 * @param port
	 * 			Server port				
	 * @param useSystemTrustOnly
	 * 			Use system trust only or not
	 * @param requestId
	 * 			Register request id
	 *            
	 * @throws CertificateException
	 */
	public void validateCertificates(String[] certificates, String hostname, String userIdAtDomain , int port, boolean useSystemTrustOnly, int requestId)
			throws CertificateException
	{
		final String LOG_PREFIX = TAG + ".validateCertificates(): ";
		
		// Decode the certificate string
		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		for (int i = 0; i < certificates.length; i++){
			X509Certificate certificate = CertificateUtils.convertToX509Certificate(certificates[i]);
			if (certificate != null)
			{
				certChain.add(certificate);
			} else {
				// A chain with any unparseable member is rejected outright rather than being
				// validated with that member dropped.
				throw new CertificateParsingException();
			}
		}
		X509Certificate[] chain = certChain.toArray(new X509Certificate[certChain.size()]);			
		// toArray never returns null, so this guard does not fire; an empty chain is passed on to
		// the trust managers.
		if (chain == null)
		{
			throw new IllegalArgumentException("Invalid certificate chain received.");
		}

		CertificateException checkTrustException = null;

		try {
			// Check if the certificate chain is rooted at a valid trust anchor

			checkServerTrusted(chain, getDelegates(useSystemTrustOnly));

		} catch (CertificateException e) {
			Log.e((LOG_PREFIX + " Certificate exception occurred due to " +  (e.getMessage() )));
			Log.e((LOG_PREFIX + " Root cause:" +  (getRootCause(e).toString() )));
			checkTrustException = e;
			Log.i(LOG_PREFIX + " Verifying if this exception is due to expired certificate chain.");
			// Expiry is checked first so that an expired or not-yet-valid certificate is reported
			// with its more specific exception instead of the generic trust failure.
			checkValidity(chain);
			throw checkTrustException;
		}

		/* Successfully gone through the chain validation, check if the certificate is revoked */

		// Check for expired certificate
		checkValidity(chain);

		// TODO: Check for certificate revocation
		// Not supported of now

		Log.seci(LOG_PREFIX + RequestIdLogger.create(requestId) + "The certificate is not revoked.");

		//validate hostname with certificate SAN DNS field and user identity with 
		//certificate SAN User UPN Other name field
		AndroidHostnameValidator hostnameVerifier = new AndroidHostnameValidator();
		// Only the leaf certificate at index 0 is matched against the hostname and user identity.
		hostnameVerifier.validateHostname(chain[0], hostname, userIdAtDomain, port, requestId);

		Log.seci(LOG_PREFIX + RequestIdLogger.create(requestId) + "Certificate hostname is valid.");
	}


	/**
	 * Checks whether the given <tt>X.509</tt> certificate chain is rooted at a trusted CA certificate.
	 * <p>
	 * This method validates the certificate chain using the {@link TrustManager}s.
	 * 
	 * @param {@link X509Certificate[]}
	 * 			certificate chain for validation
	 * @param Delegates
	 * 			Trust manager delegates used for validation.          
	 * @throws CertificateException
	 *             CertificateException
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[], String)
	 */
	private void checkServerTrusted(X509Certificate[] chain, TrustManager[] Delegates) throws CertificateException {

		// Stays the generic message only when no X509TrustManager is present; otherwise it holds
		// the last delegate's failure.
		CertificateException exceptionToThrow = new CertificateException("Untrusted certificate chain; unable to find trusted anchors");
		
		for (TrustManager tmDelegate : Delegates)
		{
			try {
				// The first X509 delegate that accepts the chain ends the loop; a rejection only
				// records its exception and the loop tries the next delegate.
				if (tmDelegate instanceof X509TrustManager) {
					X509TrustManager x509Delegate = (X509TrustManager) tmDelegate;
					// The auth type is always "RSA", whatever key type the server certificate
					// uses.
					x509Delegate.checkServerTrusted(chain, "RSA");
					return;
				}
			} catch (CertificateException e) {					
				exceptionToThrow = new CertificateException(e);
			}
		}
		throw exceptionToThrow;

	}

	/**
	 * Checks whether the provided array of {@link X509Certificate} certificate chain are
	 * valid, at the current point in time. The validation date will always be
	 * the current device's internal clock.
	 * 
	 * @param chain
	 *            The certificate chain.
	 * 
	 * @throws CertificateExpiredException
	 *             The certificate has expired.
	 * 
	 * @throws CertificateNotYetValidException
	 *             The certificate is not yet valid.
	 */
	private void checkValidity(X509Certificate[] chain)
			throws CertificateExpiredException,
			CertificateNotYetValidException
	{
		if (chain == null)
		{
			throw new IllegalArgumentException("Invalid certificate chain received.");
		}

		for (X509Certificate certificate : chain)
		{
			// Uses the device clock; the first certificate out of its validity range ends the
			// check with its exception.
			certificate.checkValidity();
		}

	}
	
	/**
	 * Deletes the contents of the {@link CertificateStore}
	 * 
	 * @throws AppCertificateStoreException
	 *             Exception occurred in deleting application's certificateStore
	 * 
	 * @throws AppCertificateStoreNotInUseException
	 * 					certificate delete is not allowed when the app certificate store is not in use
	 */
	public void deleteCertStore() throws AppCertificateStoreException, AppCertificateStoreNotInUseException  {

		final String LOG_PREFIX = TAG + ".deleteCertStore(): ";

		/* Return error since the application certificate store is not being
		 * used. 
		 */
		if (!isCertificateStoreInUse()) {
			Log.w(LOG_PREFIX + "Application's certificate store is not in use.");
			throw new AppCertificateStoreNotInUseException();
		}
		
		try {
			// The flag is cleared before the delete, and it stays false even if persisting then
			// fails.
			this.isCertificateStoreInUse = false;
			persistCertificateStore(null);
		} catch (CertificateException e) {
			Log.w(LOG_PREFIX + "Exception received while deleting certificate store");
			throw new AppCertificateStoreException(e);
		} 		

	}

	/**
	 * Gets the certificate representing the current user's identity. An empty array is
	 * returned if the identity certificate can't be found in the certificate store or can't
	 * be encoded with PEM.
	 *
	 * @return The X509 certificate chain or empty if none.
	 */
	public String[] getClientIdentityCertificateChain()
	{
		final String LOG_PREFIX = TAG + ".getClientIdentityCertificateChain(): ";
		
		try
		{
			String[] endpointChain = mIdentitySecureStore.getIdentityCertificateChainAsPEMStringArray();
			// Assumes the store returns a non-null array; a null would throw a
			// NullPointerException here.
			if(endpointChain.length!=0){
				// Concatenating the array logs only its identity string, not the certificates it
				// holds.
				Log.w((LOG_PREFIX + "Endpoint certificate = " + endpointChain));
				return endpointChain;
			}
		} catch (CertificateStoreException e)
		{
			Log.w((LOG_PREFIX + "Unable to retrieve endpoint certificate"), e);			
		} catch (CertificateEncodingException e)
		{
			Log.w((LOG_PREFIX + "Unable to encode endpoint certificate "), e);
		}
		return new String[0];
	}
	
	/**
	 * Puts the key and certificate chain to key store.
	 * 
	 * @param PEM certificate chain
	 * @param key passphrase to encrypt the key in the key store
	 * @throws CertificateException
	 *           Exception in case of failed to store certificate.
	 */	
	public void setClientIdentityCertificateChain(String[] certchain, String keyPassphrase) throws CertificateException, CertificateStoreException {		
		// A null passphrase throws a NullPointerException before anything reaches the store.
		mIdentitySecureStore.saveCertificateChainAndKey(certchain, keyPassphrase.toCharArray());
	}

	/**
	 * Gets the private key representing the current user's identity in PEM key format.
	 *
	 * @return The private key.
	 */
	public String getClientPrivateKey()
	{
		return  mIdentitySecureStore.getPEMEncodedPrivateKeyString();
	}
	
	/**
	 * Delete client certificate chain and key.
	 * 
	 * @throws CertificateStoreException
	 *           Exception in case of failed to delete certificate.
	 */	
	public void deleteClientIdentityCertificateChain() throws  CertificateStoreException{
		mIdentitySecureStore.deleteCertificateStore();		
	}

	
	/**
	 * Returns trusted anchors converted to {@link String} from the {@link CertificateStore}
	 * depends on presence and status of {@link KeyStore}. The array is empty if
	 * no certificates are found in the store, or if processing the certificates
	 * result in an error.
	 *
	 * @return {@link String[]} of trusted anchors
	 * @throws AppCertificateStoreException
	 * 			App certificate store exception occurred.
	 * @throws AppCertificateStoreNotInUseException
	 * 					App certificate is not in use.
	 */
	public String[] getCertificates() throws AppCertificateStoreException, AppCertificateStoreNotInUseException
	{
		final String LOG_PREFIX = TAG + ".getCertificates(): ";
		
		/*
		 * Return nothing since the application certificate store is not being
		 * used. This should prevent the client from falling to the default
		 * certificate store.
		 */
		if (!isCertificateStoreInUse()) {
			Log.w(LOG_PREFIX + "Application certificate store is not in use");
			throw new AppCertificateStoreNotInUseException();
		}
		
		// The in-use check above does not stop a null here: if no trust managers were built,
		// getAcceptedIssuers returns null and the loop below throws a NullPointerException.
		X509Certificate[] anchors = getAcceptedIssuers();

		List<String> pemAnchors = new ArrayList<String>();

		// Certificates that can't be encoded are skipped.
		for (X509Certificate cert : anchors)
		{
			try 
			{
				String pem = CertificateUtils.convertToPEMString(cert);
				pemAnchors.add(pem);
			}
			catch (CertificateEncodingException e) 
			{
				Log.w((LOG_PREFIX + "Encoding error occurred = " + e.getMessage()));
				Log.w((LOG_PREFIX + "Root cause:" +  (getRootCause(e).toString() )));
			}
		}

		//convert to String[] and return the result
		return pemAnchors.toArray(new String[pemAnchors.size()]);
	}
	
	/**
	 * Generates the certificate alias.
	 * @return certificate alias
	 */
	private static String generateCertificateAlias()
	{
		// Random aliases keep entries from colliding, so certificates that share a subject or are
		// supplied twice never overwrite each other.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * retrieves the {@link Throwable} root cause from the passed in
	 * {@link Throwable}.
	 *
	 * @param {@link Throwable} throwable value.
	 * @return {@link Throwable} root cause from the passed in {@link Throwable}
	 */
	private static Throwable getRootCause(Throwable throwable) {
		List<Throwable> list = getThrowableList(throwable);
		// Returns null only for a null input; otherwise it returns the deepest cause reached.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * Collects the chain of causes of the passed in {@link Throwable},
	 * starting with the {@link Throwable} itself.
	 *
	 * @param {@link Throwable} throwable value.
	 * @return list of {@link Throwable}s in the cause chain
	 */	private static List<Throwable> getThrowableList(Throwable throwable) {
		List<Throwable> list = new ArrayList<Throwable>();
		// The contains check stops a cyclic cause chain from looping forever.
		while (throwable != null && list.contains(throwable) == false) {
			list.add(throwable);
			throwable = throwable.getCause();
		}
		return list;
	}	
}
