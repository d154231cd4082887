package com.jaltatia.clientservices.call;

import java.util.Collection;

/**
 * The user's call service.
 */
public interface CallService {

    /**
     * This is for service-wide events. A single call's events go to a CallListener added through
     * Call.addListener.
     */
    void addListener(CallServiceListener listener);

    void removeListener(CallServiceListener listener);

    /**
     * @return the user's calls; never null.
     */
    Collection<Call> getCalls();

    /**
     * @return the local established call, or null.
     */
    Call getActiveCall();

    boolean hasInitiatingCall();
}
