package com.jaltatia.clientservices.call;

/**
 * Video direction a call allows.
 */
public enum AllowedVideoDirection {
}
