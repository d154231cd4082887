/*
 * Drives Android audio capture and playback and exchanges audio with native code through direct
 * buffers. Recording runs on a background RecordTask: it reads from the recorder, copies each
 * chunk into _recBuffer under _recLock, then calls nativeRecordBufferReady. Playback copies
 * _playBuffer into a byte array, writes it to the player and keeps a running count of samples
 * written but not yet played. Each side must be initialized before it is started, and released by
 * stopping and then uninitializing. _recTaskLock makes the recorder's release wait until the task
 * has stopped the recorder and reported. Listener references are read under the locks; only
 * StartPlayback calls the listener while still holding its lock.
 */
package com.jaltatia.clientservices.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handle all low level audio device manipulation for Android including
 * playing and recording audio.
 *
 */
public class AndroidMediaDriver
{
    private static final Logger mLog = Logger.getInstance(AndroidMediaDriver.class);

    /**
     * A {@link LogLimiter} used to limit noisy log messages.
     */
    private LogLimiter mLogLimiter = new LogLimiter();

    /**
     * The native handle for this instance. Used to get the java object storage for a native
     * AndroidMediaDriver object.
     */
    private long mNativeStorage = 0;

    /**
     * The AudioStateListener listener.
     */
    private AudioStateListener _callback = null;

    /**
     * Wrapper that take care of high level audio player library stuff.
     */
    private AudioPlayProxy _audioPlay = new AudioPlayProxy();

    /**
     * Wrapper that take care of high level audio record library stuff.
     */
    private AudioRecordProxy _audioRecord = new AudioRecordProxy();

    /**
     * The default audio stream type to use with the AudioPlayProxy class.
     */
    private int _defaultAudioStream = AudioManager.STREAM_VOICE_CALL;

    /**
     * The default audio recording source to use.
     */
    private int _defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    /**
     * _playLock serializes the playback methods and the counters they update. _recLock guards the
     * record task reference, _isRecording, _bufferedRecSamples and the copy into _recBuffer.
     */
    private final ReentrantLock _playLock   = new ReentrantLock();
    private final ReentrantLock _recLock    = new ReentrantLock();
    /**
     * Held by the record task from the recorder's start until it has stopped and reported, so
     * that releasing the recorder waits for the task.
     */
    private final ReentrantLock _recTaskLock = new ReentrantLock();

    /**
     * True until the first PlayAudio after playback is released, which raises that calling
     * thread's priority once and clears the flag. ReleasePlaybackObjects sets it back so the next
     * session repeats the priority change.
     */
    private boolean _doPlayInit        = true;
    private boolean _doRecInit         = true;

    /**
     * Set true by the record task once the recorder has started, and false in its cleanup. While
     * it is true, PlayAudio reports 0 buffered samples.
     */
    private boolean _isRecording       = false;
    private boolean _isPlaying         = false;

    /**
     * Set by InitRecording to its rough delay. The record task uses it as the byte count for each
     * read, for example 320 bytes at 16000 Hz.
     */
    private int     _bufferedRecSamples  = 0;
    /**
     * Estimated samples written to the player but not yet played. The player's last reported play
     * head is kept in _playPosition so that each PlayAudio call subtracts only newly played
     * samples.
     */
    private int     _bufferedPlaySamples = 0;
    private int     _playPosition        = 0;

    /**
     * When true, PlayAudio writes zeros instead of native data. Writes, and with them the playout
     * bookkeeping, continue as before.
     */
    private boolean _playbackMute = false;

    /**
     * Buffers used to exchange information with native
     */
    private final int  _playbackBufferSize   = 320;
    /**
     * Both shared buffers hold 3 × 320 = 960 bytes. Direct allocation gives them memory that JNI
     * code can address.
     */
    private ByteBuffer _playBuffer           = ByteBuffer.allocateDirect(3*_playbackBufferSize);
    private ByteBuffer _recBuffer            = ByteBuffer.allocateDirect(3*_playbackBufferSize);
    /**
     * Must be exactly as long as _playBuffer. ByteBuffer.get(byte[]) always transfers the full
     * array length and throws BufferUnderflowException if fewer bytes remain.
     */
    private byte[]     _tempBufPlay          = new byte[3*_playbackBufferSize];

