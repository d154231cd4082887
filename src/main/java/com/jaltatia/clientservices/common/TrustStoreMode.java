package com.jaltatia.clientservices.common;

/**
 * Which certificates the trust store trusts.
 */
public enum TrustStoreMode
{
    /**
     * The only constant, so every mode value is this one.
     */
    PRIVATE_ONLY
}
