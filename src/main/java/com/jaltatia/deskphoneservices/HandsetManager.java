package com.jaltatia.deskphoneservices;

/**
 * The hook state of the desk phone's handsets and headsets.
 */
public interface HandsetManager {

    boolean isOffHook(HandsetType type);
}
