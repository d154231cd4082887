package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * The security policy of {@link AndroidCertificateProvider}: whether the app's private trust store
 * is used and with which anchors. This default policy uses the private trust store together with
 * the system's anchors; a policy with other rules overrides the two methods.
 */
public class AndroidCertificateProviderSecurityPolicy {

    public AndroidCertificateProviderSecurityPolicy() {
    }

    public boolean isPrivateTrustStoreEnabled() {
        return true;
    }

    public TrustStoreMode getTrustStoreMode() {
        return TrustStoreMode.PRIVATE_AND_SYSTEM;
    }
}
