package com.jaltatia.clientservices.collaboration;

/**
 * The user's collaboration service.
 */
public interface CollaborationService {
}
