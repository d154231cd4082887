package com.jaltatia.clientservices.unifiedportal;

/**
 * The user's unified portal service.
 */
public interface UnifiedPortalService {
}
