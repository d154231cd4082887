package com.jaltatia.clientservices.media;

import android.os.Build;

import com.jaltatia.clientservices.common.Layer2PriorityMarking;

import java.util.List;
import java.util.Vector;

/**
 * Holds audio configuration parameters to be used by the media engine. At startup these values may be set
 * from {@link VoIPConfigurationWrapper} and updated at runtime by calling
 * {@link IMediaControllerWrapper#setVoIPConfigurationAudio(VoIPConfigurationAudio)} with an
 * updated VoIPConfigurationAudio object  prior to creating a session.
 *
 * @see IMediaControllerWrapper
 * @see VoIPConfigurationWrapper
 */
public class VoIPConfigurationAudio {
	/**
	 * Default telephony-event payload type. It sits inside the dynamic RTP range 96 to 127 named
	 * in setTelephonyEventPayloadType, and must differ from mOpusPayloadType (116) so that the two
	 * payloads can be told apart.
	 */
	private static final int JALTATIA_VOIP_DTMF_PAYLOAD_TYPE_DEFAULT = 120;
	/**
	 * These initial values can be overwritten by forceValuesForCustomModels, which the constructor
	 * runs after the field initializers.
	 */
	private EchoCancellationMode mEchoCancellationMode = EchoCancellationMode.DEFAULT;
	private EchoCancellationMobileMode mEchoCancellationMobileMode = EchoCancellationMobileMode.SPEAKERPHONE;
	private NoiseSuppressionMode mTransmitNoiseSuppressionMode = NoiseSuppressionMode.DEFAULT;
	private NoiseSuppressionMode mReceiveNoiseSuppressionMode = NoiseSuppressionMode.DEFAULT;
	private BackgroundNoiseGenerationMode mBackgroundNoiseGenerationMode = BackgroundNoiseGenerationMode.ON;
	private VoiceActivityDetectionMode mVoiceActivityDetectionMode = VoiceActivityDetectionMode.NORMAL;
	private AutomaticGainControlMode mTransmitAutomaticGainControlMode = AutomaticGainControlMode.DEFAULT;
	private AutomaticGainControlMode mReceiveAutomaticGainControlMode = AutomaticGainControlMode.OFF;
	private AutomaticGainControlConfiguration mAutomaticGainControlConfiguration = new AutomaticGainControlConfiguration();
	private boolean mDisableSilenceSup = true;
	private OpusCodecProfileMode mOpusCodecMode = OpusCodecProfileMode.WIDE_BAND;
	private boolean mMediaEncryptionEnabled = false;
	/**
	 * 46 is the DiffServ Expedited Forwarding code point, which is the usual marking for voice.
	 * The video class defaults to 34 instead.
	 */
	private int mDscpAudio = 46;
	private int mFirstPingInterval = 2;
	private int mPeriodicPingInterval = 15;
	/**
	 * The default audio ports are 1024 to 1535, which is 512 ports. The video defaults start at
	 * 1536, so the two ranges are adjacent and do not overlap. No setter checks that min is no
	 * greater than max.
	 */
	private int mMinPortRange = 1024;
	private int mMaxPortRange = 1535;
	private int mDtmfPayloadType = JALTATIA_VOIP_DTMF_PAYLOAD_TYPE_DEFAULT;
	private int mOpusPayloadType = 116;
	/**
	 * Both codec lists start empty rather than null, so the getters return zero-length arrays
	 * until a list is set.
	 */
	private List <Integer> mCodecList = new Vector<Integer>();
	private List<AudioCodec> mAudioCodecList = new Vector<AudioCodec>();
	private String mToneFilePath = "";
	/**
	 * Null means no DSCP precedence configuration has been set. equals treats two nulls as equal.
	 */
	private DSCPPrecedenceConfiguration mDSCPConfig = null;
	private Layer2PriorityMarking mLayer2Priority = Layer2PriorityMarking.BEST_EFFORT;


	public VoIPConfigurationAudio() {
		// This runs after every field initializer, so the model overrides replace the defaults.
		// Any setter called after construction still takes precedence over them.
		forceValuesForCustomModels();
	}

