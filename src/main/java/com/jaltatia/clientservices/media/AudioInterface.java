/*
 * Declares the calls an application makes on the media engine's audio, each read or set as a whole
 * rather than through handles. Most setters report success as a boolean instead of throwing, and
 * most have a matching getter or is-method.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;

import java.util.List;

/**
 * The media engine's audio: device routing, audio mode, Bluetooth yielding, mute, DSCP, file
 * players and voice processing (echo cancellation, noise suppression, gain control).
 */
public interface AudioInterface {

    void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener);

    List<AudioDevice> getDevices();

    AudioDevice getActiveDevice();

    /**
     * Kept apart from getActiveDevice, which reports the device audio uses now.
     */
    AudioDevice getUserRequestedDevice();

    boolean setUserRequestedDevice(AudioDevice device);

    /**
     * Listeners get device list changes, active device changes and device errors through the
     * AudioDeviceListener callbacks.
     */
    void addAudioDeviceListener(AudioDeviceListener listener);

    void removeAudioDeviceListener(AudioDeviceListener listener);

    /**
     * AudioMode constants carry the AudioManager MODE_* values, read through intValue.
     */
    void setMode(AudioMode mode);

    AudioMode getMode();

    boolean yieldBluetooth();

    boolean setYieldBluetoothOnPhoneCall(boolean yieldOnPhoneCall);

    boolean isYieldBluetoothOnPhoneCall();

    boolean mute(boolean mute);

    boolean isMuted();

    boolean muteSpeaker(boolean mute);

    boolean isSpeakerMuted();

    /**
     * The value is a plain int, and nothing in this interface bounds it.
     */
    boolean setDscp(int dscpValue);

    /**
     * AudioFilePlayerImpl also keeps the native engine handle and a tone file path beside the
     * context and listener given here.
     */
    AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener listener);

    boolean setEchoCancellationMode(EchoCancellationMode ecMode);

    EchoCancellationMode getEchoCancellationMode();

    boolean setEchoCancellationMobileMode(EchoCancellationMobileMode aecmMode);

    EchoCancellationMobileMode getEchoCancellationMobileMode();

    boolean setNoiseSuppressionMode(NoiseSuppressionMode suppressionMode);

    NoiseSuppressionMode getNoiseSuppressionMode();

    boolean setAutomaticGainControlMode(AutomaticGainControlMode agcMode);

    AutomaticGainControlMode getAutomaticGainControlMode();

    boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration agcConfig);

    AutomaticGainControlConfiguration getAutomaticGainControlConfiguration();
}
