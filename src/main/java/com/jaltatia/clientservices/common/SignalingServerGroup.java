package com.jaltatia.clientservices.common;

/**
 * The signaling servers of a user: built from the home server.
 */
public class SignalingServerGroup
{
	private final SignalingServer mServer;

	public SignalingServerGroup(SignalingServer server)
	{
		mServer = server;
	}

	@Override
	public String toString()
	{
		// Prints through the server's own toString, or "null" when none was given.
		return "SignalingServerGroup {" + mServer + "}";
	}
}