	/**
	 * Overrides VoIP engine parameters for specific mobile device models.
	 */
	private void forceValuesForCustomModels() {
		// The model string is matched exactly and case-sensitively. Any other model keeps the
		// field defaults unchanged.
		String model = Build.MODEL;
		int modelcode = -1;
		switch (model) {
			case "SM-G930W8":
				modelcode = 0;
				break;
			case "SM-G950U":
				modelcode = 1;
				break;
			case "SM-G935W8":
				modelcode = 2;
				break;
			case "SM-A320FL":
				modelcode = 3;
				break;
			case "SM-A720F":
				modelcode = 4;
				break;
		}
		// Every listed model gets the same pair of overrides. A model added to the switch with a
		// new code must also be added to this test, or it will have no effect.
		if(modelcode == 0 || modelcode == 1 || modelcode == 2 || modelcode == 3 || modelcode == 4) {
			mEchoCancellationMode = EchoCancellationMode.MOBILE;
			mTransmitNoiseSuppressionMode = NoiseSuppressionMode.HIGH_SUPPRESSION;
		}
	}

	/**
	 * Sets echo cancellation mode. One of:
	 * <ul>
	 * <li>EchoCancellationMode.OFF</li>
	 * <li>EchoCancellationMode.DEFAULT</li>
	 * <li>EchoCancellationMode.CONF</li>
	 * <li>EchoCancellationMode.MOBILE</li>
	 * <li>EchoCancellationMode.CONF_CAPTURE</li>
	 * <li>EchoCancellationMode.AES</li>
	 * <li>MobileServices Only: EchoCancellationMode.CONF_MOBILE_REPORT_AES</li>
	 * <li>MobileServices Only: EchoCancellationCorrection.MOBILE_REPORT_AES</li>
	 * <li>MobileServices Only: EchoCancellationCorrection.MOBILE_REPORT_CONF_AES</li>
	 * </ul>
	 *
	 * @param mode the echo cancellation mode
	 */
	public void setEchoCancellationMode(EchoCancellationMode mode){
		mEchoCancellationMode = mode;
	}

	/**
	 * Gets echo cancellation mode.
	 */
	public EchoCancellationMode getEchoCancellationMode(){
		return mEchoCancellationMode;
	}

	/**
	 * Sets echo cancellation mobile mode. One of:
	 * <ul>
	 * <li>EchoCancellationMobileMode.SPEAKERPHONE</li>
	 * <li>EchoCancellationMobileMode.LOUDSPEAKER</li>
	 * <li>EchoCancellationMobileMode.EARPIECE</li>
	 * </ul>
	 *
	 * @param mode the echo cancellation mobile mode
	 */
	public void setEchoCancellationMobileMode(EchoCancellationMobileMode mode){
		mEchoCancellationMobileMode = mode;
	}

	/**
	 * Gets echo cancellation mobile mode.
	 */
	public EchoCancellationMobileMode getEchoCancellationMobileMode(){
		return mEchoCancellationMobileMode;
	}

	/**
	 * Sets noise suppression mode for local capture. One of:
	 * <ul>
	 * <li>NoiseSuppressionMode.OFF</li>
	 * <li>NoiseSuppressionMode.LOW_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.MODERATE_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.VERY_HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.CONF</li>
	 * <li>NoiseSuppressionMode.GIPS_LOW_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_MODERATE_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_VERY_HIGH_SUPPRESSION</li>
	 * </ul>
	 *
	 * If mode is set to NoiseSuppressionMode.DEFAULT, Jaltatia Session Service
	 * will decide the appropriate Transmit noise suppression as per the platform.
	 *
	 * @param mode the noise suppression mode
	 */
	public void setTransmitNoiseSuppressionMode(NoiseSuppressionMode mode){
		mTransmitNoiseSuppressionMode = mode;
	}

	/**
	 * Gets the noise suppression mode for local capture.
	 */
	public NoiseSuppressionMode getTransmitNoiseSuppressionMode(){
		return mTransmitNoiseSuppressionMode;
	}

	/**
	 * <b>This API is reserved for future use.</b><br>
	 * Sets noise suppression mode for capture for decoded signal. One of:
	 * <ul>
	 * <li>NoiseSuppressionMode.OFF</li>
	 * <li>NoiseSuppressionMode.LOW_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.MODERATE_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.VERY_HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.CONF</li>
	 * <li>NoiseSuppressionMode.GIPS_LOW_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_MODERATE_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_HIGH_SUPPRESSION</li>
	 * <li>NoiseSuppressionMode.GIPS_VERY_HIGH_SUPPRESSION</li>
	 * </ul>
	 *
	 * @param mode the noise suppression mode
	 */
	public void setReceiveNoiseSuppressionMode(NoiseSuppressionMode mode){
		mReceiveNoiseSuppressionMode = mode;
	}

