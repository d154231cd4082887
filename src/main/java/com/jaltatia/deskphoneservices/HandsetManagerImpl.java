package com.jaltatia.deskphoneservices;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps which handsets and headsets are off hook, from the platform's hook events.
 */
class HandsetManagerImpl implements HandsetManager {

    /**
     * EnumSet is not thread-safe, so every access is synchronized on this object.
     */
    private final Set<HandsetType> offHook = EnumSet.noneOf(HandsetType.class);

    /**
     * Repeated off-hook events for one type leave one entry. An on-hook event for a type not off
     * hook changes nothing.
     */
    synchronized void handsetOffHook(HandsetType type) {
        offHook.add(type);
    }

    synchronized void handsetOnHook(HandsetType type) {
        offHook.remove(type);
    }

    @Override
    public synchronized boolean isOffHook(HandsetType type) {
        return offHook.contains(type);
    }
}
