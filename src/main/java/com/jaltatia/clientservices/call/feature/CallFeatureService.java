package com.jaltatia.clientservices.call.feature;

/**
 * The user's call feature service.
 */
public interface CallFeatureService {
}