	/**
	 * Gets the noise suppression mode for capture for decoded signal.
	 */
	public NoiseSuppressionMode getReceiveNoiseSuppressionMode(){
		// On the Vantage platform this getter always reports OFF, whatever was stored. The stored
		// value is kept and returned again if the platform check is false.
		if(MediaServicesInstance.IsVantagePlatform()) {
			return NoiseSuppressionMode.OFF;
		}
		else {
			return mReceiveNoiseSuppressionMode;
		}
	}

	/**
	 * Sets background noise generation mode.
	 *
	 * One of:
	 * <ul>
	 * <li>BackgroundNoiseGenerationMode.OFF</li>
	 * <li>BackgroundNoiseGenerationMode.ON</li>
	 * </ul>
	 *
	 * @param mode the noise generation mode
	 */
	public void setBackgroundNoiseGenerationMode(BackgroundNoiseGenerationMode mode){
		mBackgroundNoiseGenerationMode = mode;
	}

	/**
	 * Gets background noise generation mode.
	 */
	public BackgroundNoiseGenerationMode getBackgroundNoiseGenerationMode(){
		// On the Vantage platform this getter always reports OFF, so the ON default never reaches
		// the engine there.
		if(MediaServicesInstance.IsVantagePlatform()) {
			return BackgroundNoiseGenerationMode.OFF;
		}
		else {
			return mBackgroundNoiseGenerationMode;
		}
	}

	/**
	 * Sets voice activity detection mode.
	 *
	 * One of:
	 * <ul>
	 * <li>VoiceActivityDetectionMode.OFF</li>
	 * <li>VoiceActivityDetectionMode.LIGHT</li>
	 * <li>VoiceActivityDetectionMode.NORMAL</li>
	 * <li>VoiceActivityDetectionMode.AGGRESSIVE</li>
	 * <li>VoiceActivityDetectionMode.VERY_AGGRESSIVE</li>
	 * <li>VoiceActivityDetectionMode.GIPS</li>
	 * <li>VoiceActivityDetectionMode.GIPS_AGGRESSIVE</li>
	 * </ul>
	 *
	 * If mode is set to VoiceActivityDetectionMode.DEFAULT, Jaltatia Session Service
	 * will decide the appropriate VoiceActivityDetectionMode as per the platform.
	 *
	 * @param mode the voice activity detection mode
	 */
	public void setVoiceActivityDetectionMode(VoiceActivityDetectionMode mode){
		mVoiceActivityDetectionMode = mode;
	}

	/**
	 * Gets voice activity detection mode.
	 */
	public VoiceActivityDetectionMode getVoiceActivityDetectionMode(){
		return mVoiceActivityDetectionMode;
	}

		/**
		 * Sets the Automatic gain control mode for capture. One of:
		 * <ul>
		 * <li>AutomaticGainControlMode.OFF</li>
		 * <li>AutomaticGainControlMode.ANALOG</li>
		 * <li>AutomaticGainControlMode.DIGITAL</li>
		 * <li>AutomaticGainControlMode.CONF</li>
		 * </ul>
		 *
		 * @param mode the the Automatic gain control mode for capture
		 */
	public void setTransmitAutomaticGainControlMode(AutomaticGainControlMode mode){
		mTransmitAutomaticGainControlMode = mode;
	}

	/**
	 * Gets the Automatic gain control mode for capture.
	 */
	public AutomaticGainControlMode getTransmitAutomaticGainControlMode(){
		return mTransmitAutomaticGainControlMode;
	}

	/**
	 * <b>This API is reserved for future use.</b>
	 * Sets the Automatic gain control mode for capture for decoded signal. One of:
	 * <ul>
	 * <li>AutomaticGainControlMode.OFF</li>
	 * <li>AutomaticGainControlMode.ANALOG</li>
	 * <li>AutomaticGainControlMode.DIGITAL</li>
	 * <li>AutomaticGainControlMode.CONF</li>
	 * </ul>
	 *
	 * @param mode Automatic gain control mode for capture for decoded signal
	 */
	public void setReceiveAutomaticGainControlMode(AutomaticGainControlMode mode){
		mReceiveAutomaticGainControlMode = mode;
	}

	/**
	 * Gets the Automatic gain control mode for capture for decoded signal.
	 */
	public AutomaticGainControlMode getReceiveAutomaticGainControlMode(){
		// On the Vantage platform this getter always reports OFF, whatever was stored.
		if(MediaServicesInstance.IsVantagePlatform()) {
			return AutomaticGainControlMode.OFF;
		}
		else {
			return mReceiveAutomaticGainControlMode;
		}
	}

