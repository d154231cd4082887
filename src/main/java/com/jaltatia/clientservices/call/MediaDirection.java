package com.jaltatia.clientservices.call;

/**
 * Direction of a media channel.
 */
public enum MediaDirection {
    RECEIVE_ONLY
}
