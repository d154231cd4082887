/*
 * Manages the three Android capture effects (echo cancellation, automatic gain control and noise
 * suppression) for one audio session id. setAudioSessionId records the id and stops every effect
 * when it changes. Each start method checks device support, creates its effect for the current
 * session on first use, enables it, and tears it down again if enabling fails. Each stop method
 * disables the effect, releases it and drops the reference. shutdown sets the id back to -1, so
 * later starts return false until a new id arrives.
 */
package com.jaltatia.clientservices.media;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Wrapper of the native AudioEffect objects
 * The AudioEffect objects handle AEC, AGC and noise suppression
 *
 */
class AudioEffectNative
{
    /** Instance logger for this class. */
    private static final Logger mLog = Logger.getInstance(AudioEffectNative.class);

    /* Session id for associating the object with the capture path in the Android audio layer */
    private int mSessionId = -1;

    /* Android AudioEffect Objects */
    private  AcousticEchoCanceler mEchoCanceller                = null;
    /**
     * Each effect field is non-null only between a start that created it and the next stop.
     */
    private  AutomaticGainControl mAutomaticGainControl     = null;
    private  NoiseSuppressor      mNoiseSuppressor      = null;

    AudioEffectNative()
    {
        mLog.logD("AudioEffectNative", "startup");
    }

    public void shutdown()
    {
        mLog.logD("shutdown", "");
        // -1 is the value every start method treats as "no session". The id is cleared before the
        // effects are stopped.
        mSessionId = -1;
        stop();
    }

    /**
     * Set the Android Audio Layer session Id to associate with
     * the audio effects. Changing it stops any running effects.
     *
     */
    public void setAudioSessionId(int sessionId)
    {
        mLog.logD("setAudioSessionId", ": {0}", sessionId);

        // Setting the same id leaves running effects alone. A new id stops them all because each
        // effect was created for the old session. They are recreated for the new id on the next
        // start.
        if (mSessionId != sessionId)
        {
            mSessionId = sessionId;
            stop();
        }
    }

    public void stop()
    {
        mLog.logD("stop", "");
        stopAutomaticGainControl();
        stopNoiseSuppression();
        stopEchoCancellation();
    }

    /**
     * All three has* checks require this platform check in addition to the per-effect availability
     * check.
     */
    public boolean deviceSupportsAudioEffects()
    {
        // AudioEffects require Jelly Bean or higher
        return WebRtcAudioUtils.runningOnJellyBeanOrHigher();
    }

    public boolean hasAutomaticGainControl()
    {
        boolean hasGainControl = false;

        // Both conditions must hold. The result is logged at info level on every call, including
        // calls from startAutomaticGainControl.
        if (    deviceSupportsAudioEffects()
             && WebRtcAudioEffects.canUseAutomaticGainControl())
        {
            hasGainControl = true;
        }

        mLog.logI("hasAutomaticGainControl", "= {0}", hasGainControl);

        return hasGainControl;
    }

    public synchronized boolean startAutomaticGainControl()
    {

        // When unsupported, returns false immediately and leaves any existing object untouched.
        if (!hasAutomaticGainControl())
        {
            return false;
        }

        boolean isEffectOn = false;

        // With no session id, returns false without creating anything and without stopping an
        // existing effect.
        if (mSessionId != -1)
        {
            if (null == mAutomaticGainControl)
            {
                try
                {
                    mLog.logD("startAutomaticGainControl", "creating native object");
                    // Creation failures are caught and leave the field null. The check below then
                    // logs the effect as unavailable.
                    mAutomaticGainControl = AutomaticGainControl.create(mSessionId);
                }
                catch(Exception e)
                {
                    mLog.logE("startAutomaticGainControl", "creating native object exception {0}", e);
                    mAutomaticGainControl = null;
                }
            }

            if (null != mAutomaticGainControl)
            {
                mLog.logI("startAutomaticGainControl", "");

                // setEnabled returns an AudioEffect status code, where 0 means success.
                int hadError = mAutomaticGainControl.setEnabled(true);
                if (0 == hadError)
                {
                    isEffectOn = true;
                }
                else
                {
                    mLog.logE("startAutomaticGainControl", "hardware failure code: {0}", hadError);
                }
            }
            else
            {
                mLog.logE("startAutomaticGainControl", "hardware unavailable");
            }

            // A failed enable goes through the normal stop path. Any object just created is
            // released and cleared, so the next start tries creation afresh.
            if (!isEffectOn)
            {
                stopAutomaticGainControl();
            }
        }

        return isEffectOn;
    }

    /**
     * Returns true only when an effect existed and was disabled and released without error.
     */
    public synchronized boolean stopAutomaticGainControl()
    {
        boolean hasBeenStopped = false;

        if (null != mAutomaticGainControl)
        {
            mLog.logI("stopAutomaticGainControl", "");

            int hadError = this.mAutomaticGainControl.setEnabled(false);
            if (0 == hadError)
            {
                // release is called only after a successful disable. On a failure code the object
                // is dropped without release.
                this.mAutomaticGainControl.release();
                hasBeenStopped = true;
            }
            else
            {
                mLog.logE("stopAutomaticGainControl", "hardware failure code: {0}", hadError);
            }

            // Cleared whether or not disabling succeeded, so the next start always creates a new
            // effect object.
            mAutomaticGainControl = null;
        }

        return hasBeenStopped;
    }

