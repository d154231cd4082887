package com.jaltatia.clientservices.provider.certificate.internal;

/**
 * Which trust anchors validate a server chain when the private trust store is in use.
 */
public enum TrustStoreMode {
    /** Only the anchors of the app's private trust store. */
    PRIVATE_ONLY,
    /** The private anchors first, then the system's. */
    PRIVATE_AND_SYSTEM
}
