package com.jaltatia.clientservices.media;

/**
 * An audio codec an application permits, listed in {@link VoIPConfigurationAudio#setAudioCodecList}.
 */
public class AudioCodec {
}
