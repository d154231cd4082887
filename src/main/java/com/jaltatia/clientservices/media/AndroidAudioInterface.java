/*
 * Bridges a native media engine to Android audio: it owns a device manager (a Vantage or a generic
 * Android one, picked at construction), a helper for Android API effects and a software effects
 * helper. Device, mode and Bluetooth calls are forwarded to the device manager under the read side
 * of mRWLock. Recording callbacks set the session id, which drives configureAudioAlgorithms. With
 * a session active, echo cancellation, gain control and noise suppression each go to the Android
 * effect or the software one; with none, the native effects are stopped. Mute flags are combined
 * under the object monitor, while shutdown takes the write lock and nulls every owned module.
 */
package com.jaltatia.clientservices.media;

import android.content.Context;
import android.os.Build;

import com.jaltatia.clientservices.media.gui.NativeObject;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An internal implementation of the AudioInterface.
 */
class AndroidAudioInterface extends NativeObject implements AudioInterface,
AudioDeviceManagerListener,
AudioStateListener
{
    // audio algorithms that can be active
    private static enum AudioAlgorithm {
        OFF,       // algorithm is not active
        SOFTWARE,  // software implementation of the algorithm is active
        ANDROID    // android api implementation of the algorithm is active
    }

    // audio effects that can be active
    private static enum AudioEffect {
        /**
         * Used only as a label in the log line of getDefaultAudioAlgorithm; the algorithm chosen
         * there does not depend on which effect is passed.
         */
        AUTOMATIC_GAIN_CONTROL,
        ECHO_CANCELLATION,
        NOISE_SUPPRESSION
    }

    // Class logger
    private static final Logger mLogger = Logger.getInstance(AndroidAudioInterface.class);

    /**
     * Built once at class load from Build fields and logged again by LogInfo on every
     * setAudioSessionId call.
     */
    static final String mSoftwareInfo = "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE + ", Brand: "
            + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID;
    /**
     * Like mSoftwareInfo, fixed for the life of the process because Build values are static.
     */
    static final String mHardwareInfo = "Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL
            + ", Product: " + Build.PRODUCT;
    /**
     * Logged once per instance by the constructor.
     */
    static final String mModel = " Build.MODEL: '" + Build.MODEL + "'";

    // built lazily on first use and cached afterwards
    private static String mHardwareBlackList = null;
    /**
     * Static, so the first instance that builds either string decides the text that every later
     * instance logs, even though the software string is computed from an instance's own
     * mAudioEffectSoftware.
     */
    private static String mSoftwareBlackList = null;

    // class members
    private Context                     mContext = null;
    /**
     * Engine handle shared with createNativeObject, AudioEffectSoftware and every
     * AudioFilePlayerImpl created here; it is never cleared by shutdown.
     */
    private long                        mNativeMediaEngine = 0L;
    private VoIPConfigurationAudio      mConfig = null;

    /**
     * -1 means no VoIP session; any other value, including 0, makes isActiveVoIPSession true and
     * lets configureAudioAlgorithms start effects.
     */
    private int                         mSessionId = -1;
    /**
     * The four modules below are owned by this object and set to null by shutdown; every
     * forwarding method checks for null first and logs an error instead of throwing.
     */
    private AudioEffectNative           mAudioEffectNative = null;
    private AudioEffectSoftware         mAudioEffectSoftware = null;
    private AudioDeviceManager          mAudioDeviceManager = null;
    private AndroidMediaDriver          mDriver = null;

    /**
     * The three mute flags are read and written only in synchronized methods. setAudioMute
     * receives mAppMute || mSafeMute, while speaker and driver playback mute receive mSpeakerMute
     * || mSafeMute, so safe mute silences both paths.
     */
    private boolean                     mAppMute = false;
    private boolean                     mSafeMute = false;
    private boolean                     mSpeakerMute = false;

    // Read/Write lock guarding the owned modules against shutdown
    private ReentrantReadWriteLock      mRWLock = null;


    /**
     * Constructs the audio interface.
     *
     * @param context Application context.
     * @param nativeMediaEngine Media engine pointer.
     * @param driver Media driver.
     * @param config VoIPConfigurationAudio for the local user.
     */
    AndroidAudioInterface(Context context, long nativeMediaEngine, AndroidMediaDriver driver, VoIPConfigurationAudio config)
    {
        // Note that mRWLock is created last, so nothing in the constructor may call a method that
        // locks it.
        super();

        mLogger.logI("AndroidAudioInterface", "{0}", mModel);

        mContext = context;
        mNativeMediaEngine = nativeMediaEngine;
        mDriver = driver;
        mConfig = config;

        // The native object is set up against the engine handle before the effect helpers,
        // listeners and device manager exist.
        createNativeObject(mNativeMediaEngine);

        // create sharable resources
        mAudioEffectNative = new AudioEffectNative();
        // The software effects work inside the engine, so they take the same handle as the native
        // object.
        mAudioEffectSoftware = new AudioEffectSoftware(mNativeMediaEngine);

        // add listeners
        mDriver.setStatusListener(this);

        // create a platform-specific device manager.
        if ( MediaServicesInstance.IsVantagePlatform() ) {
            // Either manager gets this object as its listener; onActiveDeviceChanged then re-runs
            // configureAudioAlgorithms when the active device changes.
            mAudioDeviceManager = new VantageDeviceManager(mContext, this);
        }
        else {
            mAudioDeviceManager = new AndroidDeviceManager(mContext, this);
        }

        // Create RWLock
        mRWLock = new ReentrantReadWriteLock();
    }

    /**
     * Returns a string that describes the Hardware Blacklist.
     *
     * @see WebRtcAudioEffects#isAcousticEchoCancelerBlacklisted()
     * @see WebRtcAudioEffects#isAutomaticGainControlBlacklisted()
     * @see WebRtcAudioEffects#isNoiseSuppressorBlacklisted()
     *
     * @return a string showing if the hardware is blacklisted.
     */
    private String GetHardwareBlacklist()
    {
        // The three WebRtcAudioEffects checks run once per process; after that the cached string
        // is returned.
        if (mHardwareBlackList == null)
        {
            mHardwareBlackList = "Is HW Blacklisted?" + "  AEC:"
                    + (WebRtcAudioEffects.isAcousticEchoCancelerBlacklisted() ? "YES" : "NO") + ", AGC:"
                    + (WebRtcAudioEffects.isAutomaticGainControlBlacklisted() ? "YES" : "NO") + ", NS:"
                    + (WebRtcAudioEffects.isNoiseSuppressorBlacklisted() ? "YES" : "NO");
        }

        return mHardwareBlackList;
    }

    /**
     * Returns a string that describes the Software Blacklist.
     *
     * @see AudioEffectSoftware#isBlackListedForEchoCancellation()
     * @see AudioEffectSoftware#isBlackListedForAutomaticGainControl()
     * @see AudioEffectSoftware#isBlackListedForNoiseSuppression()
     *
     * @return a string showing if the software is blacklisted.
     */
    private String GetSoftwareBlacklist()
    {
        if (mSoftwareBlackList == null)
        {
            // Only called by LogInfo after it checks mAudioEffectSoftware for null, so the first
            // build always has a helper to ask.
            mSoftwareBlackList = "Is SW Blacklisted?" + "  AEC:"
                    + (mAudioEffectSoftware.isBlackListedForEchoCancellation() ? "YES" : "NO") + ", AGC:"
                    + (mAudioEffectSoftware.isBlackListedForAutomaticGainControl() ? "YES" : "NO") + ", NS:"
                    + (mAudioEffectSoftware.isBlackListedForNoiseSuppression() ? "YES" : "NO");
        }

        return mSoftwareBlackList;
    }

    /**
     * Shuts down the audio interface.
     */
    void shutdown()
    {
        // manipulate class variables
        mRWLock.writeLock().lock();
        // The write lock is already held here, so this waits until no read-locked call is in
        // progress and blocks new ones until shutdown ends.
        mLogger.logI("shutdown", "");

        // Order matters: the device manager and both effect helpers stop before the driver
        // listener is removed and destroy runs. An exception in any step skips the remaining
        // steps, is only logged, and the finally still releases the write lock.
        try {
            // shut down owned modules and remove listeners
            if (mAudioDeviceManager != null) {
                mAudioDeviceManager.shutdown();
                mAudioDeviceManager = null;
            }

            if (mAudioEffectNative != null) {
                mAudioEffectNative.shutdown();
                mAudioEffectNative = null;
            }

            if (mAudioEffectSoftware != null) {
                mAudioEffectSoftware.shutdown();
                mAudioEffectSoftware = null;
            }

            // Detaching first stops driver status callbacks from reaching this object; the mute
            // methods copy mDriver into a local because they hold the monitor, not this lock.
            if (mDriver != null) {
                mDriver.setStatusListener(null);
                mDriver = null;
            }

            mContext = null;

            // destroy all owned objects
            destroy();
        }
        catch (Exception e) {
            mLogger.logE("shutdown", "Exception: {0}", e);
        } finally {
            mRWLock.writeLock().unlock();
        }
    }

    /**
     * Sets the audio session ID (VoIP only)
     * @param sessionId the audio session ID (-1 implies all sessions are gone)
     */
    void setAudioSessionId(int sessionId)
    {
        // Read lock is reentrant, so nested calls from onStartRecording and onStopRecording take
        // it again without blocking.
        mRWLock.readLock().lock();
        try {
            mLogger.logD("setAudioSessionId", ": {0}", sessionId);

            // Stored before configuring, because configureAudioAlgorithms reads it through
            // isActiveVoIPSession. For example, onStopRecording passes -1, so the stop branch runs
            // and the native effects are stopped.
            mSessionId = sessionId;
            if ( mAudioEffectNative != null ) {
                mAudioEffectNative.setAudioSessionId(sessionId);
            }
            else {
                mLogger.logE("setAudioSessionId", "mAudioEffectNative is null");
            }

            // Device and blacklist details are logged on every session change, including the -1
            // call at stop.
            LogInfo();

            configureAudioAlgorithms();
        }
        catch (Exception e) {
            mLogger.logE("setAudioSessionId", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

    }

    /**
     * Returns the same config object that the effect-mode setters write into, read without any
     * lock.
     */
    public VoIPConfigurationAudio getVoIPConfigurationAudio()
    {
        mLogger.logD("getVoIPConfigurationAudio", "= {0}", mConfig);
        return mConfig;
    }

    @Override
    public void registerRecordPlayStatusListener(AudioRecordPlayStatusListener listener)
    {
        // The listener is not stored; the call only logs.
        mLogger.logD("registerRecordPlayStatusListener", "**does nothing**");
    }

    /**
     * Logs the Deep info (including blacklist) with INFO logging level.
     */
    private void LogInfo()
    {
        mLogger.logI("LogInfo", "{0}", mSoftwareInfo);
        mLogger.logI("LogInfo", "{0}", mHardwareInfo);
        mLogger.logI("LogInfo", "{0}", GetHardwareBlacklist());

        // The software blacklist is only logged while the software helper exists, that is, before
        // shutdown.
        if (mAudioEffectSoftware != null) {
            mLogger.logI("LogInfo", "{0}", GetSoftwareBlacklist());
        }
    }

    @Override
    public List<AudioDevice> getDevices()
    {
        // Forwarders from here on share one pattern: take the read lock, call the device manager
        // if it is still present, log and swallow exceptions, and return a default (null or false)
        // when the call cannot be made.
        mRWLock.readLock().lock();

        List<AudioDevice> devices = null;

        try {
            if ( mAudioDeviceManager != null ) {
                devices = mAudioDeviceManager.getDevices();
            }
            else {
                mLogger.logE("getDevices", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getDevices", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return devices;
    }


    @Override
    public AudioDevice getActiveDevice()
    {
        // Also called from configureAudioAlgorithms and the apply methods while they hold the read
        // lock; the null it returns after shutdown or an error reaches their getType and equals
        // calls.
        mRWLock.readLock().lock();

        AudioDevice device = null;

        try {
            if ( mAudioDeviceManager != null ) {
                device = mAudioDeviceManager.getActiveDevice();
            }
            else {
                mLogger.logE("getActiveDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getActiveDevice", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return device;
    }

    @Override
    public AudioDevice getUserRequestedDevice()
    {
        mRWLock.readLock().lock();

        AudioDevice device = null;

        try {
            if ( mAudioDeviceManager != null ) {
                device = mAudioDeviceManager.getUserRequestedDevice();
            }
            else {
                mLogger.logE("getUserRequestedDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getUserRequestedDevice", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return device;
    }

    @Override
    public boolean setUserRequestedDevice( AudioDevice device )
    {
        mRWLock.readLock().lock();

        // false covers a manager refusal, a missing manager after shutdown, and any exception.
        boolean result = false;

        try {
            if ( mAudioDeviceManager != null ) {
                result = mAudioDeviceManager.setUserRequestedDevice(device);
            }
            else {
                mLogger.logE("setUserRequestedDevice", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("setUserRequestedDevice", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return result;
    }

    @Override
    public void addAudioDeviceListener(AudioDeviceListener listener)
    {
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.addAudioDeviceListener(listener);
            }
            else {
                mLogger.logE("addAudioDeviceListener", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("addAudioDeviceListener", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public void removeAudioDeviceListener(AudioDeviceListener listener)
    {
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.removeAudioDeviceListener(listener);
            }
            else {
                mLogger.logE("removeAudioDeviceListener", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("removeAudioDeviceListener", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public void onActiveDeviceChanged(AudioDevice device) {
        // Needed because the default algorithm and the echo-cancellation mobile mode both depend
        // on the active device, for example a switch to a Bluetooth headset turns default effects
        // OFF.
        configureAudioAlgorithms();
    }

    @Override
    public synchronized void setSafeMute(boolean mute) {
        // Read once, because shutdown clears the field without this monitor.
        AndroidMediaDriver driver = mDriver;
        // When the driver is gone the new flag is dropped, not stored. Worked case: app mute
        // false, speaker mute false, safe true gives playback mute true on the driver and
        // setAudioMute(true) on the engine.
        if ( driver != null ) {
            mSafeMute = mute;
            driver.setPlaybackMute(mSafeMute || mSpeakerMute);
            updateAudioMute();
        }
        else {
            mLogger.logE("setSafeMute", "mDriver is null");
        }
    }

    // must be called holding synchronized lock
    private synchronized void updateAudioMute() {
        // Synchronized is reentrant, so the synchronized callers here enter it without blocking.
        setAudioMute(mAppMute || mSafeMute);
    }

    @Override
    public void setMode(AudioMode mode)
    {
        // The mode is not stored here; getMode reads it back from the device manager and returns
        // null once that manager is gone.
        mRWLock.readLock().lock();

        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.setMode(mode);
            }
            else {
                mLogger.logE("setMode", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("setMode", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public AudioMode getMode()
    {
        mRWLock.readLock().lock();

        AudioMode mode = null;

        try {
            if ( mAudioDeviceManager != null ) {
                mode = mAudioDeviceManager.getMode();
            }
            else {
                mLogger.logE("getMode", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("getMode", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return mode;
    }

    @Override
    public boolean yieldBluetooth() {

        // The three Bluetooth-yield forwarders return false both for a real false answer and for a
        // missing manager or an exception.
        mRWLock.readLock().lock();

        boolean result = false;

        try {
            if ( mAudioDeviceManager != null ) {
                result = mAudioDeviceManager.yieldBluetooth();
            }
            else {
                mLogger.logE("yieldBluetooth", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("yieldBluetooth", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return result;

    }

    @Override
    public boolean setYieldBluetoothOnPhoneCall(boolean yieldOnPhoneCall) {

        mRWLock.readLock().lock();

        boolean result = false;

        try {
            if ( mAudioDeviceManager != null ) {
                result = mAudioDeviceManager.setYieldBluetoothOnPhoneCall(yieldOnPhoneCall);
            }
            else {
                mLogger.logE("setYieldBluetoothOnPhoneCall", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("setYieldBluetoothOnPhoneCall", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return result;

    }

    @Override
    public boolean isYieldBluetoothOnPhoneCall() {

        mRWLock.readLock().lock();

        boolean result = false;

        try {
            if ( mAudioDeviceManager != null ) {
                result = mAudioDeviceManager.isYieldBluetoothOnPhoneCall();
            }
            else {
                mLogger.logE("isYieldBluetoothOnPhoneCall", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("isYieldBluetoothOnPhoneCall", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return result;

    }

    @Override
    public synchronized boolean mute(boolean mute)
    {
        mLogger.logI("mute", ": {0}", mute);

        // Only the engine's audio mute is refreshed; driver playback mute is unaffected by app
        // mute. Always returns true.
        mAppMute = mute;
        updateAudioMute();
        return true;
    }

    @Override
    public synchronized boolean isMuted()
    {
        mLogger.logD("isMuted", "= {0}", mAppMute);
        return mAppMute;
    }

    @Override
    public synchronized boolean muteSpeaker(boolean mute)
    {
        mLogger.logI("muteSpeaker", ": {0}", mute);

        mSpeakerMute = mute;
        // Playback mute is the OR of speaker mute and safe mute, in the engine and in the driver,
        // which setSafeMute refreshes the same way.
        setSpeakerMute(mSpeakerMute || mSafeMute);
        // Unlike setSafeMute, the speaker flag and engine mute are updated even when the driver is
        // null; only the driver step is skipped.
        AndroidMediaDriver driver = mDriver;
        if ( driver != null ) {
            driver.setPlaybackMute(mSafeMute || mSpeakerMute);
        }
        return true;
    }

    @Override
    public synchronized boolean isSpeakerMuted()
    {
        mLogger.logD("isSpeakerMuted", "= {0}", mSpeakerMute);
        return mSpeakerMute;
    }

    @Override
    public native boolean setDscp(int dscpValue);

    private void onCodecTypeChanged(boolean isWideBandCodec)
    {
        // Passes the wideband flag on under the read lock; after shutdown only an error is logged.
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.onCodecTypeChanged(isWideBandCodec);
            }
            else {
                mLogger.logE("onCodecTypeChanged", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("onCodecTypeChanged", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    // non-native methods
    @Override
    public AudioFilePlayer createAudioFilePlayer(Context context, AudioFilePlayerListener listener)
    {
        // Uses the caller's context, not mContext, and the tone path from the shared config, so
        // players can be created after shutdown too.
        return new AudioFilePlayerImpl(context, mNativeMediaEngine, listener, mConfig.getToneFilePath());
    }

    @Override
    public boolean setEchoCancellationMode(EchoCancellationMode ecMode)
    {
        boolean result = true;

        // Reconfigures only on an actual change. configureAudioAlgorithms always returns true, so
        // this and the other mode setters always return true.
        if ( ecMode != mConfig.getEchoCancellationMode() ) {
            mConfig.setEchoCancellationMode(ecMode);
            result = configureAudioAlgorithms();
        }

        return result;
    }

    @Override
    public EchoCancellationMode getEchoCancellationMode()
    {
        return (mConfig.getEchoCancellationMode());
    }


    @Override
    public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode aecmMode)
    {
        boolean result = true;

        if ( aecmMode != mConfig.getEchoCancellationMobileMode() ) {
            mConfig.setEchoCancellationMobileMode(aecmMode);
            // Reconfiguring applies the software mobile mode that applySoftwareEchoCancellation
            // picks from the active device.
            result = configureAudioAlgorithms();
        }

        return result;
    }

    @Override
    public EchoCancellationMobileMode getEchoCancellationMobileMode()
    {
        return (mConfig.getEchoCancellationMobileMode());
    }


    @Override
    public boolean setNoiseSuppressionMode(NoiseSuppressionMode suppressionMode)
    {
        boolean result = true;

        // Maps to the config's transmit noise-suppression mode, which getNoiseSuppressionMode
        // reads back.
        if ( suppressionMode != mConfig.getTransmitNoiseSuppressionMode() ) {
            mConfig.setTransmitNoiseSuppressionMode(suppressionMode);
            result = configureAudioAlgorithms();
        }

        return result;
    }

    @Override
    public NoiseSuppressionMode getNoiseSuppressionMode()
    {
        return (mConfig.getTransmitNoiseSuppressionMode());
    }


    @Override
    public boolean setAutomaticGainControlMode(AutomaticGainControlMode agcMode)
    {
        boolean result = true;

        // Maps to the config's transmit gain-control mode; like the other mode setters, an
        // unchanged value skips reconfiguration.
        if ( agcMode != mConfig.getTransmitAutomaticGainControlMode() ) {
            mConfig.setTransmitAutomaticGainControlMode(agcMode);
            result = configureAudioAlgorithms();
        }

        return result;
    }

    @Override
    public AutomaticGainControlMode getAutomaticGainControlMode()
    {
        return (mConfig.getTransmitAutomaticGainControlMode());
    }


    @Override
    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration agcConfig)
    {
        mLogger.logI("setAutomaticGainControlConfiguration", ": limiterEnable: {0}, targetLeveldBOv: {1}, digitalCompressionGaindB: {2}",
                agcConfig.isLimiterEnabled(), agcConfig.getTargetLeveldBOv(), agcConfig.getDigitalCompressionGaindB());

        // Only stored, with no reconfiguration; it reaches the software helper the next time
        // applySoftwareAutomaticGainControl runs with a mode other than OFF and that mode is
        // accepted.
        mConfig.setAutomaticGainControlConfiguration(agcConfig);

        return true;
    }

    @Override
    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration()
    {

        AutomaticGainControlConfiguration agcConfiguration = mConfig.getAutomaticGainControlConfiguration();

        mLogger.logD("getAutomaticGainControlConfiguration", "= limiterEnable:{0} targetLeveldBOv: {1} digitalCompressionGaindB: {2}",
                agcConfiguration.isLimiterEnabled(), agcConfiguration.getTargetLeveldBOv(), agcConfiguration.getDigitalCompressionGaindB());

        return agcConfiguration;
    }

    private boolean isActiveVoIPSession()
    {
        // Compares against the -1 sentinel only, so a session id of 0 counts as active.
        boolean active = ( mSessionId != -1 );
        mLogger.logD("isActiveVoIPSession", "= {0}", active);
        return active;
    }

    /**
     * Configures the Audio Algorithms according to {@link #getAutomaticGainControlMode},
     * {@link #getEchoCancellationMode} and {@link #getNoiseSuppressionMode}.
     * @return true if the algorithms have been configured
     */
    private boolean configureAudioAlgorithms()
    {
        // Applies echo cancellation, gain control and noise suppression in that order, and only if
        // both effect helpers still exist. Exceptions from the apply chain, including those from a
        // null active device, are logged here and the method still returns true.
        mRWLock.readLock().lock();
        try {
            if (isActiveVoIPSession())
            {
                mLogger.logI("configureAudioAlgorithms", "apply settings to device {0}", getActiveDevice());

                if ( (mAudioEffectNative != null) && (mAudioEffectSoftware != null) ) {
                    applyEchoCancellation();
                    applyAutomaticGainControl();
                    applyNoiseSuppression();
                }
                else {
                    mLogger.logE("configureAudioAlgorithms", " effect is null: mAudioEffectNative={0} mAudioEffectSoftware={1}", mAudioEffectNative,
                            mAudioEffectSoftware);
                }
            }
            else
            {
                mLogger.logD("configureAudioAlgorithms", "stop");

                if ( mAudioEffectNative != null ) {
                    mAudioEffectNative.stop();
                }
                else {
                    mLogger.logE("configureAudioAlgorithms", "mAudioEffectNative is null");
                }
            }
        }
        catch (Exception e) {
            mLogger.logE("configureAudioAlgorithms", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }

        return true;
    }

    private AudioAlgorithm getDefaultAudioAlgorithm(AudioEffect audioEffect)
    {
        AudioAlgorithm algorithm;
        String reason;

        // Priority is fixed: Bluetooth headset turns the effect OFF, otherwise Android effects are
        // used if the device supports them, otherwise the software one. The reason strings are log
        // text only.
        if ( getActiveDevice().getType() == AudioDevice.Type.BLUETOOTH_HEADSET )  {
            algorithm = AudioAlgorithm.OFF;
            reason = "bluetooth connected";
        }
        else if ( mAudioEffectNative.deviceSupportsAudioEffects() ) {
            algorithm = AudioAlgorithm.ANDROID;
            reason = ">= Jelly Bean";
        }
        else {
            algorithm = AudioAlgorithm.SOFTWARE;
            reason = "default";
        }

        mLogger.logI("getDefaultAudioAlgorithm", "({0}) = {1} ({2})", audioEffect, algorithm, reason);

        return algorithm;
    }

    private void applyAutomaticGainControl()
    {
        AutomaticGainControlMode agcMode = getAutomaticGainControlMode();
        // In every branch either the native effect is started and software gain control set to
        // OFF, or native is stopped and software gets a mode, so at most one implementation runs.
        // For DEFAULT on a wired headset where Android effects are supported but
        // startAutomaticGainControl returns false, native is stopped and software DEFAULT is
        // applied.
        if (agcMode.equals(AutomaticGainControlMode.OFF))
        {
            mAudioEffectNative.stopAutomaticGainControl();
            applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
        }
        else if (agcMode.equals(AutomaticGainControlMode.DEFAULT))
        {
            AudioAlgorithm algorithm = getDefaultAudioAlgorithm(AudioEffect.AUTOMATIC_GAIN_CONTROL);

            if (algorithm.equals(AudioAlgorithm.OFF))
            {
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else if (algorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startAutomaticGainControl())
            {
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
            }
        }
        else if (agcMode.equals(AutomaticGainControlMode.NATIVE))
        {
            if (mAudioEffectNative.startAutomaticGainControl())
            {
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopAutomaticGainControl();
                applySoftwareAutomaticGainControl(AutomaticGainControlMode.DEFAULT);
            }
        }
        else
        {
            // Any mode other than OFF, DEFAULT and NATIVE goes to the software helper unchanged,
            // with the native effect stopped.
            mAudioEffectNative.stopAutomaticGainControl();
            applySoftwareAutomaticGainControl(agcMode);
        }
    }

    private void applySoftwareAutomaticGainControl(AutomaticGainControlMode agcMode)
    {

        mLogger.logI("applySoftwareAutomaticGainControl", ": {0}", agcMode);

        if ( mAudioEffectSoftware != null ) {

            // The gain configuration is pushed only if the software helper accepted the mode and
            // the mode is not OFF.
            if (mAudioEffectSoftware.setAutomaticGainControlMode(agcMode))
            {
                if (!agcMode.equals(AutomaticGainControlMode.OFF))
                {
                    mAudioEffectSoftware.setAutomaticGainControlConfiguration(getAutomaticGainControlConfiguration());
                }
            }
        }
        else {
            mLogger.logE("applySoftwareAutomaticGainControl", "mAudioEffectSoftware is null");
        }

    }

    private void applyEchoCancellation()
    {
        EchoCancellationMode aecMode = getEchoCancellationMode();
        // Same OFF/DEFAULT/NATIVE resolution as gain control. The ANDROID success case sets the
        // software mode to OFF directly, skipping the mobile-mode selection in
        // applySoftwareEchoCancellation.
        if (aecMode.equals(EchoCancellationMode.OFF))
        {
            mAudioEffectNative.stopEchoCancellation();
            applySoftwareEchoCancellation(EchoCancellationMode.OFF);
        }
        else if (aecMode.equals(EchoCancellationMode.DEFAULT))
        {
            AudioAlgorithm algorithm = getDefaultAudioAlgorithm(AudioEffect.ECHO_CANCELLATION);
            if (algorithm.equals(AudioAlgorithm.OFF))
            {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.OFF);
            }
            else if (algorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startEchoCancellation())
            {
                mAudioEffectSoftware.setEchoCancellationMode(EchoCancellationMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
            }
        }
        else if (aecMode.equals(EchoCancellationMode.NATIVE))
        {
            if (mAudioEffectNative.startEchoCancellation())
            {
                applySoftwareEchoCancellation(EchoCancellationMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopEchoCancellation();
                applySoftwareEchoCancellation(EchoCancellationMode.DEFAULT);
            }
        }
        else
        {
            mAudioEffectNative.stopEchoCancellation();
            applySoftwareEchoCancellation(aecMode);
        }
    }

    /**
     * No null check here; callers rely on configureAudioAlgorithms having checked
     * mAudioEffectSoftware.
     */
    private void applySoftwareEchoCancellation(EchoCancellationMode aecMode)
    {

        mLogger.logI("applySoftwareEchoCancellation", ": {0}", aecMode);

        if (mAudioEffectSoftware.setEchoCancellationMode(aecMode))
        {
            // Mobile mode follows the active device: the speaker gets SPEAKERPHONE, any other
            // non-Bluetooth device gets QUIET_EARPIECE_OR_HEADSET, and a Bluetooth headset gets
            // DEFAULT. Each getActiveDevice call takes the read lock again.
            if (aecMode.equals(EchoCancellationMode.MOBILE) || aecMode.equals(EchoCancellationMode.DEFAULT))
            {
                if (getActiveDevice().equals(AudioDevice.speaker))
                {
                    mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.SPEAKERPHONE);
                }
                else if (getActiveDevice().getType() != AudioDevice.Type.BLUETOOTH_HEADSET)
                {
                    mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.QUIET_EARPIECE_OR_HEADSET);
                }
                else
                {
                    mAudioEffectSoftware.setEchoCancellationMobileMode(EchoCancellationMobileMode.DEFAULT);
                }
            }
        }
    }

    private void applyNoiseSuppression()
    {
        NoiseSuppressionMode nsMode = getNoiseSuppressionMode();
        // Same resolution as the other effects, but the software helper is called directly with no
        // logging wrapper.
        if (nsMode.equals(NoiseSuppressionMode.OFF))
        {
            mAudioEffectNative.stopNoiseSuppression();
            mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
        }
        else if (nsMode.equals(NoiseSuppressionMode.DEFAULT))
        {
            AudioAlgorithm algorithm = getDefaultAudioAlgorithm(AudioEffect.NOISE_SUPPRESSION);
            if (algorithm.equals(AudioAlgorithm.OFF))
            {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else if (algorithm.equals(AudioAlgorithm.ANDROID) && mAudioEffectNative.startNoiseSuppression())
            {
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
            }
        }
        else if (nsMode.equals(NoiseSuppressionMode.NATIVE))
        {
            if (mAudioEffectNative.startNoiseSuppression())
            {
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.OFF);
            }
            else
            {
                mAudioEffectNative.stopNoiseSuppression();
                mAudioEffectSoftware.setNoiseSuppressionMode(NoiseSuppressionMode.DEFAULT);
            }
        }
        else
        {
            mAudioEffectNative.stopNoiseSuppression();
            mAudioEffectSoftware.setNoiseSuppressionMode(nsMode);
        }
    }

    /**
     * recording has started
     * @param sessionId the audio session ID that started the audio recording
     */
    @Override
    public void onStartRecording(int sessionId)
    {
        // Order: the session id is set and effects are configured before the device manager hears
        // that recording is on.
        mRWLock.readLock().lock();
        try {
            setAudioSessionId(sessionId);

            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.setRecordingStateOn(true, sessionId);
            }
            else {
                mLogger.logE("onStartRecording", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("onStartRecording", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    /**
     * recording has stopped
     * @param sessionId the audio session ID that stopped the audio recording
     */
    @Override
    public void onStopRecording(int sessionId)
    {
        // Reverse order from start: the device manager is told first, then the session is cleared,
        // which stops the native effects.
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.setRecordingStateOn(false, sessionId);
            }
            else {
                mLogger.logE("onStopRecording", "mAudioDeviceManager is null");
            }

            setAudioSessionId(-1);
        }
        catch (Exception e) {
            mLogger.logE("onStopRecording", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    /**
     * playback has started
     * @param sessionId the audio session ID that started the playback
     */
    @Override
    public void onStartPlayback(int sessionId)
    {
        // Playback callbacks only update the device manager; they do not touch the session id or
        // the effects.
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.setPlaybackStateOn(true, sessionId);
            }
            else {
                mLogger.logE("onStartPlayback", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("onStartPlayback", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    /**
     * playback has stopped
     * @param sessionId the audio session ID that stopped the playback
     */
    @Override
    public void onStopPlayback(int sessionId)
    {
        mRWLock.readLock().lock();
        try {
            if ( mAudioDeviceManager != null ) {
                mAudioDeviceManager.setPlaybackStateOn(false, sessionId);
            }
            else {
                mLogger.logE("onStopPlayback", "mAudioDeviceManager is null");
            }
        }
        catch (Exception e) {
            mLogger.logE("onStopPlayback", "Exception: {0}", e);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    /**
     * Init callbacks need no action here.
     */
    @Override
    public void onInitRecording() {}

    @Override
    public void onInitPlayback() {}

    // All native methods.
    private native void createNativeObject(long mediaEngine);

    /**
     * Receives mAppMute || mSafeMute from updateAudioMute.
     */
    private native void setAudioMute(boolean muted);

    private native boolean getAudioMute();

    /**
     * Receives mSpeakerMute || mSafeMute, from muteSpeaker only; setSafeMute updates the driver
     * but not this.
     */
    private native void setSpeakerMute(boolean muted);

    private native boolean getSpeakerMute();

}
