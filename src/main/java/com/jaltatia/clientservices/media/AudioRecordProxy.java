/*
 * Owns at most one AudioRecord and drives its life. Initialize tears down any old recorder and
 * builds a 16-bit mono one, Start begins capture, Read fills a caller's buffer, Stop halts
 * capture, and Uninitialize stops and then releases. Every method takes the same ReentrantLock, so
 * reads and releases from different threads do not overlap. Failures come back as false, -1 or an
 * AudioRecord error code rather than as exceptions.
 */
package com.jaltatia.clientservices.media;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps one AudioRecord capturing 16-bit mono PCM, the recording twin of {@link AudioPlayProxy}.
 * Every access to the recorder is guarded by m_Lock.
 */
class AudioRecordProxy {

    private static final Logger mLog = Logger.getInstance(AudioRecordProxy.class);

    /**
     * Null whenever there is no usable recorder: before Initialize, after a failed Initialize and
     * after Uninitialize.
     */
    private AudioRecord m_AudioRecord = null;
    private final ReentrantLock m_Lock = new ReentrantLock();

    public AudioRecordProxy()
    {
        mLog.logD("AudioRecordProxy", "");
    }

    public boolean Initialize(int audioSource, int sampleRateInHz, int bufferSizeInBytes)
    {
        //re-initializing, just clean up old recording instance
        Uninitialize();

        boolean initialized = false;
        try {
            m_Lock.lock();
            m_AudioRecord = new AudioRecord(audioSource, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
            // The constructor can leave the recorder uninitialized without throwing, so the state
            // is checked and a failed recorder is released at once rather than kept.
            if (m_AudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mLog.logD("Initialize", "GME sample rate: {0}, AudioRecord sample rate: {1}",
                        sampleRateInHz, m_AudioRecord.getSampleRate());
                initialized = true;
            } else {
                mLog.logE("Initialize", "not initialized Error={0}", m_AudioRecord.getState());
                m_AudioRecord.release();
                m_AudioRecord = null;
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            mLog.logE("Initialize", "Exception creating m_AudioRecord: {0}", e);
            // A throwing constructor leaves no object to release, so the field is only cleared.
            m_AudioRecord = null;
        } finally {
            m_Lock.unlock();
        }

        // False both for a bad state and for a rejected argument such as an unsupported rate or
        // buffer size.
        return initialized;
    }

    public boolean Uninitialize()
    {
        //Stop recording before destroying
        Stop();

        try {
            m_Lock.lock();
            // The first Initialize always reaches this, since it calls Uninitialize first, and it
            // ignores the false result.
            if (m_AudioRecord == null) {
                mLog.logE("Uninitialize", "AudioRecord is not initialized");
                return false;
            }
            mLog.logD("Uninitialize", "releasing AudioRecord");
            m_AudioRecord.release();
            m_AudioRecord = null;
        } finally {
            m_Lock.unlock();
        }

        return true;
    }

    /**
     * Returns -1 if there is no recorder.
     */
    public int GetSessionId()
    {
        int sessionId = -1;
        try {
            m_Lock.lock();
            if (m_AudioRecord != null) {
                sessionId = m_AudioRecord.getAudioSessionId();
            }
        } finally {
            m_Lock.unlock();
        }
        return sessionId;
    }

    public boolean Start()
    {
        try {
            m_Lock.lock();
            if (m_AudioRecord == null) {
                mLog.logE("Start", "AudioRecord is NULL!");
                return false;
            }
            mLog.logD("Start", "AudioRecord.startRecording()");
            m_AudioRecord.startRecording();
            // startRecording can return without capture starting, so success is read back from the
            // recording state instead of assumed.
            return m_AudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (IllegalStateException e) {
            mLog.logE("Start", "Exception calling AudioRecord.startRecording(): {0}", e);
            return false;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Reads up to sizeInBytes into the direct buffer, from its start. The buffer is left rewound,
     * so the caller copies the frame from position 0 every time.
     *
     * @return the bytes read, 0 for none, or a negative error code
     */
    public int Read(ByteBuffer audioBuffer, int sizeInBytes)
    {
        try {
            m_Lock.lock();
            if (m_AudioRecord == null) {
                mLog.logE("Read", "AudioRecord is NULL!");
                // The same negative code AudioRecord.read uses, so callers test one range for
                // errors.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            // A buffer that is not direct gets 0 bytes from AudioRecord.read, which callers see as
            // no data.
            int readBytes = m_AudioRecord.read(audioBuffer, sizeInBytes);
            ((Buffer) audioBuffer).rewind();
            return readBytes;
        } finally {
            m_Lock.unlock();
        }
    }

    public boolean Stop()
    {
        try {
            m_Lock.lock();
            if (m_AudioRecord == null) {
                // Returns false quietly, unlike Start and Read, which log an error.
                return false;
            }
            // A recorder already stopped or never started still returns true, so repeated calls
            // and the call from Uninitialize succeed.
            if (m_AudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mLog.logD("Stop", "AudioRecord.stop()");
                m_AudioRecord.stop();
            }
            return true;
        } catch (IllegalStateException e) {
            mLog.logE("Stop", "Exception calling AudioRecord.stop(): {0}", e);
            // The recorder stays in place after a failed stop; Uninitialize ignores this result
            // and releases it anyway.
            return false;
        } finally {
            m_Lock.unlock();
        }
    }
}