    /**
     * RecordTask is an AsyncTask that implements the recording so
     * that the recording appears to occur asynchronously just like the
     * playback.
     */
    RecordTask _RecordTask;


    public AndroidMediaDriver()
    {
    }

    /**
     * Get notified when the playback or recording stops or when it's time to
     * initialize.
     *
     * @param callback reference to the object receiving the callbacks.
     */
    public void setStatusListener(AudioStateListener callback)
    {
        mLog.logD("setStatusListener", " : callback: {0}",
                callback == null ? "<null>" : "<non-null>");
        // Written without a lock. The other methods copy the field under their lock and then call
        // the copy, so a listener swapped mid-call does not affect a callback already in progress.
        _callback = callback;
    }

    public void setDefaultAudioStreamType(int defaultAudioStreamType)
    {
        mLog.logD("setDefaultAudioStreamType", " : {0}", defaultAudioStreamType);
        _defaultAudioStream = defaultAudioStreamType;
    }

    public void setDefaultAudioSource(int defaultAudioSource)
    {
        mLog.logD("setDefaultAudioSource", "Change recording audio source from ''{0}'' to ''{1}''",
                _defaultAudioSource, defaultAudioSource);
        _defaultAudioSource = defaultAudioSource;
    }

    public void setPlaybackMute(boolean enable)
    {
        _playbackMute = enable;
    }

    public boolean getPlaybackMute()
    {
        return _playbackMute;
    }

    private int InitRecording(int sampleRate)
    {
        mLog.logD("InitRecording", "");

        // Two percent of the sample rate, using integer division: 16000 Hz gives 320 and 48000 Hz
        // gives 960. This value is returned to the caller and is also the record task's per-read
        // byte count.
        int delay = (2 * sampleRate) / 100;

        // Snapshot the listener and audio source under the lock. The listener callback below can
        // then run without the lock held.
        _recLock.lock();
        AudioStateListener callback = this._callback;
        int audioSource = this._defaultAudioSource;
        _bufferedRecSamples = delay;
        _recLock.unlock();

        if (null != callback)
        {
            try
            {
                mLog.logD("InitRecording", "callback.onInitRecording()");
                callback.onInitRecording();
            }
            catch(Exception e)
            {
                mLog.logE("InitRecording", "Exception: {0}", e);
            }
        }

        // Create a default audio recorder and ensure that state is ok
        int minBufferSize = AudioRecord.getMinBufferSize(
                                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);

        // Twice the platform minimum. For example, a reported minimum of 1280 bytes gives a
        // 2560-byte recorder buffer.
        int bufSize = minBufferSize * 2;

        mLog.logD("InitRecording", "min buf size: {0}, safe buf size: {1}, rough delay: {2}", minBufferSize, bufSize, delay);

        if (_audioRecord.Initialize(audioSource, sampleRate, bufSize))
        {
            mLog.logD("InitRecording", "_audioRecord.Initialize = {0}", delay);
        }
        else
        {
            mLog.logE("InitRecording", "not initialized {0}", sampleRate);
            // The listener has already received onInitRecording at this point, even though this
            // failure path returns -1.
            return -1;
        }

        return delay;
    }

