package com.jaltatia.clientservices.media;

import com.jaltatia.clientservices.common.Layer2PriorityMarking;

/**
 * Holds video configuration parameters to be used by the media engine. At startup these values may be set
 * from {@link VoIPConfigurationWrapper} and updated at runtime by calling
 * {@link IMediaControllerWrapper#setVoIPConfigurationVideo(VoIPConfigurationVideo)} with an
 * updated VoIPConfigurationVideo object  prior to creating a session.
 *
 * @see IMediaControllerWrapper
 * @see VoIPConfigurationWrapper
 */
public class VoIPConfigurationVideo {
	private boolean mEnabled = true;
	private boolean mCpuAdaptiveVideoEnabled = true;
	/**
	 * 34 is the DiffServ AF41 code point, which is commonly used for interactive video. Audio
	 * defaults to 46.
	 */
	private int mDscpVideo = 34;
	private int mFirstVideoPingInterval = 2;
	private int mPeriodicVideoPingInterval = 15;
	/**
	 * The default video ports are 1536 to 2047, which is 512 ports directly after the audio
	 * default range of 1024 to 1535. No setter checks that min is no greater than max.
	 */
	private int mMinPortRange = 1536;
	private int mMaxPortRange = 2047;
	/**
	 * These limits are in kbps. The cellular limit (512) is lower than the any-network limit
	 * (1280).
	 */
	private int mAnyNetworkBandwidthLimitKbps = 1280;
	private int mCellularNetworkBandwidthLimitKbps = 512;
	private boolean mEnableMultipleVideoStreamSupport = false;
	private BfcpTransportMode mBfcpMode = BfcpTransportMode.DISABLED;
	private CongestionControlAlgorithm mCongestionControlAlgorithm = CongestionControlAlgorithm.GOOGLE;
	private MaxVideoResolution mMaxVideoResolution = MaxVideoResolution.MAX_AUTO;
	private ForwardErrorCorrection mForwardErrorCorrection = ForwardErrorCorrection.NONE;
	private VideoCodecVendor mVideoCodecVendor = VideoCodecVendor.RADVISION;
	/**
	 * Null means no DSCP precedence configuration has been set. equals treats two nulls as equal.
	 */
	private DSCPPrecedenceConfiguration mDSCPConfig = null;
	private boolean mH264HighProfileEnabled = true;
	private Layer2PriorityMarking mLayer2Priority = Layer2PriorityMarking.BEST_EFFORT;

	/**
	 * Enable/disable video calls. If enabled, the user may choose to make a video call or an audio-only call.
	 * If disabled, user is only allowed to make audio-only calls.
	 * @param val
	 */
	public void setEnabled(boolean val){
		mEnabled = val;
	}
	
	/**
	 * Tests if video is enabled for calls.
	 * @return
	 */
	public boolean isEnabled(){
		return mEnabled;
	}

	/**
	 * Enable/disable adaptive video capture based on CPU device capability and usage.
	 * If enabled and the CPU is too busy or does not support the requested video
	 * capture format, incoming video frames are down-sampled and transmitted at a lower resolution.
	 * If disabled, CPU adaptive video is not done.
	 * @param val
	 */
	public void setCpuAdaptiveVideoEnabled(boolean val){
		mCpuAdaptiveVideoEnabled = val;
	}
	
	/**
	 * Tests if CPU adaptive video is enabled or not.
	 * @return
	 */
	public boolean isCpuAdaptiveVideoEnabled(){
		return mCpuAdaptiveVideoEnabled;
	}

	/**
	 * Set the Differentiated Service Code Point (DSCP) value for source IP video
	 * for an outgoing call.
	 * @param val
	 */
	public void setDscpVideo(int val){
		mDscpVideo = val;
	}
	
	/**
	 * Gets the DSCP value for source IP video.
	 * @return
	 */
	public int getDscpVideo(){
		return mDscpVideo;
	}

	/**
	 * Set the first Video Ping Interval value
	 * @param val
	 */
	public void setFirstVideoPingInterval(int val){
		mFirstVideoPingInterval = val;
	}
	
	/**
	 * Gets the first Video Ping Interval value
	 * @return
	 */
	public int getFirstVideoPingInterval(){
		return mFirstVideoPingInterval;
	}

	/**
	 * Set the periodic Video Ping Interval value
	 * @param val
	 */
	public void setPeriodicVideoPingInterval(int val){
		mPeriodicVideoPingInterval = val;
	}
	
	/**
	 * Gets the periodic Video Ping Interval value
	 * @return
	 */
	public int getPeriodicVideoPingInterval(){
		return mPeriodicVideoPingInterval;
	}

	/**
	 * Set the min port range
	 * @param val
	 */
	public void setMinPortRange(int val){
		mMinPortRange = val;
	}
	
	/**
	 * Gets the min port range
	 * @return
	 */
	public int getMinPortRange(){
		return mMinPortRange;
	}

	/**
	 * Set the Max port range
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
	 * Set the maximum bandwidth limit to any network in Kbps.
	 * @param val
	 */
	public void setAnyNetworkBandwidthLimitKbps(int val){
		mAnyNetworkBandwidthLimitKbps = val;
	}
	
