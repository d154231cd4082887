package com.jaltatia.clientservices.media.gui;

/**
 * A consumer of video frames (a local preview layer or an encoder) with a native peer.
 */
public class VideoSink extends NativeObject {
}