	/**
	 * Sets the Automatic gain control parameter.
	 * @param isLimiterEnabled enable/disable limiter
	 * @param targetLeveldBOv target level in dBOv
	 * @param digitalCompressionGaindB digital compression gain in dB
	 */
	public void setAutomaticGainControlConfiguration(boolean isLimiterEnabled, int targetLeveldBOv, int digitalCompressionGaindB){
		// This changes the current configuration object in place rather than replacing it. Any
		// reference obtained from getAutomaticGainControlConfiguration, or passed to the other
		// overload, sees these changes too.
		mAutomaticGainControlConfiguration.setLimiterEnabled(isLimiterEnabled);
		mAutomaticGainControlConfiguration.setTargetLeveldBOv(targetLeveldBOv);
		mAutomaticGainControlConfiguration.setDigitalCompressionGaindB(digitalCompressionGaindB);
	}

	/**
	 * Sets AutomaticGainControl Configuration parameters.
	 * @param agcConfig
	 */
	public void setAutomaticGainControlConfiguration(AutomaticGainControlConfiguration agcConfig){
		// This keeps the caller's object itself, not a copy, so later changes the caller makes to
		// it show through here. A null makes the three-argument overload throw
		// NullPointerException.
		mAutomaticGainControlConfiguration = agcConfig;
	}

	/**
	 * Gets AutomaticGainControl Configuration parameters.
	 */
	public AutomaticGainControlConfiguration getAutomaticGainControlConfiguration(){
		return mAutomaticGainControlConfiguration;
	}

	/**
	 * Configures Voice Activity Detection (VAD).  If the VAD option is enabled
	 * and the device from which you are sending audio supports this feature,
	 * silence in the audio will be filtered out, using up less bandwidth than would
	 * otherwise be required.
	 * @param val
	 */
	public void setDisableSilenceSup(boolean val){
		// True means silence suppression is turned off, which is the default.
		mDisableSilenceSup = val;
	}

	/**
	 * Gets VoIPConfigurationAudio DisableSilenceSup parameter setting.
	 */
	public boolean getDisableSilenceSup(){
		return mDisableSilenceSup;
	}

	/**
	 * Set the Opus codec payload type. This is applicable when codec payload type is negotiated
	 * in fixed mode. Opus payload type will be constant in this mode. Its in dynamic payload
	 * type range (96 - 127).
	 * @param type
	 */
	public void setOpusPayloadType(int type) {
		// No range check is made. Values outside 96 to 127, or equal to the telephony-event type,
		// are stored as given.
		mOpusPayloadType = type;
	}

	/**
	 * Get the Opus codec payload type.
	 */
	public int getOpusPayloadType() {
		return mOpusPayloadType;
	}

	/**
	 * Set the Opus codec mode
	 * @param opusCodecMode
	 */
	public void setOpusMode(OpusCodecProfileMode opusCodecMode) {
		mOpusCodecMode = opusCodecMode;
	}

	/**
	 * Get Opus codec mode type.
	 */
	public OpusCodecProfileMode getOpusMode() {
		return mOpusCodecMode;
	}

	/**
	 * Set the media encryption enabled
	 * @param enabled
	 */
	public void setMediaEncryptionEnabled(boolean enabled) {
		mMediaEncryptionEnabled = enabled;
	}

	/**
	 * Get the media encryption is enabled or not
	 */
	public boolean getMediaEncryptionEnabled() {
		return mMediaEncryptionEnabled;
	}

	/**
	 * Set the DSCP configuration
	 * @param dscpConfig
	 */
	public void setDSCPPrecedenceConfiguration(DSCPPrecedenceConfiguration dscpConfig) {
		mDSCPConfig = dscpConfig;
	}

	/**
	 * Get the DSCP configuration
	 * @return
	 */
	public DSCPPrecedenceConfiguration getDSCPPrecedenceConfiguration() {
		return mDSCPConfig;
	}

	/**
	 * Sets the Differentiated Service Code Point (DSCP) value for the source IP Audio for an outgoing call.
	 * @param val
	 */
	public void setDscpAudio(int val){
		mDscpAudio = val;
	}

	/**
	 * Gets the Differentiated Service Code Point (DSCP) value for the source IP Audio for an outgoing call.
	 * @return
	 */
	public int getDscpAudio(){
		return mDscpAudio;
	}

