package com.jaltatia.clientservices.common;

/**
 * A signaling server the user connects to.
 */
public class SignalingServer
{
}
