/*
 * Java handle to a native frame source. It receives camera frames, either as one byte array or as
 * three strided planes with a millisecond timestamp, and forwards them to an optional local sink.
 * Native IDs are bound once when the class loads, and each instance creates its own native object.
 * Input and output formats and device rotation are set through native calls.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.VideoSink;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

public class VideoCaptureSource extends VideoSource {
    public final static int NV12 = 0x3231564e;
    static {
        initIDs();
    }

    public VideoCaptureSource() {
        createNativeObject();
    }

    public void destroy() {
        // Detaching the local sink first stops frames from reaching it before the native object is
        // released.
        setLocalVideoSink(null);
        super.destroy();
    }

    public native void handleVideoFrame(byte[] bytes, long timestampMS);
    public native void handleVideoFramePlanes(
            ByteBuffer plane0,
            int rowStride0,
            int colStride0,
            ByteBuffer plane1,
            int rowStride1,
            int colStride1,
            ByteBuffer plane2,
            int rowStride2,
            int colStride2,
            long timestampMS);

    public native void setLocalVideoSink(VideoSink videoSink);

    public native void setVideoDeviceRotation(int deviceRotation, int sensorRotation);
    public native void setVideoInputFormat(
        int inputFourcc,
        int inputWidth,
        int inputHeight);
    public native void setVideoOutputFormat(
        int outputFourcc,
        int outputWidth,
        int outputHeight,
        boolean bRotate
        );

    private native static void initIDs();
    private native void createNativeObject();
}
