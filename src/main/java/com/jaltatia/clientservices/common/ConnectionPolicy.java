package com.jaltatia.clientservices.common;

/**
 * Describes the configuration of the signaling connections.
 *
 * @see ConnectionPolicy
 * @hide
 */
public class ConnectionPolicy
{
	SignalingServerGroup  mSignalingServerGroup;
	SignalingEnvironment  mSignalingEnvironment;

	int  mCRLFPingInterval;
	int  mCRLFPingTimeout;
	int  mTCPKeepAliveInterval;
	int  mTCPKeepAliveCount;
	int  mInitialReconnectInterval;
	int  mLocalUDPPortMin;
	int  mLocalUDPPortMax;

	/**
	 * Constructs a ConnectionPolicy object with the given SignalingServerGroup.
	 */
	public ConnectionPolicy(SignalingServerGroup serverGroup)
	{
	 	mSignalingServerGroup = serverGroup;
		// The native call runs after the server group is set; each constructor calls it before
		// assigning anything else.
		initializeWithNativeConnectionPolicy();
	}

	/**
	 * Constructs a ConnectionPolicy object with the given SignalingServer.
	 */
	public ConnectionPolicy(SignalingServer server)
	{
	 	mSignalingServerGroup = new SignalingServerGroup(server);
		initializeWithNativeConnectionPolicy();
	}
	
	/**
	 * Constructs a ConnectionPolicy object with the given SignalingServerGroup and SignalingEnvironment
	 * objects.
	 */
	public ConnectionPolicy(SignalingServerGroup serverGroup, SignalingEnvironment env)
	{
	 	mSignalingServerGroup = serverGroup;
		initializeWithNativeConnectionPolicy();
		// The environment is assigned after the native initialization, so it is set whatever that
		// call leaves in this field.
		mSignalingEnvironment = env;
	}	

	/**
	 * Constructs a ConnectionPolicy object with the given SignalingServer and SignalingEnvironment
	 * objects.
	 */
	public ConnectionPolicy(SignalingServer server, SignalingEnvironment env)
	{
	 	mSignalingServerGroup = new SignalingServerGroup(server);
		initializeWithNativeConnectionPolicy();
		mSignalingEnvironment = env;
	}	

	/**
	 * Specifies the CRLF ping and TCP keep-alive policy.
	 */
	public void setOutboundPingPolicy(int interval_, int timeout_, int tcp_keepalive_interval, int tcp_keepAlive_count)
	{
		// All four values are replaced together; no range checks are done here.
		mCRLFPingInterval = interval_;
		mCRLFPingTimeout = timeout_;
		mTCPKeepAliveInterval = tcp_keepalive_interval;
		mTCPKeepAliveCount = tcp_keepAlive_count;
	}

	/**
	 * Specifies the initial reconnect interval.
	 */
	public void setInitialReconnectInterval(int interval_)
	{
		mInitialReconnectInterval = interval_;
	}

	/**
	 * Specifies the local UDP port min
	 */
	public void setLocalUDPPortMin(int localUDPPortMin_)
	{
		// Min and max are stored separately with no check that min is not above max.
		mLocalUDPPortMin = localUDPPortMin_;
	}

	/**
	 * Specifies the local UDP port max
	 */
	public void setLocalUDPPortMax(int localUDPPortMax_)
	{
		mLocalUDPPortMax = localUDPPortMax_;
	}

	/**
	 * Retrieves the CRLF ping interval
	 */
	public int getCRLFPingInterval()
	{
		return mCRLFPingInterval;
	}

	/**
	 * Retrieves the CRLF ping timeout
	 */
	public int getCRLFPingTimeout()
	{
		return mCRLFPingTimeout;
	}

	/**
	 * Retrieves the TCP Keep Alive Interval
	 */
	public int getTCPKeepAliveInterval() {
		return mTCPKeepAliveInterval;
	}

	/**
	 * Retrieves the TCP Keep Alive Count
	 */
	public int getTCPKeepAliveCount() {
		return mTCPKeepAliveCount;
	}

	/**
	 * Retrieves the initial reconnect interval.
	 */
	public int getInitialReconnectInterval()
	{
		return mInitialReconnectInterval;
	}

	/**
	 * Retrieves the local UDP port min.
	 */
	public int getLocalUDPPortMin()
	{
		return mLocalUDPPortMin;
	}

	/**
	 * Retrieves the local UDP port max.
	 */
	public int getLocalUDPPortMax()
	{
		return mLocalUDPPortMax;
	}

	/**
	 * Retrieves the SignalingServerGroup.
	 */
	public SignalingServerGroup getSignalingServerGroup()
	{
		return mSignalingServerGroup;
	}

	/**
	 * Returns string representation of this connection policy.
	 */
	@Override
	public String toString()
	{
		// The local UDP port range and the signaling environment are not included in this text.
		return 
			"ConnectionPolicy {" +
			"CRLF Ping(" +
			"interval=" + mCRLFPingInterval + " " +
			"timeout=" + mCRLFPingTimeout + ")" +
			" TCP Keep-Alive(" +
			"interval=" + mTCPKeepAliveInterval + " " +
			"count=" + mTCPKeepAliveCount + ")" +
			" initialReconnectInterval=" + mInitialReconnectInterval + " " +
			mSignalingServerGroup +
			"}";
	}

	private native void initializeWithNativeConnectionPolicy();
}
