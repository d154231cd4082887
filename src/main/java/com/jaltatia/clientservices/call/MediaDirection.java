package com.jaltatia.clientservices.call;

/**
 * Direction of a media channel.
 */
public enum MediaDirection {
    SEND_RECEIVE,
    /**
     * There is no send-only direction here, unlike VideoMode.SEND_ONLY.
     */
    RECEIVE_ONLY
}
