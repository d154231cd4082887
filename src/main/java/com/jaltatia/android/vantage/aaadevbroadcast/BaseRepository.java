/*
 * Abstract contract for a contact source that listeners attach to and detach from.
 */
package com.jaltatia.android.vantage.aaadevbroadcast;

public abstract class BaseRepository {

    /**
     * T is inferred at each call site from the caller's target type.
     */
    abstract <T> T getContacts();

    abstract <T> void attachListener(T object);

    abstract <T> void detachListener(T object);
}
