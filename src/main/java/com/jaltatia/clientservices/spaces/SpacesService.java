package com.jaltatia.clientservices.spaces;

/**
 * The user's spaces service.
 */
public interface SpacesService {
}
