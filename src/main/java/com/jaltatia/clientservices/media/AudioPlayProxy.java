/*
 * Wraps a single Android AudioTrack that plays 16-bit mono PCM in streaming mode, with every
 * access to the track serialized by one ReentrantLock. Initialize first tears down any previous
 * track, then builds a new one and retries once if it does not reach STATE_INITIALIZED. Start
 * begins playback, Write and GetPlayPosition act only while the track is playing, Stop halts and
 * flushes, and Uninitialize stops and releases the track. Caught IllegalStateExceptions and bad
 * states are logged and reported through false, 0 or -1 return values.
 */
package com.jaltatia.clientservices.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

class AudioPlayProxy {
    
    private static final Logger mLog = Logger.getInstance(AudioPlayProxy.class);
    
    /**
     * The field is null before Initialize, after Uninitialize, and after a failed retry. Every
     * method either checks it or catches the failure while holding m_Lock.
     */
    private AudioTrack m_AudioTrack = null;
    private final ReentrantLock m_Lock = new ReentrantLock();

    public AudioPlayProxy()
    {
        mLog.logD("AudioPlayProxy","");
    }

    public boolean IsInitialized()
    {
        boolean initialized = false;
        m_Lock.lock();
        // The state is read under the lock, so it cannot interleave with Initialize or
        // Uninitialize replacing the track.
        if(null != m_AudioTrack && m_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
        {
            initialized = true;
        }
        m_Lock.unlock();
        return initialized;
    }

    /**
     * This method is called only with m_Lock held. It overwrites m_AudioTrack without releasing
     * any previous track, so callers must release or clear the old one first. On API 21 and later,
     * streamType is ignored and the track is tagged as voice-communication speech with a freshly
     * generated session id.
     */
    private void CreateAudioTrack(int streamType, int sampleRateInHz, int bufferSizeInBytes) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLog.logD("CreateAudioTrack","Creating new AudioTrack object (>21)");
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setSampleRate(sampleRateInHz)
                .build();

            m_AudioTrack = new AudioTrack(
                audioAttributes,
                audioFormat,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        } else {
            mLog.logD("CreateAudioTrack","Creating new AudioTrack object ");
            m_AudioTrack = new AudioTrack(streamType, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
        }
    }

    /**
     * Uninitialize runs before the lock is taken and takes the lock itself. On a first call it
     * simply finds no track and returns false, and that result is ignored here.
     */
    public boolean Initialize(
        int streamType,
        int sampleRateInHz,
        int bufferSizeInBytes
        )
    {
        //re-initializing, just clean up old playout instance
        Uninitialize();

        boolean initialized = false;
        try {
            m_Lock.lock();
            CreateAudioTrack(streamType, sampleRateInHz, bufferSizeInBytes);

            if(null != m_AudioTrack)
            {
                if (m_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                {
                    // The states are fine - do nothing
                    mLog.logD("Initialize", "GME sample rate: {0}, AudioTrack sample rate: {1}",
                        sampleRateInHz, m_AudioTrack.getSampleRate());
                }
                else
                {
                    mLog.logE("Initialize","not initialized Error={0}", m_AudioTrack.getState());
                    // The failed track is released and cleared before the retry, because
                    // CreateAudioTrack overwrites the field.
                    m_AudioTrack.release();
                    m_AudioTrack = null;

                    // Retry creating AudioTrack
                    mLog.logE("Initialize", "AudioTrack initialization failed. Retry creating AudioTrack...");
                    CreateAudioTrack(streamType, sampleRateInHz, bufferSizeInBytes);
                    if(m_AudioTrack == null)
                    {
                        // Returning from inside the try block still runs finally, so the lock is
                        // released on every early exit.
                        return false;
                    }
                    else
                    {
                        if (m_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                            // The states are fine - do nothing
                            mLog.logD("Initialize", "Retry - GME sample rate: {0}, RetryAudioTrack sample rate: {1}",
                                sampleRateInHz, m_AudioTrack.getSampleRate());
                            initialized = true;
                        }
                        else
                        {
                            mLog.logE("Initialize","Retry - not initialized Error={0}", m_AudioTrack.getState());
                            m_AudioTrack.release();
                            m_AudioTrack = null;
                            return false;
                        }
                    }
                }

                // If we didn't return, then we're fine!
                initialized = true;
            }
        } catch (IllegalStateException e) {
            // When this exception is caught, initialized stays false, and that is the value
            // returned.
            mLog.logE("Initialize","Exception creating m_AudioTrack: {0}", e);
        } finally {
            m_Lock.unlock();
        }

        return initialized;
    }

    public boolean Uninitialize()
    {
        boolean uninitdPlayer = false;

        //Stop playing before destroying
        Stop();
        
        try {
            m_Lock.lock();
            if (m_AudioTrack != null) {
                mLog.logD("Uninitialize","releasing AudioTrack");
                m_AudioTrack.release();
                m_AudioTrack = null;
            } else {
                mLog.logE("Uninitialize","AudioTrack is not initialized");
                return uninitdPlayer;
            }

        } catch (IllegalStateException e) {
            mLog.logE("Uninitialize","Exception destroying AudioTrack: {0}", e);
            return uninitdPlayer;
        } finally {
            m_Lock.unlock();
        }

        uninitdPlayer = true;

        return uninitdPlayer;
    }

    public int GetSessionId()
    {
        // With no track, getAudioSessionId throws a NullPointerException. The broad catch absorbs
        // it, so -1 is returned.
        int sessionId = -1;
        try {
            m_Lock.lock();
            sessionId = m_AudioTrack.getAudioSessionId();
        } catch (Exception e) {
            mLog.logE("GetSessionId","Exception: {0}", e);
        } finally {
            m_Lock.unlock();
        }
        return sessionId;
    }

    public boolean Start()
    {
        boolean startedPlayer = false;
        
        try {
            m_Lock.lock();
            if (m_AudioTrack == null) {
                mLog.logE("Start","AudioTrack is NULL!");
                return startedPlayer;
            }

            mLog.logD("Start","AudioTrack.play()");
            m_AudioTrack.play();
            startedPlayer = true;
        } catch (IllegalStateException e) {
            mLog.logE("Start","Exception calling AudioTrack.play(): {0}", e);
            return startedPlayer;
        } finally {
            m_Lock.unlock();
        }

        return startedPlayer;        
    }

    public int Write(
        byte[] audioData,
        int sizeInBytes
        )
    {
        // This returns 0 without writing when there is no track or the track is not playing.
        // Otherwise it returns AudioTrack.write's result, which can be fewer bytes than
        // sizeInBytes or a negative error code.
        int writtenBytes = 0;
        
        try {
            m_Lock.lock();
            if (m_AudioTrack == null) {
                mLog.logE("Write","AudioTrack is NULL!");
            } else if (m_AudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mLog.logE("Write","AudioTrack is not playing!");
            } else {
                writtenBytes = m_AudioTrack.write(audioData, 0, sizeInBytes);
            }
        } catch (IllegalStateException e) {
            mLog.logE("Write","Exception calling AudioTrack.write(): {0}", e);
        } finally {
            m_Lock.unlock();
        }

        return writtenBytes;
    }

    public int GetPlayPosition()
    {
        int playPos = 0;

        try {
            m_Lock.lock();
            if (m_AudioTrack == null) {
                mLog.logE("GetPlayPosition","AudioTrack is NULL!");
            } else if (m_AudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mLog.logE("GetPlayPosition","AudioTrack is not playing!");
            } else {
                // The position is counted in frames, as AudioTrack reports it, so 0 is also the
                // answer when there is no track or the track is not playing.
                playPos = m_AudioTrack.getPlaybackHeadPosition();
            }
        } catch (IllegalStateException e) {
            mLog.logE("GetPlayPosition","Exception calling AudioTrack.getPlaybackHeadPosition(): {0}", e);
        } finally {
            m_Lock.unlock();
        }

        return playPos;
    }

    public boolean Stop()
    {
        boolean stoppedPlayer = false;

        try {
            m_Lock.lock();
            if (m_AudioTrack == null) {
                mLog.logE("Stop","AudioTrack is NULL!");
                return stoppedPlayer;
            }

            if (m_AudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mLog.logE("Stop","AudioTrack is not playing!");
            } else {
                mLog.logD("Stop","AudioTrack.stop()");
                m_AudioTrack.stop();
            }
            // flush runs even when the track was not playing, so queued data is discarded either
            // way. The method returns true whenever a track exists and no exception occurs.
            mLog.logD("Stop","AudioTrack.flush()");
            m_AudioTrack.flush();

            stoppedPlayer = true;
        } catch (IllegalStateException e) {
            mLog.logE("Stop","Exception calling AudioTrack.stop(): {0}", e);
            return stoppedPlayer;
        } finally {
            m_Lock.unlock();
        }

        return stoppedPlayer;
    }
}
