package com.jaltatia.clientservices.media.gui;

/**
 * A producer of video frames (a camera capture source or a decoder) with a native peer.
 */
public class VideoSource extends NativeObject {
}
