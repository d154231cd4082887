/*
 * Holds one signaling server's hostname, fixed at construction, and prints it inside braces for
 * logs.
 */
package com.jaltatia.clientservices.common;

/**
 * A signaling server the user connects to.
 */
public class SignalingServer
{
    private final String mHostname;

    public SignalingServer(String hostname)
    {
        mHostname = hostname;
    }

    public String getHostname()
    {
        return mHostname;
    }

    @Override
    public String toString()
    {
        // A null hostname prints as "null".
        return "SignalingServer {" + mHostname + "}";
    }
}