    private int ReleaseRecordingObjects()
    {
        mLog.logD("ReleaseRecordingObjects", "");

        // Read the session id before anything is torn down, so the id reported to onStopRecording
        // belongs to the recorder being released.
        int sessionId = _audioRecord.GetSessionId();

        StopRecording();
        // StopRecording only asks the task to cancel. Taking this lock blocks until the task has
        // left its loop, stopped the recorder and reported, so Uninitialize never runs while the
        // task is still reading.
        _recTaskLock.lock();
        _audioRecord.Uninitialize();
        _recTaskLock.unlock();

        _recLock.lock();
        AudioStateListener callback = this._callback;
        // A record task reports onStopRecording itself after each onStartRecording it sends.
        boolean taskReports = (null != _RecordTask);
        _doRecInit = true;
        _recLock.unlock();

        // In this class _RecordTask is assigned only by StartRecording and never cleared. So once
        // recording has been started, this method leaves onStopRecording to the task and reports
        // only when no task was ever created.
        if (null != callback && !taskReports)
        {
            try
            {
                mLog.logD("ReleaseRecordingObjects", "callback.onStopRecording({0})", sessionId);
                callback.onStopRecording(sessionId);
            }
            catch(Exception e)
            {
                mLog.logE("ReleaseRecordingObjects", "Exception: {0}", e);
            }
        }

        mLog.logD("ReleaseRecordingObjects", "return");

        return 0;
    }