	/**
	 * Gets the maximum bandwidth limit to any network in Kbps
	 * @return
	 */
	public int getAnyNetworkBandwidthLimitKbps() {
		return mAnyNetworkBandwidthLimitKbps;
	}

	/**
	 * Set the maximum bandwidth limit to cellular network in Kbps.
	 * @param val
	 */
	public void setCellularNetworkBandwidthLimitKbps(int val){
		mCellularNetworkBandwidthLimitKbps = val;
	}

	/**
	 * Get the maximum bandwidth limit to cellular network in Kbps
	 * @return
	 */
	public int getCellularNetworkBandwidthLimitKbps() {
		return mCellularNetworkBandwidthLimitKbps;
	}

	/**
	 * Enable/disable multiple video stream support. If set to true, multiple video stream is supported.
	 *
	 * Default is false.
	 * By enabling multiple video streams, more options of video layout in a conference will be available,
	 * such as 3x3 etc. but there is an impact on CPU utilization.
	 *
	 * @param enable
	 */
	public void setEnableMultipleVideoStreamSupport(boolean enable){
		mEnableMultipleVideoStreamSupport = enable;
	}

	/**
	 * Tests if multiple video stream support is enabled.
	 * @return
	 */
	public boolean isMultipleVideoStreamSupport(){
		return mEnableMultipleVideoStreamSupport;
	}

	/**
	 * Sets Binary Floor Control Protocol (BFCP) for Transport mode of the data session. One of:
	 * <ul>
	 * <li>BfcpTransportMode.DISABLED</li>
	 * <li>BfcpTransportMode.UDP</li>
	 * <li>BfcpTransportMode.TCP_REQUEST</li>
	 * <li>BfcpTransportMode.TCP_RESPONSE</li>
	 * </ul>
	 * Where the Transport layer protocol supported by the FloorControlClient
	 * to be used for transmitting the BFCP messages to the Floor Control Server.
	 * <ul>
	 * <li>Choosing UDP means that BFCP messages will be transported over UDP.</li>
	 * <li>Choosing TCP_REQUEST means that BFCP messages will be transported over TCP
	 * with the FloorControlClient in the role of Requester.</li>
	 * <li>Choosing TCP_RESPONSE means that BFCP messages will be transported over TCP
	 * with the FloorControlClient in the role of Responder</li>
	 * <li>Choosing DISABLED means that Floor Control mechanism is disabled.</li>
	 * </ul>
	 *
	 * @param mode BFCP transport mode
	 */
	public void setBfcpMode(BfcpTransportMode mode){
		mBfcpMode = mode;
	}

	/**
	 * Gets the BFCP Transport mode of the data session.
	 *
	 * @return BFCP transport mode
	 */
	public BfcpTransportMode getBfcpTransportMode(){
		return mBfcpMode;
	}

	/**
	 * Gets the BFCP Transport mode of the data session.
	 *
	 * @return BFCP transport mode
	 * @deprecated Please use {@link #getBfcpTransportMode()}
	 */
	@Deprecated
	public String getBfcpMode(){
		// This returns the enum constant name, for example "DISABLED" by default. It throws
		// NullPointerException if the mode was set to null.
		return mBfcpMode.name();
	}

	/**
	 * Sets the outgoing video congestion control algorithm to one of:
	 * <ul>
	 * <li>CongestionControlAlgorithm.OFF</li>
	 * <li>CongestionControlAlgorithm.JALTATIA</li>
	 * <li>CongestionControlAlgorithm.GOOGLE</li>
	 * </ul>
	 * Calling this function updates the outgoing video congestion control algorithm param
	 * @param algorithm congestion control algorithm
	 */
	public void setCongestionControlAlgorithm(CongestionControlAlgorithm algorithm){
		mCongestionControlAlgorithm = algorithm;
	}

	/**
	 * Gets the video Congestion Control Algorithm value
	 * @return optional congestion control algorithms
	 */
	public CongestionControlAlgorithm getCongestionControlAlgorithmMode(){
		return mCongestionControlAlgorithm;
	}

	/**
	 * Gets the video Congestion Control Algorithm value
	 * @return optional congestion control algorithms
	 * @deprecated Please use {@link #getCongestionControlAlgorithmMode()}
	 */
	@Deprecated
	public String getCongestionControlAlgorithm(){
		// This returns the enum constant name, for example "GOOGLE" by default. It throws
		// NullPointerException if the algorithm was set to null.
		return mCongestionControlAlgorithm.name();
	}

	/**
	 * Sets the max video res mode value
	 * @param mode Max Video resolution mode
	 */
	public void setMaxVideoResolution(MaxVideoResolution mode){
		mMaxVideoResolution = mode;
	}


	/**
	 * Get The max video resolution mode value
	 * @return Max video resolution mode
	 */
	public MaxVideoResolution getMaxVideoResolutionMode(){
		return mMaxVideoResolution;
	}

	/**
	 * Get The max video resolution mode value
	 * @return Max video resolution mode
	 * @deprecated Please use {@link #getMaxVideoResolutionMode()}
	 */
	@Deprecated
	public String getMaxVideoResolution(){
		// This returns the enum constant name, for example "MAX_AUTO" by default. It throws
		// NullPointerException if the mode was set to null.
		return mMaxVideoResolution.name();
	}

