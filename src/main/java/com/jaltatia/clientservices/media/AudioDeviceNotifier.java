package com.jaltatia.clientservices.media;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The AudioDeviceNotifier class is responsible for holding a collection of
 * {@link AudioDeviceListener} listeners and notifying each listener in the collection
 * when the audio device changes, the audio device list changes, or when an audio
 * device error occurs
 *
 */
class AudioDeviceNotifier
{
    /**
     * Instance logger for this class.
     */
    private static final Logger mLog = Logger.getInstance(AudioDeviceNotifier.class);

    /**
     * Thread safe collection of AudioDeviceListener references.
     */
    private final Set<AudioDeviceListener> mAudioDeviceListeners = new CopyOnWriteArraySet<>();

    /**
     * Add the specified listener to the collection of registered AudioDeviceListener references.
     * @param listener the listener to add.
     */
    void addAudioDeviceListener(AudioDeviceListener  listener)
    {
        mLog.logD("addAudioDeviceListener", "");
        mAudioDeviceListeners.add(listener);
    }

    /**
     * Remove the specified listener from the collection of registered AudioDeviceListener references.
     * @param listener the listener to remove.
     */
    void removeAudioDeviceListener(AudioDeviceListener  listener)
    {
        mLog.logD("removeAudioDeviceListener", "");
        mAudioDeviceListeners.remove(listener);
    }

    /**
     * Notify all of the registered AudioDeviceListener listeners that the audio
     * device list has changed.
     *
     * @param audioDeviceList the audio device list.
     */
    void onAudioDeviceListChanged(List<AudioDevice> audioDeviceList, boolean activeDeviceChanged)
    {
        if (activeDeviceChanged)
        {
            mLog.logW("onAudioDeviceListChanged", "activeDeviceChanged");
        }
        else
        {
            mLog.logI("onAudioDeviceListChanged", "");
        }

        // Listeners are called on the caller's thread; an exception from one listener stops the
        // rest from being notified.
        for ( AudioDeviceListener listener : mAudioDeviceListeners )
        {
            listener.onAudioDeviceListChanged(audioDeviceList, activeDeviceChanged);
        }
    }

    /**
     * Notify all of the registered AudioDeviceListener listeners that
     * an audio device is changed irrespective of audio device list.
     */
    void onAudioDeviceChanged(AudioDevice activeAudioDevice)
    {
        mLog.logD("onAudioDeviceChanged", "{0}", activeAudioDevice);

        for ( AudioDeviceListener listener : mAudioDeviceListeners )
        {
            listener.onAudioDeviceChanged(activeAudioDevice);
        }
    }

    /**
     * Notify all of the registered AudioDeviceListener listeners that an audio
     * device error has occurred.
     *
     * @param errorType the error type.
     */
    void onAudioDeviceError(AudioDeviceError errorType)
    {
        mLog.logE("onAudioDeviceError", ": {0}", errorType);

        for ( AudioDeviceListener listener : mAudioDeviceListeners )
        {
            listener.onAudioDeviceError(errorType);
        }
    }
}
