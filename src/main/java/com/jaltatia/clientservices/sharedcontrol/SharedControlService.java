package com.jaltatia.clientservices.sharedcontrol;

/**
 * The user's shared control service.
 */
public interface SharedControlService {
}
