package com.jaltatia.clientservices.calllog;

/**
 * The user's call log service.
 */
public interface CallLogService {
}