    private int StartRecording()
    {
        mLog.logD("StartRecording", "");
        _recLock.lock();
        try
        {
            // Create thread and start it.
            mLog.logD("StartRecording", "Instantiating RecordTask ");
            _RecordTask = new RecordTask();
            mLog.logD("StartRecording", "Executing RecordTask ");
            // Each call creates a new task. THREAD_POOL_EXECUTOR runs it in parallel with other
            // AsyncTasks instead of queuing it behind them on the serial executor.
            _RecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch(Exception e)
        {
            mLog.logE("StartRecording", "Exception: {0}", e);
            // The finally block still releases _recLock on this early return.
            return -1;
        }
        finally
        {
            _recLock.unlock();
        }

        return 0;
    }

    /**
     * Signals cancellation without waiting. cancel(false) does not interrupt the thread, so the
     * loop ends only when isCancelled is next checked, after the current Read returns. A task that
     * is pending or finished is left alone. Returns -1 only if an exception is thrown.
     */
    private int StopRecording()
    {
        mLog.logD("StopRecording", "");
        int function_return = 0;

        _recLock.lock();
        try
        {
            if (null != _RecordTask)
            {
                if (AsyncTask.Status.RUNNING == _RecordTask.getStatus())
                {
                    // Stop the thread and the RecordTask.
                    mLog.logD("StopRecording", "Stopping _RecordTask ");

                    // Attempt to cancel the thread.
                    _RecordTask.cancel(false);
                }
                else
                {
                    mLog.logD("StopRecording", "_RecordTask isn't running?");
                }
            }
            else
            {
                mLog.logD("StopRecording", "_RecordTask never started?");
            }
        }
        catch (Exception e)
        {
            mLog.logE("StopRecording", "Exception: {0}", e);
            function_return = -1;
        }
        finally
        {
            _recLock.unlock();
        }

        mLog.logD("StopRecording", "return");
        return function_return;
    }

    private int InitPlayback(int sampleRateInHz)
    {
        mLog.logD("InitPlayback", " sampleRage: {0}", sampleRateInHz);

        _playLock.lock();
        AudioStateListener callback = _callback;
        int streamType = _defaultAudioStream;
        // The playout estimate starts from zero for each new playback session.
        _bufferedPlaySamples = 0;
        _playLock.unlock();

        if (null != callback)
        {
            try
            {
                mLog.logD("InitPlayback", "callback.onInitPlayback()");
                callback.onInitPlayback();
            }
            catch(Exception e)
            {
                mLog.logE("InitPlayback", "Exception: {0}", e);
            }
        }

        // Create an instance of the AudioTrack object
        mLog.logD("InitPlayback", "Create AudioTrack ");

        // The return value is ignored and the method always returns 0. PlayAudio checks
        // IsInitialized before using the player.
        _audioPlay.Initialize(streamType, sampleRateInHz, _playbackBufferSize);

        return 0;
    }

    private int ReleasePlaybackObjects()
    {
        mLog.logD("ReleasePlaybackObjects", "");

        _audioPlay.GetSessionId();
        // Stop before Uninitialize, so the listener's onStopPlayback fires while the player still
        // exists.
        StopPlayback();
        _audioPlay.Uninitialize();

        _playLock.lock();
        _doPlayInit = true;
        _playLock.unlock();

        return 0;
    }

    private int StartPlayback()
    {
        mLog.logD("StartPlayback", "");

        _playLock.lock();
        try
        {
            // A second start while already playing is logged and ignored. No second
            // onStartPlayback is sent.
            if (_isPlaying)
            {
                mLog.logD("StartPlayback", "StartPlayback() play already started");
            }
            else
            {
                // Notify the listener before playback is started.
                if (_callback != null)
                {
                    int sessionId = _audioPlay.GetSessionId();
                    mLog.logD("StartPlayback", "callback.onStartPlayback({0})", sessionId);
                    // Called while _playLock is held and before the player starts. If the listener
                    // throws, the catch below skips Start and _isPlaying stays false.
                    _callback.onStartPlayback(sessionId);
                }

                mLog.logD("StartPlayback", "start playing AudioTrack");
                if (_audioPlay.Start())
                {
                    _isPlaying = true;
                }
            }
        }
        catch (Exception e)
        {
            mLog.logE("StartPlayback", "Exception: {0}", e);
        }
        finally
        {
            _playLock.unlock();
        }

        return 0;
    }

    private int StopPlayback()
    {
        mLog.logD("StopPlayback", "");

        _playLock.lock();
        boolean isPlaying = _isPlaying;
        // The flag is cleared under the lock, so only one of several concurrent stops stops the
        // player and notifies. The others log "was not playing".
        _isPlaying = false;
        AudioStateListener callback = _callback;
        _playLock.unlock();

        if (!isPlaying)
        {
            mLog.logE("StopPlayback", "was not playing");
        }
        else
        {
            // The session id is read before Stop so that the listener gets the id of the track
            // that was playing.
            int sessionId = _audioPlay.GetSessionId();

            _audioPlay.Stop();

            if (null != callback)
            {
                try
                {
                    mLog.logD("StopPlayback", "callback.onStopPlayback({0})", sessionId);
                    callback.onStopPlayback(sessionId);
                }
                catch(Exception e)
                {
                    mLog.logE("StopPlayback", "Exception: {0}", e);
                }
            }
        }

        mLog.logD("StopPlayback", "return");

        return 0;
    }

    /**
     * Returns -2 if the player is not initialized, -1 if only part of the data was written, and 0
     * if an exception occurred. Otherwise it returns the estimated samples still buffered, or 0
     * while recording. Example: 480 samples buffered, 640 bytes written (+320 samples), and the
     * play head moving from 1000 to 1160 (−160) gives 640.
     */
    private int PlayAudio(int lengthInBytes)
    {
        if (!_audioPlay.IsInitialized())
        {
            mLog.logE("PlayAudio", "failed _audioPlay is not initialized");
            return -2;
        }

        _playLock.lock();
        try
        {
            int totalNBytesWritten;
            int bufferedPlaySamples;

            try
            {
                // Runs on whatever thread calls PlayAudio first after init or release. Later calls
                // from a different thread keep their own priority.
                if (_doPlayInit)
                {
                    SetThreadPriority();
                    _doPlayInit = false;
                }

                if (!_playbackMute)
                {
                    // Always copies all 960 bytes, whatever lengthInBytes is; Write then sends
                    // only lengthInBytes of them. The rewind after the write is what lets the next
                    // get start again at index 0.
                    _playBuffer.get(_tempBufPlay);
                }
                else
                {
                    Arrays.fill(_tempBufPlay, (byte)0);
                }

                // Send the play buffer to the java audio layer
                totalNBytesWritten = _audioPlay.Write(_tempBufPlay, lengthInBytes);

                // Rewind the play buffer so it gets ready to receive more data on the next iteration.
                ((Buffer) _playBuffer).rewind();

                // Converts bytes to 16-bit samples: 640 bytes gives 320 samples.
                _bufferedPlaySamples += (totalNBytesWritten >> 1);  // Each sample are 2 bytes long

                // Retrieve how many samples that has been played so far
                int samplesPlayed = _audioPlay.GetPlayPosition();
                // A play head lower than the last one means the counter restarted. For example,
                // last 5000 and now 200 resets the baseline to 0, so only 200 played samples are
                // subtracted instead of a negative amount being added.
                if (samplesPlayed < _playPosition)
                {
                    // reset of sampled played in AudioTrack is detected
                    _playPosition = 0;
                }

                // Keep track of the playout delay. Takes into account that the playout device resets
                // its sample counter immediately after we call Stop.
                _bufferedPlaySamples = _bufferedPlaySamples - (samplesPlayed - _playPosition);
                _playPosition = samplesPlayed;
                bufferedPlaySamples = _isRecording ? 0 : _bufferedPlaySamples;
            }
            catch (Exception e)
            {
                mLog.logE("PlayAudio", "Exception: {0}", e);
                // An exception returns 0, which the caller cannot tell apart from "nothing
                // buffered".
                return 0;
            }

            // Make sure that all of the data has been written.
            if (totalNBytesWritten != lengthInBytes)
            {
                mLog.logE("PlayAudio", "Could not write all data to sc (written = {0}, length = {1})",
                        totalNBytesWritten, lengthInBytes);
                // Tell the caller that some of their data wasn't written.
                return -1;
            }

            // All of the data was written; report the buffered playout samples.
            return bufferedPlaySamples;
        }
        finally
        {
            _playLock.unlock();
        }
    }

    private int SetThreadPriority()
    {

        try
        {
            // Applies to the calling thread only. The record task and PlayAudio each call this on
            // their own thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        catch (Exception e)
        {
            mLog.logE("SetThreadPriority", "Exception calling android.os.Process.setThreadPriority: {0}", e);
            return -1;

        }

        return 0;
    }

    /**
     * Diagnostic function that logs the stack traces of all threads.
     */

    @SuppressWarnings("unused")
    private void PrintJavaStackTrace()
    {
        StringBuilder builder = new StringBuilder(128);
        builder.append("\n");

        // getAllStackTraces returns a snapshot map. Every thread's name, id and frames are
        // collected and logged as one error-level message.
        for (Map.Entry<Thread, StackTraceElement[]> stackTrace : Thread.getAllStackTraces().entrySet())
        {
            Thread thread = stackTrace.getKey();

            builder.append(thread.getName()).append(" (").append(thread.getId()).append(")").append("\n");

            // Print stack trace.
            for (StackTraceElement stackTraceElement : stackTrace.getValue())
            {
                builder.append("\t").append(stackTraceElement).append("\n");
            }
            builder.append("\n");
        }

        mLog.logE("PrintJavaStackTrace", "{0}", builder);
    }

  //////////////////////
  // Native Interface //
  //////////////////////

    private native int nativeRecordBufferReady(long nativeStorage);


  /////////////////////////////
  // Inner classes / helpers //
  /////////////////////////////

    /**
     * This is the helper class that implements the recording so that the
     * recording appears to occur asynchronously just like the playback.
     */
    private class RecordTask extends AsyncTask<Void, Integer, Long>
    {
        @Override
        protected Long doInBackground(Void... params)
        {
            // Stays -1 if the recorder fails to start. In that case no listener callback is made
            // and _recTaskLock is never taken.
            int sessionId = -1;

            SetThreadPriority();
            Thread.currentThread().setName("RecordTaskMedia");

            mLog.logD("doInBackground", "Starting");

            if (_audioRecord.Start())
            {
                sessionId = _audioRecord.GetSessionId();

                mLog.logD("doInBackground", "Started, sessionId = {0}", sessionId);

                // Taken only after Start succeeds. A failed start therefore leaves
                // ReleaseRecordingObjects free to proceed at once.
                _recTaskLock.lock();
                try
                {
                    _recLock.lock();
                    AudioStateListener callback = _callback;
                    // The read size comes from InitRecording's delay and is used as a byte count.
                    int nBytesToRead = _bufferedRecSamples;
                    // Set after the recorder has started. While it stays true, PlayAudio reports 0
                    // buffered samples.
                    _isRecording = true;
                    _recLock.unlock();

                    if (null != callback)
                    {
                        try
                        {
                            mLog.logD("doInBackground", "callback.onStartRecording({0})", sessionId);
                            callback.onStartRecording(sessionId);
                        }
                        catch(Exception e)
                        {
                            mLog.logE("doInBackground", "Exception: {0}", e);
                        }
                    }

                    // Same size as the buffer shared with native
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(3*_playbackBufferSize);

                    // Registers the key that shouldLog checks below, so repeated empty reads log
                    // only occasionally.
                    mLogLimiter.addLog("Record did not retrieve a full buffer", 1000);

                    // Loops until StopRecording cancels the task or a read error breaks out. A
                    // zero-byte read just loops again.
                    while (!isCancelled())
                    {
                        int nReadBytes = _audioRecord.Read(byteBuffer, nBytesToRead);

                        if (nReadBytes < 0)
                        {
                            // Error
                            mLog.logE("doInBackground", "_audioRecord.read() returned error ({0})", nReadBytes);
                            // Leaving the loop runs the finally block, which stops the recorder
                            // and reports onStopRecording.
                            break;
                        }
                        else if (0 == nReadBytes)
                        {
                            if (mLogLimiter.shouldLog("Record did not retrieve a full buffer"))
                            {
                                mLog.logD("doInBackground", "Record did not retrieve a full buffer, nReadBytes = 0");
                            }
                        }
                        else
                        {
                            if (nReadBytes != nBytesToRead)
                            {
                                mLog.logD("doInBackground", "Record asked for {0} bytes, but only received {1}",
                                        nBytesToRead, nReadBytes);
                            }
                            _recLock.lock();
                            try
                            {
                                ((Buffer) _recBuffer).rewind();
                                // _recBuffer is rewound so each chunk lands at index 0. put copies
                                // byteBuffer's remaining bytes, so how much is copied depends on
                                // where Read leaves byteBuffer's position and limit.
                                _recBuffer.put(byteBuffer);
                            }
                            finally
                            {
                                _recLock.unlock();
                            }

                            // Called after _recLock is released, with the native handle stored in
                            // mNativeStorage.
                            nativeRecordBufferReady(mNativeStorage);
                        }
                    }
                }
                catch (Exception e)
                {
                    mLog.logE("doInBackground", "Exception: {0}", e);
                }
                finally
                {
                    // Runs on cancellation, a read error or an exception. The recorder is stopped
                    // and _isRecording cleared before the listener hears onStopRecording.
                    _audioRecord.Stop();

                    _recLock.lock();
                    AudioStateListener callback = _callback;
                    _isRecording = false;
                    _recLock.unlock();
                    if (null != callback)
                    {
                        try
                        {
                            mLog.logD("doInBackground", "callback.onStopRecording({0})", sessionId);
                            callback.onStopRecording(sessionId);
                        }
                        catch(Exception e)
                        {
                            mLog.logE("doInBackground", "Exception: {0}", e);
                        }
                    }
                    // Released last, so a release blocked on this lock proceeds only after the
                    // recorder is stopped and the stop has been reported.
                    _recTaskLock.unlock();
                }
            }

            mLog.logD("doInBackground", "return");
            // The task's result is never read, so null is returned.
            return null;
        }
    }

} // end of AndroidMediaDriver
