/*
 * Common contract for the camera back ends that VideoCaptureController delegates to. Each back end
 * exposes its video source and accepts capture parameters. It reports requested and measured frame
 * rates, and it starts or switches cameras asynchronously, reporting the outcome through a
 * completion handler.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

interface ICameraCapturer extends Destroyable
{
    VideoSource getVideoSource();

    void setLocalVideoLayer(VideoLayerLocal videoLayer);

	void setParams(
		VideoCaptureController.Params parameters);

	VideoCaptureController.Params getParams();

	void setParamsTest(
		VideoCaptureController.Params parameters);

    int getRequestedCaptureFrameRate();

    int getRequestedDeliverFrameRate();

    int getMeasuredCaptureFrameRate();

    int getMeasuredDeliverFrameRate();

    boolean hasVideoCamera(
            VideoCamera videoCamera) throws VideoCaptureException;

    void useVideoCamera(
            VideoCamera videoCamera,
            VideoCaptureCompletionHandler completionHandler);
}
