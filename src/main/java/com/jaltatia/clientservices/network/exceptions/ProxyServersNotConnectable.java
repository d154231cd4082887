package com.jaltatia.clientservices.network.exceptions;

/**
 * An HTTP request could reach none of the proxy servers it was given.
 */
public class ProxyServersNotConnectable extends Exception {

    /**
     * Means none of the proxies could be reached, not just that one of them failed.
     */
    public ProxyServersNotConnectable(String message) {
        super(message);
    }
}
