package com.jaltatia.deskphoneservices;

import android.content.Context;

import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioDeviceListener;
import com.jaltatia.clientservices.media.AudioFilePlayer;
import com.jaltatia.clientservices.media.AudioFilePlayerListener;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.media.AudioMode;
import com.jaltatia.clientservices.media.AudioRecordPlayStatusListener;
import com.jaltatia.clientservices.media.AutomaticGainControlConfiguration;
import com.jaltatia.clientservices.media.AutomaticGainControlMode;
import com.jaltatia.clientservices.media.EchoCancellationMobileMode;
import com.jaltatia.clientservices.media.EchoCancellationMode;
import com.jaltatia.clientservices.media.NoiseSuppressionMode;

import java.util.List;

/**
 * The desk-phone services' {@link AudioInterface}: it delegates to the client's, and tells its
 * selection listener when the user's choice of device has been applied.
 */
class AudioInterfaceWrapper implements AudioInterface {

    private volatile AudioInterface audioInterface;
    private volatile AudioDeviceSelectionChangeListener selectionListener;

    void setAudioInterface(AudioInterface audioInterface) {
        this.audioInterface = audioInterface;
    }

    void setAudioDeviceSelectionListener(AudioDeviceSelectionChangeListener listener) {
        selectionListener = listener;
    }

    @Override
    public void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener) {
        audioInterface.registerRecordPlayStatusListener(listener);
    }

    @Override
    public List<AudioDevice> getDevices() {
        return audioInterface.getDevices();
    }

    @Override
    public AudioDevice getActiveDevice() {
        return audioInterface.getActiveDevice();
    }

    @Override
    public AudioDevice getUserRequestedDevice() {
        return audioInterface.getUserRequestedDevice();
    }

    @Override
    public boolean setUserRequestedDevice(AudioDevice device) {
        boolean selected = audioInterface.setUserRequestedDevice(device);
        AudioDeviceSelectionChangeListener listener = selectionListener;
        if (selected && listener != null) {
            listener.onUserDeviceChanged(device);
        }
        return selected;
    }

    @Override
    public void addAudioDeviceListener(AudioDeviceListener listener) {
        audioInterface.addAudioDeviceListener(listener);
    }

    @Override
    public void removeAudioDeviceListener(AudioDeviceListener listener) {
        audioInterface.removeAudioDeviceListener(listener);
    }

    @Override
    public void setMode(AudioMode mode) {
        audioInterface.setMode(mode);
    }

    @Override
    public AudioMode getMode() {
        return audioInterface.getMode();
    }

    @Override
    public boolean yieldBluetooth() {
        return audioInterface.yieldBluetooth();
    }

    @Override
    public boolean setYieldBluetoothOnPhoneCall(boolean yieldOnPhoneCall) {
        return audioInterface.setYieldBluetoothOnPhoneCall(yieldOnPhoneCall);
    }

    @Override
    public boolean isYieldBluetoothOnPhoneCall() {
        return audioInterface.isYieldBluetoothOnPhoneCall();
    }

    @Override
    public boolean mute(boolean mute) {
        return audioInterface.mute(mute);
    }

    @Override
    public boolean isMuted() {
        return audioInterface.isMuted();
    }

    @Override
    public boolean muteSpeaker(boolean mute) {
        return audioInterface.muteSpeaker(mute);
    }

    @Override
    public boolean isSpeakerMuted() {
        return audioInterface.isSpeakerMuted();
    }

    @Override
    public boolean setDscp(int dscpValue) {
        return audioInterface.setDscp(dscpValue);
    }

    @Override
    public AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener listener) {
        return audioInterface.createAudioFilePlayer(context, listener);
    }

    @Override
    public boolean setEchoCancellationMode(EchoCancellationMode ecMode) {
        return audioInterface.setEchoCancellationMode(ecMode);
    }

    @Override
    public EchoCancellationMode getEchoCancellationMode() {
        return audioInterface.getEchoCancellationMode();
    }

    @Override
    public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode aecmMode) {
        return audioInterface.setEchoCancellationMobileMode(aecmMode);
    }

    @Override
    public EchoCancellationMobileMode getEchoCancellationMobileMode() {
        return audioInterface.getEchoCancellationMobileMode();
    }

    @Override
    public boolean setNoiseSuppressionMode(NoiseSuppressionMode suppressionMode) {
        return audioInterface.setNoiseSuppressionMode(suppressionMode);
    }

    @Override
    public NoiseSuppressionMode getNoiseSuppressionMode() {
        return audioInterface.getNoiseSuppressionMode();
    }

    @Override
    public boolean setAutomaticGainControlMode(AutomaticGainControlMode agcMode) {
        return audioInterface.setAutomaticGainControlMode(agcMode);
    }

    @Override
    public AutomaticGainControlMode getAutomaticGainControlMode() {
        return audioInterface.getAutomaticGainControlMode();
    }

    @Override
    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration agcConfig) {
        return audioInterface.setAutomaticGainControlConfiguration(agcConfig);
    }

    @Override
    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration() {
        return audioInterface.getAutomaticGainControlConfiguration();
    }
}
