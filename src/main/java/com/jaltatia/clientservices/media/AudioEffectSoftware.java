/*
 * Bridges Java callers to a native audio-processing layer for gain control, echo cancellation and
 * noise suppression. The constructor passes the engine address to nativeInit. Each setter and
 * getter then forwards to a native call that returns 0 on success. Getters pass one-element arrays
 * for the native code to fill, and they return null when the call reports a nonzero code. For gain
 * control, echo cancellation and noise suppression, the mode setters first consult a device
 * blocklist and force the mode to OFF on a listed device; shutdown closes the native side and
 * clears mNativeStorage.
 */
package com.jaltatia.clientservices.media;

import android.os.Build;

import java.util.Arrays;

class AudioEffectSoftware {

    private static final Logger mLog = Logger.getInstance(AudioEffectSoftware.class);

    private static final String sZebraTC55Name = "TC55";
    private static final String sZebraMC4Name = "MC40N0";

    /**
     * Entries are compared by exact string equality against both Build.MODEL and Build.PRODUCT.
     * All three lists hold the same two names, so a listed device loses all three software effects
     * together.
     */
    private static final String[] BLACKLISTED_EC_MODELS = {
        sZebraTC55Name,
        sZebraMC4Name,
    };

    private static final String[] BLACKLISTED_AGC_MODELS = {
        sZebraTC55Name,
        sZebraMC4Name,
    };

    private static final String[] BLACKLISTED_NS_MODELS = {
        sZebraTC55Name,
        sZebraMC4Name,
    };

    // This attribute is used/modified by the underlying C code
    @SuppressWarnings("unused")
    private long mNativeStorage = 0;

    /**
     * These fields cache the blocklist answers, and null means not yet computed. The matching
     * isBlackListedFor method fills its field on its first call and returns the stored value on
     * later calls, so the Build lookups and the log line are not repeated.
     */
    private Boolean isBlackListedForNS = null;
    private Boolean isBlackListedForAGC = null;
    private Boolean isBlackListedForEC = null;

    /**
     * nativeInit runs here, so it happens before any other native call can be made on this
     * instance.
     */
    AudioEffectSoftware(long mediaEngineAddress) {
        mLog.logD("AudioEffectSoftware","");
        nativeInit(mediaEngineAddress);
    }

    public void shutdown() {
        mLog.logD("shutdown", "");   
        nativeClose();
        // The field is zeroed only after nativeClose returns, so it stays intact for the whole of
        // the close.
        mNativeStorage = 0;
    }

    public boolean setAutomaticGainControlMode(AutomaticGainControlMode mode) {
        int result;

        // On a listed device the requested mode is replaced with OFF. The native layer is still
        // called, but it is told to turn the effect off rather than being skipped.
        if (isBlackListedForAutomaticGainControl()) {
            mode = AutomaticGainControlMode.OFF;
        }

        mLog.logD("setAutomaticGainControlMode", "calling nativeSetAutomaticGainControlMode({0})",
            mode.name());

        result = nativeSetAutomaticGainControlMode(mode.intValue());

        if (result == 0) {
            mLog.logI("setAutomaticGainControlMode", ": {0}",
                mode);
        } else {
            mLog.logE("setAutomaticGainControlMode", ": nativeSetAutomaticGainControlMode({0}) = {1}",
                mode.name(), result);
        }

        // This reports failure on a listed device even when the native call succeeded. For
        // example, requesting any mode on a listed model sends OFF, gets 0 back and still returns
        // false, so the caller learns its request was not applied.
        return (result == 0) && !isBlackListedForAutomaticGainControl();
    }

    public AutomaticGainControlMode getAutomaticGainControlMode() {
        AutomaticGainControlMode mode = null;
        // The one-element array is an out-parameter, and the native call writes the mode's integer
        // code into slot 0.
        int[] value = new int[1];
        int result;

        mLog.logD("getAutomaticGainControlMode", "calling nativeGetAutomaticGainControlMode");

        result = nativeGetAutomaticGainControlMode(value);

        if (result == 0) {
            // fromInt maps the native integer back to the enum. On a nonzero result this line is
            // skipped and null is returned, so callers must handle null.
            mode = AutomaticGainControlMode.fromInt(value[0]);

            mLog.logI("getAutomaticGainControlMode", "= {0}",
                mode);
        } else {
            mLog.logE("getAutomaticGainControlMode", "nativeGetAutomaticGainControlMode = {0}",
                result);
        }

        return mode;
    }