    public boolean hasEchoCancellation()
    {
        boolean hasCancellation = false;

        if (    deviceSupportsAudioEffects()
             && WebRtcAudioEffects.canUseAcousticEchoCanceler())
        {
            hasCancellation = true;
        }

        mLog.logI("hasEchoCancellation", "= {0}", hasCancellation);

        return hasCancellation;
    }

    /**
     * Follows the same support, session, create, enable and roll-back sequence as
     * startAutomaticGainControl, applied to the echo canceller.
     */
    public synchronized boolean startEchoCancellation()
    {
        boolean isEffectOn = false;

        if (!hasEchoCancellation())
        {
            return isEffectOn;
        }

        if (mSessionId != -1)
        {
            if (null == mEchoCanceller)
            {
                try
                {
                    mLog.logD("startEchoCancellation", "creating native object");
                    mEchoCanceller = AcousticEchoCanceler.create(mSessionId);
                }
                catch(Exception e)
                {
                    mLog.logE("startEchoCancellation", "creating native object exception {0}", e);
                    mEchoCanceller = null;
                }

            }

            if (null != mEchoCanceller)
            {
                mLog.logI("startEchoCancellation", "");

                // A nonzero status leaves isEffectOn false. The roll-back below then stops and
                // clears the canceller.
                int hadError = mEchoCanceller.setEnabled(true);
                if (0 == hadError)
                {
                    isEffectOn = true;
                }
                else
                {
                    mLog.logE("startEchoCancellation", "hardware failure code: {0}", hadError);
                }
            }
            else
            {
                mLog.logE("startEchoCancellation", "hardware unavailable");
            }

            if (!isEffectOn)
            {
                stopEchoCancellation();
            }
        }

        return isEffectOn;
    }

    /**
     * Same disable-then-release rule as the gain control stop. The reference is dropped in both
     * cases.
     */
    public synchronized boolean stopEchoCancellation()
    {
        boolean hasBeenStopped = false;

        if (null != mEchoCanceller)
        {
            mLog.logI("stopEchoCancellation", "");
            int hadError = this.mEchoCanceller.setEnabled(false);
            if (0 == hadError)
            {
                this.mEchoCanceller.release();
                hasBeenStopped = true;
            }
            else
            {
                mLog.logE("stopEchoCancellation", "hardware failure code: {0}", hadError);
            }

            mEchoCanceller = null;
        }

        return hasBeenStopped;
    }

    public boolean hasNoiseSuppression()
    {
        boolean hasSuppression = false;

        if (     deviceSupportsAudioEffects()
             &&  WebRtcAudioEffects.canUseNoiseSuppressor())
        {
            hasSuppression = true;
        }

        mLog.logI("hasNoiseSuppression", "= {0}", hasSuppression);

        return hasSuppression;
    }

    /**
     * Noise suppression follows the same sequence. It returns false when support is missing or no
     * session id is set.
     */
    public synchronized boolean startNoiseSuppression()
    {
        boolean isEffectOn = false;

        if (!hasNoiseSuppression())
        {
            return isEffectOn;
        }

        if (mSessionId != -1)
        {
            if (null == mNoiseSuppressor)
            {
                try
                {
                    mLog.logD("startNoiseSuppression", "creating native object");
                    mNoiseSuppressor = NoiseSuppressor.create(mSessionId);
                }
                catch(Exception e)
                {
                    mLog.logE("startNoiseSuppression", "creating native object exception {0}", e);
                    mNoiseSuppressor = null;
                }
            }

            if (null != mNoiseSuppressor)
            {
                mLog.logI("startNoiseSuppression", "");

                // Returns 0 on success. Any other code leaves the suppressor off and triggers the
                // roll-back below.
                int hadError = mNoiseSuppressor.setEnabled(true);
                if (0 == hadError)
                {
                    isEffectOn = true;
                }
                else
                {
                    mLog.logE("startNoiseSuppression", "hardware failure code: {0}", hadError);
                }

            }
            else
            {
                mLog.logE("startNoiseSuppression", "hardware unavailable");
            }

            if (!isEffectOn)
            {
                stopNoiseSuppression();
            }
        }

        return isEffectOn;
    }

    public synchronized boolean stopNoiseSuppression()
    {
        boolean hasBeenStopped = false;

        if (null != mNoiseSuppressor)
        {
            mLog.logI("stopNoiseSuppression", "");

            int hadError = this.mNoiseSuppressor.setEnabled(false);
            if (0 == hadError)
            {
                mNoiseSuppressor.release();
                hasBeenStopped = true;
            }
            else
            {
                mLog.logE("stopNoiseSuppression", "hardware failure code: {0}", hadError);
            }

            // Cleared even after a failed disable, so the next startNoiseSuppression creates a
            // fresh suppressor for the current session.
            mNoiseSuppressor = null;
        }

        return hasBeenStopped;
    }
}
