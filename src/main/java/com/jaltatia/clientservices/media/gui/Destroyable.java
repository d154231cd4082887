package com.jaltatia.clientservices.media.gui;

/**
 * An object that holds resources until it is destroyed.
 */
public interface Destroyable {

    /**
     * Frees what the object holds. Callers call it once they no longer use the object.
     */
    void destroy();
}