	/**
	 * Sets the first ping interval in seconds.
	 * @param val
	 */
	public void setFirstPingInterval(int val){
		mFirstPingInterval = val;
	}

	/**
	 * Gets the first ping interval value
	 * @return
	 */
	public int getFirstPingInterval(){
		return mFirstPingInterval;
	}

		/**
		 * Sets the periodic ping interval in seconds; the interval between RTP pings.
		 * @param val
		 */
	public void setPeriodicPingInterval(int val){
		mPeriodicPingInterval = val;
	}
	
	/**
	 * Gets the periodic ping interval in seconds.
	 * @return
	 */
	public int getPeriodicPingInterval(){
		return mPeriodicPingInterval;
	}

	/**
	 * Sets the Min port range
	 * @param val
	 */
	public void setMinPortRange(int val){
		mMinPortRange = val;
	}
	
	/**
	 * Gets the Min port range
	 * @return
	 */
	public int getMinPortRange(){
		return mMinPortRange;
	}	

	/**
	 * Sets the Max port range
	 * @param val
	 */
	public void setMaxPortRange(int val){
		mMaxPortRange = val;
	}
	
	/**
	 * Gets the Max port range
	 * @return
	 */
	public int getMaxPortRange(){
		return mMaxPortRange;
	}

	/**
	 * The RTP Telephony Event Payload type which is used for sending Dual-Tone Multi-Frequency (DTMF) during a call.
	 * In Jaltatia Aura Communication Manager, this payload type must exist in both the Signalling group and within the IP codec settings.
	 * The values between 96 and 127 are the valid dynamic payload types.
	 * @param val
	 */
	public void setTelephonyEventPayloadType(int val){
		// No range check is made. The value is stored as given.
		mDtmfPayloadType = val;
	}

	/**
	 * Gets the Telephony Event Payload type for RTP.
	 * @return
	 */
	public int getTelephonyEventPayloadType(){
		return mDtmfPayloadType;
	}
	
	/**
	 * Sets the list of codecs supported by the application. If the list is not set,
	 * media services will report a full set of its own supported codecs as configured by
	 * {@link IMediaControllerWrapper#setPermittedAudioCodecs(List)}. The ordering of codecs in this list governs the
	 * priority of any codecs that are negotiated when a call is placed.
	 * Note: The codec list will be restricted to codecs supported by the media engine
	 * @param newCodecList
	 */
	public void setCodecList(List<Integer> newCodecList) {
		// A null argument fails this test, so null leaves the previous list in place instead of
		// clearing it. Pass an empty list to clear it.
		if(newCodecList instanceof List) {
			// The list is copied, so later changes to the caller's list do not affect this
			// configuration. Its order sets the negotiation priority.
			mCodecList=new Vector<Integer>(newCodecList);
		}
	}

	/**
	 * Gets the list of codecs that the application can support.
	 * The order in which the following codecs are reported is unimportant.
	 * @return
	 */
	public int[] getCodecList() {
		int[] codec = new int[mCodecList.size()];
		for(int i = 0; i< mCodecList.size(); i++){
			// Each Integer is unboxed, so a null element in the stored list throws
			// NullPointerException here.
			codec[i] = mCodecList.get(i);
		}
		return codec;
	}

	/**
	 * Sets the list of codecs supported by the application. If the list is not set,
	 * SDK will report a full set of its own supported codecs as configured by
	 * {@link IMediaControllerWrapper#setPermittedAudioCodecs(List)}.
	 * @param newCodecList
	 */
	public void setAudioCodecList(List<AudioCodec> newCodecList) {
		// A null argument leaves the previous list in place, because null fails this instanceof
		// test.
		if( newCodecList instanceof List ) {
			// The list is copied, but the AudioCodec elements themselves are shared with the
			// caller.
			mAudioCodecList = new Vector<AudioCodec>(newCodecList);
		}
	}

	/**
	 * Gets the list of audio codecs that the application can support.
	 * The order in which the following codecs are reported is unimportant.
	 * @return
	 */
	public AudioCodec[] getAudioCodecList() {
		// This returns a new array each call, so writing into it does not alter this
		// configuration.
		AudioCodec[] audioCodecs = new AudioCodec[mAudioCodecList.size()];
		for( int i=0; i < mAudioCodecList.size() ; i++ ) {
			audioCodecs[i] = mAudioCodecList.get(i);
		}
		return audioCodecs;
	}

