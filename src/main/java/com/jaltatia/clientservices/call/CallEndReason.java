package com.jaltatia.clientservices.call;

/**
 * Why a call ended.
 */
public enum CallEndReason {
}