	/**
	 * Sets video codec input for the calls
	 * @param codecVendor codec vendor
	 */
	public void setVideoCodecVendor(VideoCodecVendor codecVendor) {
		mVideoCodecVendor = codecVendor;
	}

	/**
	 * Gets the vendor type
	 * @return the vendor
	 */
	public VideoCodecVendor getVideoCodecVendor() {
		return mVideoCodecVendor;
	}

	/**
	 * Enable/disable video Forward Error Correction (FEC).
	 * If enabled, video scrambling will be enabled. Possible additional parameters are:<br>
	 * packets-per-group – integer<br>
	 * payload-type - integer<br>
	 * Otherwise, video scrambling will be disabled.<br>
	 * The default is disabled.<br>
	 * Possible values:
	 * <ul>
	 * <li>ForwardErrorCorrection.NONE</li>
	 * <li>ForwardErrorCorrection.SCRAMBLED</li>
	 * </ul>
	 * @param forwardErrorCorrection forward error correction
	 */
	public void setForwardErrorCorrection(ForwardErrorCorrection forwardErrorCorrection) {
		mForwardErrorCorrection = forwardErrorCorrection;
	}

	/**
	 * Gets the enablement mode of the forward error correction 
	 * @return forward error correction enablement mode
	 */
	public ForwardErrorCorrection getForwardErrorCorrectionMode() {
		return mForwardErrorCorrection;
	}

	/**
	 * Gets the enablement mode of the forward error correction
	 * @return forward error correction enablement mode
	 * @deprecated Please use {@link #getForwardErrorCorrectionMode()}
	 */
	@Deprecated
	public String getForwardErrorCorrection() {
		// This returns the enum constant name, for example "NONE" by default. It throws
		// NullPointerException if the value was set to null.
		return mForwardErrorCorrection.name();
	}

	/**
	 * Set the DSCP configuration
	 * @param dscpConfig
	 */
	public void setDSCPPrecedenceConfiguration(DSCPPrecedenceConfiguration dscpConfig) {
		// This keeps the caller's object itself, not a copy, so later changes the caller makes to
		// it show through here.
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
	 * Set the H264 high profile mode
	 * @param enabled
	 */
	public void setH264HighProfileEnabled(boolean enabled) {
		mH264HighProfileEnabled = enabled;
	}

	/**
	 * Get the H264 high profile mode
	 * @return
	 */
	public boolean getH264HighProfileEnabled() {
		return mH264HighProfileEnabled;
	}

	/**
	 * Set the layer 2 priority marking value for video packets.
	 * The default is {@link Layer2PriorityMarking#BEST_EFFORT}.
	 *
	 * @param priority Layer 2 priority marking value
	 */
	public void setLayer2Marking(Layer2PriorityMarking priority) {
		mLayer2Priority = priority;
	}

	/**
	 * Get the current layer 2 priority marking value for video packets.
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
		if (other == null)
			return false;
		if (this == other)
			return true;
		if (!(other instanceof VoIPConfigurationVideo))
			return false;

		VoIPConfigurationVideo otherConfig = (VoIPConfigurationVideo) other;
		// The enums are compared by reference, which is exact for enum constants. A null stored on
		// both sides also compares equal.
		if (mEnabled !=otherConfig.mEnabled ||
				mCpuAdaptiveVideoEnabled != otherConfig.mCpuAdaptiveVideoEnabled ||
				mDscpVideo != otherConfig.mDscpVideo ||
				mFirstVideoPingInterval != otherConfig.mFirstVideoPingInterval ||
				mPeriodicVideoPingInterval != otherConfig.mPeriodicVideoPingInterval ||
				mMinPortRange != otherConfig.mMinPortRange ||
				mMaxPortRange != otherConfig.mMaxPortRange ||
				mAnyNetworkBandwidthLimitKbps != otherConfig.mAnyNetworkBandwidthLimitKbps ||
				mCellularNetworkBandwidthLimitKbps != otherConfig.mCellularNetworkBandwidthLimitKbps ||
				mEnableMultipleVideoStreamSupport != otherConfig.mEnableMultipleVideoStreamSupport ||
				mBfcpMode != otherConfig.mBfcpMode ||
				mCongestionControlAlgorithm != otherConfig.mCongestionControlAlgorithm ||
				mMaxVideoResolution != otherConfig.mMaxVideoResolution ||
				mForwardErrorCorrection != otherConfig.mForwardErrorCorrection ||
				mVideoCodecVendor != otherConfig.mVideoCodecVendor ||
				mH264HighProfileEnabled != otherConfig.mH264HighProfileEnabled ||
				mLayer2Priority != otherConfig.mLayer2Priority) {
			return false;
		}
		else if (mDSCPConfig == null) {
			if (otherConfig.mDSCPConfig != null) {
				return false;
			}
		}
		else if (!mDSCPConfig.equals(otherConfig.mDSCPConfig)) {
			return false;
		}
		return true;
	}
}
