/*
 * A mutable value object holding the three gain control parameters. Two instances are equal when
 * all three fields match, and hashCode mixes the same fields with powers of 31 so it agrees with
 * equals. Nothing range-checks the constructor or setters, so any int is stored as given.
 */
package com.jaltatia.clientservices.media;

/**
 * Parameters of the software automatic gain control: limiter, target level and digital
 * compression gain. The defaults are the usual ones of the gain control: limiter on, target
 * level 3 dBOv, compression gain 9 dB.
 */
public class AutomaticGainControlConfiguration {

    private boolean mLimiterEnabled = true;
    private int mTargetLeveldBOv = 3;
    private int mDigitalCompressionGaindB = 9;

    public AutomaticGainControlConfiguration() {
    }

    public AutomaticGainControlConfiguration(boolean limiterEnabled, int targetLeveldBOv, int digitalCompressionGaindB) {
        mLimiterEnabled = limiterEnabled;
        mTargetLeveldBOv = targetLeveldBOv;
        mDigitalCompressionGaindB = digitalCompressionGaindB;
    }

    public boolean isLimiterEnabled() {
        return mLimiterEnabled;
    }

    public void setLimiterEnabled(boolean limiterEnabled) {
        mLimiterEnabled = limiterEnabled;
    }

    public int getTargetLeveldBOv() {
        return mTargetLeveldBOv;
    }

    public void setTargetLeveldBOv(int targetLeveldBOv) {
        mTargetLeveldBOv = targetLeveldBOv;
    }

    public int getDigitalCompressionGaindB() {
        return mDigitalCompressionGaindB;
    }

    public void setDigitalCompressionGaindB(int digitalCompressionGaindB) {
        mDigitalCompressionGaindB = digitalCompressionGaindB;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so equals(null) is false without a separate check.
        if (!(other instanceof AutomaticGainControlConfiguration)) {
            return false;
        }
        AutomaticGainControlConfiguration config = (AutomaticGainControlConfiguration) other;
        return mLimiterEnabled == config.mLimiterEnabled && mTargetLeveldBOv == config.mTargetLeveldBOv
                && mDigitalCompressionGaindB == config.mDigitalCompressionGaindB;
    }

    @Override
    public int hashCode() {
        // The defaults give 1 + 31 * 3 + 961 * 9 = 1 + 93 + 8649 = 8743.
        return (mLimiterEnabled ? 1 : 0) + 31 * mTargetLeveldBOv + 961 * mDigitalCompressionGaindB;
    }
}
