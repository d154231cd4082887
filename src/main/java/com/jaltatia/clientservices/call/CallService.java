package com.jaltatia.clientservices.call;

/**
 * The user's call service.
 */
public interface CallService {
}
