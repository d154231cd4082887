package com.jaltatia.clientservices.common;

/**
 * How strictly a check, such as certificate revocation, is applied.
 */
public enum SecurityPolicy
{
    /**
     * The only constant, so every policy value is best effort.
     */
    BEST_EFFORT
}
