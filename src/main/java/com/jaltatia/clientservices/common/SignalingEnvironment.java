package com.jaltatia.clientservices.common;

/**
 * The environment of the signaling servers, kept by a {@link ConnectionPolicy}.
 */
public class SignalingEnvironment
{
}
