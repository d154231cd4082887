/*
 * Holds mutable security settings: trust store use and mode, the revocation checking policy,
 * whether to continue after a TLS server identity failure, a certificate renewal value and a
 * minimum TLS protocol version. The constructor assigns two defaults and then calls a native
 * initializer; every other member is a plain getter or setter that stores or returns a field
 * unchanged.
 */
package com.jaltatia.clientservices.common;

/**
 * Stores the security policy configuration.
 */
public class SecurityPolicyConfiguration
{
    private boolean mPrivateTrustStoreEnabled;
    private SecurityPolicy mRevocationCheckPolicy;
    private boolean mContinueOnTLSServerIdentityFailure;
    private int mCertRenew;
    private TLSProtocolVersion mMinimumPermittedTLSProtcolVersion;
    private TrustStoreMode mTrustStoreMode;

    /**
     * BEST_EFFORT and 90 are set before the native call; the remaining fields get no value here,
     * so they keep the Java defaults false and null unless that call sets them.
     */
    public SecurityPolicyConfiguration()
    {
        mRevocationCheckPolicy = SecurityPolicy.BEST_EFFORT;
        mCertRenew = 90;
    	initializeWithNativeConfiguration();
    }

    public boolean isPrivateTrustStoreEnabled()
    {
        return mPrivateTrustStoreEnabled;
    }

    public void setPrivateTrustStoreEnabled(boolean privateTrustStoreEnabled)
    {
        mPrivateTrustStoreEnabled = privateTrustStoreEnabled;
    }

    public SecurityPolicy getRevocationCheckPolicy()
    {
        return mRevocationCheckPolicy;
    }

    public void setRevocationCheckPolicy(
    		SecurityPolicy revocationCheckPolicy)
    {
        mRevocationCheckPolicy = revocationCheckPolicy;
    }
    
    public boolean isContinueOnTlsServerIdentityFailure()
    {
        return mContinueOnTLSServerIdentityFailure;
    }

    public void setContinueOnTlsServerIdentityFailure(
        boolean continueOnTLSServerIdentityFailure)
    {
    	mContinueOnTLSServerIdentityFailure = continueOnTLSServerIdentityFailure;
    }

    /**
     * Stored as given with no range check, so zero or negative values are kept.
     */
    public void setCertificateRenewalValue(int certRenewalValue) {
    	mCertRenew = certRenewalValue;
    }
    
    public int getCertificateRenewalValue() {
    	return mCertRenew;
    }
    
    public void setMinimumPermittedTLSProtocolVersion(
            TLSProtocolVersion minimumTLSProtcolVersion)
    {
    	mMinimumPermittedTLSProtcolVersion = minimumTLSProtcolVersion;
    }
    
    public TLSProtocolVersion getMinimumPermittedTLSProtocolVersion()
    {
    	return mMinimumPermittedTLSProtcolVersion;
    }

    public TrustStoreMode getTrustStoreMode()
    {
        return mTrustStoreMode;
    }

    public void setTrustStoreMode(TrustStoreMode trustStoreMode)
    {
        mTrustStoreMode = trustStoreMode;
    }

    private native void initializeWithNativeConfiguration();
}
