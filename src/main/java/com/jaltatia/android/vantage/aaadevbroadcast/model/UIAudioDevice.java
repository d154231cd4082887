package com.jaltatia.android.vantage.aaadevbroadcast.model;

/**
 * An audio device as the views show it.
 */
public class UIAudioDevice {
}