    public boolean setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration config) {
        boolean success = false;
        boolean limitedEnable = config.isLimiterEnabled();
        int targetLevel = config.getTargetLeveldBOv();
        int compressionGain = config.getDigitalCompressionGaindB();
        int result;

        mLog.logD("setAutomaticGainControlConfiguration", "calling nativeSetAutomaticGainControlConfiguration");

        // Unlike the mode setters, this call ignores the blocklist. The three values are passed
        // through exactly as the configuration object supplies them, with no range checks in this
        // method.
        result = nativeSetAutomaticGainControlConfiguration(limitedEnable, targetLevel, compressionGain);

        if (result == 0) {
            mLog.logI("setAutomaticGainControlConfiguration", "limiterEnable: {0} targetLevel: {1} compressionGain: {2})",
                limitedEnable, targetLevel, compressionGain);
        } else {
            mLog.logE("setAutomaticGainControlConfiguration", "limiterEnable: {0} targetLevel: {1} compressionGain: {2}, nativeSetAutomaticGainControlConfiguration = {3}",
                limitedEnable, targetLevel, compressionGain, result);
        }
        // Success depends only on the native return code.
        if (result == 0) {
            success = true;
        }

        return success;
    }

    public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration() {
        AutomaticGainControlConfiguration config = null;
        // Three one-element arrays receive the limiter flag, target level and compression gain. A
        // configuration object is built from slot 0 of each only when the native call returns 0;
        // otherwise null is returned.
        boolean[] limitedEnable = new boolean[1];
        int[] targetLevel = new int[1];
        int[] compressionGain = new int[1];
        int result;

        mLog.logD("getAutomaticGainControlConfiguration", "calling nativeGetAutomaticGainControlConfiguration");

        result = nativeGetAutomaticGainControlConfiguration(limitedEnable, targetLevel, compressionGain);

        if (result == 0) {
            config = new AutomaticGainControlConfiguration(limitedEnable[0], targetLevel[0],
                compressionGain[0]);

            mLog.logI("getAutomaticGainControlConfiguration", "= limiterEnable: {0}, targetLevel: {1}, compressionGain: {2}",
                limitedEnable[0], targetLevel[0], compressionGain[0]);
        } else {
            mLog.logE("getAutomaticGainControlConfiguration", "nativeGetAutomaticGainControlConfiguration = {0}",
                result);
        }

        return config;
    }

    public boolean setEchoCancellationMode(EchoCancellationMode mode) {
        int result;

        // This applies the same override as gain control: a listed device always sends OFF to the
        // native layer.
        if (isBlackListedForEchoCancellation()) {
            mode = EchoCancellationMode.OFF;
        }

        mLog.logD("setEchoCancellationMode", "calling nativeSetEchoCancellationMode({0})",
            mode.name());

        result = nativeSetEchoCancellationMode(mode.intValue());

        if (result == 0) {
            mLog.logI("setEchoCancellationMode", ": {0}",
                mode);
        } else {
            mLog.logE("setEchoCancellationMode", ": nativeSetEchoCancellationMode({0}) = {1}",
                mode.name(), result);
        }

        // The result is false on a listed device regardless of the native result, as in the
        // gain-control setter.
        return (result == 0) && !isBlackListedForEchoCancellation();
    }

    public EchoCancellationMode getEchoCancellationMode() {
        EchoCancellationMode mode = null;
        int[] value = new int[1];
        int result;

        mLog.logD("getEchoCancellationMode", "calling nativeGetEchoCancellationMode");

        result = nativeGetEchoCancellationMode(value);

        if (result == 0) {
            mode = EchoCancellationMode.fromInt(value[0]);

            mLog.logI("getEchoCancellationMode", "= {0}",
                mode);
        } else {
            mLog.logE("getEchoCancellationMode", "nativeGetEchoCancellationMode = {0}",
                result);
        }

        return mode;
    }

    /**
     * This setter does not consult the echo-cancellation blocklist. It forwards the caller's mode
     * unchanged, and its result depends only on the native return code.
     */
    public boolean setEchoCancellationMobileMode(EchoCancellationMobileMode mode) {
        int result;

        mLog.logD("setEchoCancellationMobileMode", "calling nativeSetEchoCancellationMobileMode({0})",
              mode.name());

        result = nativeSetEchoCancellationMobileMode(mode.intValue());

        if (result == 0) {
            mLog.logI("setEchoCancellationMobileMode", ": {0}",
                mode);
        } else {
            mLog.logE("setEchoCancellationMobileMode", ": nativeSetEchoCancellationMobileMode({0}) = {1}",
                mode.name(), result);
        }

        return result == 0;
    }

    /**
     * Like the other getters, this returns null when the native call reports a nonzero code.
     */
    public EchoCancellationMobileMode getEchoCancellationMobileMode() {
        EchoCancellationMobileMode mode = null;
        int[] value = new int[1];
        int result;

        mLog.logD("getEchoCancellationMobileMode", "calling nativeGetEchoCancellationMobileMode");

        result = nativeGetEchoCancellationMobileMode(value);

        if (result == 0) {
            mode = EchoCancellationMobileMode.fromInt(value[0]);

            mLog.logI("getEchoCancellationMobileMode", "= {0}",
                mode);
        } else {
            mLog.logE("getEchoCancellationMobileMode", "nativeGetEchoCancellationMobileMode = {0}",
                result);
        }

        return mode;
    }

    public boolean setNoiseSuppressionMode(NoiseSuppressionMode mode) {
        int result;

        // A listed device sends OFF in place of the requested noise-suppression mode.
        if (isBlackListedForNoiseSuppression()) {
            mode = NoiseSuppressionMode.OFF;
        }

        mLog.logD("setNoiseSuppressionMode", "calling nativeSetNoiseSuppressionMode({0})",
            mode.name());

        result = nativeSetNoiseSuppressionMode(mode.intValue());

        if (result == 0) {
            mLog.logI("setNoiseSuppressionMode", ": {0}",
                mode);
        } else {
            mLog.logE("setNoiseSuppressionMode", ": nativeSetNoiseSuppressionMode({0}) = {1}",
                mode.name(), result);
        }

        // This returns false on a listed device even if the native call returned 0.
        return (result == 0) && !isBlackListedForNoiseSuppression();
    }

    public NoiseSuppressionMode getNoiseSuppressionMode() {
        NoiseSuppressionMode mode = null;
        int[] value = new int[1];
        int result;

        mLog.logD("getNoiseSuppressionMode", "calling nativeGetNoiseSuppressionMode");

        result = nativeGetNoiseSuppressionMode(value);

        if (result == 0) {
            mode = NoiseSuppressionMode.fromInt(value[0]);

            mLog.logI("getNoiseSuppressionMode", "= {0}",
                mode);
        } else {
            mLog.logE("getNoiseSuppressionMode", "nativeGetNoiseSuppressionMode = {0}",
                result);
        }

        return mode;
    }

    /**
     * Devices are checked in order: Build.MODEL against the list, then Build.PRODUCT, then the
     * platform check in MediaServicesInstance. The first true answer wins and the later checks are
     * skipped. For example, a device whose model is not listed but whose product string equals one
     * of the two names is blocked at the second step, and the platform check never runs.
     */
    public boolean isBlackListedForEchoCancellation() {
        if(isBlackListedForEC == null) {
            boolean isBlackListedForSoftwareEC;
    
            isBlackListedForSoftwareEC = Arrays.asList(BLACKLISTED_EC_MODELS).contains(Build.MODEL);
    
            if (isBlackListedForSoftwareEC) {
                mLog.logI("isBlackListedForEchoCancellation", "{0} is blacklisted for Software Echo Cancellation!", Build.MODEL);
            }
            else {
                isBlackListedForSoftwareEC = Arrays.asList(BLACKLISTED_EC_MODELS).contains(Build.PRODUCT);
                if (isBlackListedForSoftwareEC) {
                    mLog.logI("isBlackListedForEchoCancellation", "{0} is blacklisted for Software Echo Cancellation!", Build.PRODUCT);
                }
                else {
                    isBlackListedForSoftwareEC = MediaServicesInstance.IsVantagePlatform();
                    if (isBlackListedForSoftwareEC) {
                        mLog.logI("isBlackListedForEchoCancellation", "{0} {1} is blacklisted for Software Echo Cancellation!", Build.MODEL, Build.PRODUCT);
                    }
                    else {
                        mLog.logI("isBlackListedForEchoCancellation", "{0} {1} can use Software Echo Cancellation.", Build.MODEL, Build.PRODUCT);
                    }
                }
            }
            // The stored answer is never recomputed for this instance, because no shown code
            // resets the field to null.
            isBlackListedForEC = new Boolean(isBlackListedForSoftwareEC);
        }
        return isBlackListedForEC;
    }

    /**
     * This follows the same three-step order as the echo-cancellation check, using the
     * gain-control list and its own cache field.
     */
    public boolean isBlackListedForAutomaticGainControl() {
        if(isBlackListedForAGC == null) {
            boolean isBlackListedForSoftwareAGC;

            isBlackListedForSoftwareAGC = Arrays.asList(BLACKLISTED_AGC_MODELS).contains(Build.MODEL);

            if (isBlackListedForSoftwareAGC) {
                mLog.logI("isBlackListedForAutomaticGainControl", "{0} is blacklisted for Software Automatic Gain Control!", Build.MODEL);
            }
            else {
                isBlackListedForSoftwareAGC = Arrays.asList(BLACKLISTED_AGC_MODELS).contains(Build.PRODUCT);
                if (isBlackListedForSoftwareAGC) {
                    mLog.logI("isBlackListedForAutomaticGainControl", "{0} is blacklisted for Software Automatic Gain Control!", Build.PRODUCT);
                }
                else {
                    isBlackListedForSoftwareAGC = MediaServicesInstance.IsVantagePlatform();
                    if (isBlackListedForSoftwareAGC) {
                        mLog.logI("isBlackListedForAutomaticGainControl", "{0} {1} is blacklisted for Software Automatic Gain Control!", Build.MODEL, Build.PRODUCT);
                    }
                    else {
                        mLog.logI("isBlackListedForAutomaticGainControl", "{0} {1} can use Software Automatic Gain Control.", Build.MODEL, Build.PRODUCT);
                    }
                }
            }
            isBlackListedForAGC = new Boolean(isBlackListedForSoftwareAGC);
        }
        return isBlackListedForAGC;
    }

    /**
     * This follows the same three-step order again, using the noise-suppression list and its own
     * cache field.
     */
    public boolean isBlackListedForNoiseSuppression() {
        if(isBlackListedForNS == null) {
            boolean isBlackListedForSoftwareNS;
    
            isBlackListedForSoftwareNS = Arrays.asList(BLACKLISTED_NS_MODELS).contains(Build.MODEL);
    
            if (isBlackListedForSoftwareNS) {
                mLog.logI("isBlackListedForNoiseSuppression", "{0} is blacklisted for Software Noise Suppression!", Build.MODEL);
            }
            else {
                isBlackListedForSoftwareNS = Arrays.asList(BLACKLISTED_NS_MODELS).contains(Build.PRODUCT);
                if (isBlackListedForSoftwareNS) {
                    mLog.logI("isBlackListedForNoiseSuppression", "{0} is blacklisted for Software Noise Suppression!", Build.PRODUCT);
                }
                else {
                    isBlackListedForSoftwareNS = MediaServicesInstance.IsVantagePlatform();
                    if (isBlackListedForSoftwareNS) {
                        mLog.logI("isBlackListedForNoiseSuppression", "{0} {1} is blacklisted for Software Noise Suppression!", Build.MODEL, Build.PRODUCT);
                    }
                    else {
                        mLog.logI("isBlackListedForNoiseSuppression", "{0} {1} can use Software Noise Suppression.", Build.MODEL, Build.PRODUCT);
                    }
                }
            }
            isBlackListedForNS = new Boolean(isBlackListedForSoftwareNS);
        }
        return isBlackListedForNS;
    }

    /**
     * These return the exact strings held in the blocklists, so comparisons made elsewhere use
     * identical text.
     */
    public static String getZebraMC4Name() {
        return sZebraMC4Name;
    }

    public static String getZebraTC55Name() {
        return sZebraTC55Name;
    }

    /**
     * The native methods return 0 for success, which every caller above checks. The getters write
     * their results into slot 0 of the arrays passed in.
     */
    private native void nativeInit(long mediaEngineAddress);

    private native void nativeClose();

    private native int nativeSetAutomaticGainControlMode(int mode);

    private native int nativeGetAutomaticGainControlMode(int[] mode);

    private native int nativeSetAutomaticGainControlConfiguration(boolean enable, int targetLevel, int compressionGain);

    private native int nativeGetAutomaticGainControlConfiguration(boolean[] enable, int[] targetLevel, int[] compressionGain);

    private native int nativeSetEchoCancellationMode(int mode);

    private native int nativeGetEchoCancellationMode(int[] mode);

    private native int nativeSetEchoCancellationMobileMode(int mode);

    private native int nativeGetEchoCancellationMobileMode(int[] mode);

    private native int nativeSetNoiseSuppressionMode(int mode);

    private native int nativeGetNoiseSuppressionMode(int[] mode);

    private native int nativeSetAcousticProfileMode(int mode);

    private native int nativeGetAcousticProfileMode(int[] mode);

}
