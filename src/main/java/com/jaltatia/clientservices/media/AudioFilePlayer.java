package com.jaltatia.clientservices.media;

/**
 * A player of tone and audio files, made by {@link AudioInterface#createAudioFilePlayer}.
 */
public interface AudioFilePlayer {
}