	/**
	 * To set path of the file to be used for tone generation.
	 * @param path file path
	 */
	public void setToneFilePath(String path) {
		mToneFilePath = path;
	}

	/**
	 * Get the path of the file to be used for tone generation.
	 */
	public String getToneFilePath() {
		return mToneFilePath;
	}

	/**
	 * Set the layer 2 priority marking value for audio packets.
	 * The default is {@link Layer2PriorityMarking#BEST_EFFORT}.
	 *
	 * @param priority layer 2 priority marking value
	 */
	public void setLayer2Marking(Layer2PriorityMarking priority) {
		mLayer2Priority = priority;
	}

	/**
	 * Get the current layer 2 priority marking value for audio packets.
	 */
	public Layer2PriorityMarking getLayer2Marking() {
		return mLayer2Priority;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 *
	 * @return {@code true} if the other object is "equal to" this one,
	 *     otherwise {@code false}
	 */
	@Override
	public boolean equals(Object other) {
		// The receive-side modes are compared by their stored fields, not by their getters. On the
		// Vantage platform two configurations can therefore differ here even though their getters
		// return the same values.
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		if (!(other instanceof VoIPConfigurationAudio)) {
			return false;
		}

		VoIPConfigurationAudio otherConfig = (VoIPConfigurationAudio) other;
		// The enum and primitive fields are compared with != because enum constants are
		// singletons. Reference comparison is exact for them.
		if (mEchoCancellationMode != otherConfig.mEchoCancellationMode ||
				mEchoCancellationMobileMode != otherConfig.mEchoCancellationMobileMode ||
				mTransmitNoiseSuppressionMode != otherConfig.mTransmitNoiseSuppressionMode ||
				mReceiveNoiseSuppressionMode != otherConfig.mReceiveNoiseSuppressionMode ||
				mBackgroundNoiseGenerationMode != otherConfig.mBackgroundNoiseGenerationMode ||
				mVoiceActivityDetectionMode != otherConfig.mVoiceActivityDetectionMode ||
				mTransmitAutomaticGainControlMode != otherConfig.mTransmitAutomaticGainControlMode ||
				mReceiveAutomaticGainControlMode != otherConfig.mReceiveAutomaticGainControlMode ||
				mDisableSilenceSup != otherConfig.mDisableSilenceSup ||
				mOpusCodecMode != otherConfig.mOpusCodecMode ||
				mMediaEncryptionEnabled != otherConfig.mMediaEncryptionEnabled ||
				mDscpAudio != otherConfig.mDscpAudio ||
				mFirstPingInterval != otherConfig.mFirstPingInterval ||
				mPeriodicPingInterval != otherConfig.mPeriodicPingInterval ||
				mMinPortRange != otherConfig.mMinPortRange ||
				mMaxPortRange != otherConfig.mMaxPortRange ||
				mDtmfPayloadType != otherConfig.mDtmfPayloadType ||
				mOpusPayloadType != otherConfig.mOpusPayloadType ||
				mLayer2Priority != otherConfig.mLayer2Priority) {
			return false;
		}
		else if (mAutomaticGainControlConfiguration == null) {
			if (otherConfig.mAutomaticGainControlConfiguration != null) {
				return false;
			}
		}
		else if (!mAutomaticGainControlConfiguration.equals(otherConfig.mAutomaticGainControlConfiguration)) {
			return false;
		}
		if (mToneFilePath == null) {
			if (otherConfig.mToneFilePath != null) {
				return false;
			}
		}
		else if (!mToneFilePath.equals(otherConfig.mToneFilePath)) {
			return false;
		}
		if (mDSCPConfig == null) {
			if (otherConfig.mDSCPConfig != null) {
				return false;
			}
		}
		else if (!mDSCPConfig.equals(otherConfig.mDSCPConfig)) {
			return false;
		}
		// The list comparison is order-sensitive, because codec order carries negotiation
		// priority. The same codecs in a different order are therefore not equal.
		if (mCodecList == null) {
			if (otherConfig.mCodecList != null) {
				return false;
			}
		}
		else if (!mCodecList.equals(otherConfig.mCodecList)) {
			return false;
		}
		if (mAudioCodecList == null) {
			if (otherConfig.mAudioCodecList != null) {
				return false;
			}
		}
		else if (!mAudioCodecList.equals(otherConfig.mAudioCodecList)) {
			return false;
		}
		return true;
	}
}
