package com.jaltatia.clientservices.user;

/**
 * The status of one of the user's services.
 */
public enum ServiceStatus {
}
