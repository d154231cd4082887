package com.jaltatia.clientservices.media;

/**
 * Listener for record and play status, registered through
 * {@link AudioInterface#registerRecordPlayStatusListener}.
 */
public interface AudioRecordPlayStatusListener {
}
