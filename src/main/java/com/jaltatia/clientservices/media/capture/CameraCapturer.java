/*
 * Drives video capture through the legacy android.hardware.Camera API on a dedicated HandlerThread
 * started in the constructor. useVideoCamera posts work to that thread. There, openVideoCamera
 * stops any running preview, opens the first camera with the requested facing and sets an NV21
 * preview with a size and fixed frame rate chosen from m_VideoCaptureParams. It then configures
 * the shared VideoCaptureSource's input and output formats and starts a VideoPreviewCallback.
 * Success or failure is reported on the main looper. destroy runs the same path with a null camera
 * to stop the preview, then quits the thread and destroys the source. The frame-rate getters read
 * whichever preview callback is current and return 0 when none is.
 */
package com.jaltatia.clientservices.media.capture;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * Use the Android Camera {@link android.hardware.Camera} to capture and deliver video frames to
 * the application.
 */
@SuppressWarnings("deprecation")
class CameraCapturer implements ICameraCapturer {
    private static final Logger mLog = Logger.getInstance(CameraCapturer.class);

    private final boolean m_bIsVantagePlatform = MediaServicesInstance.IsVantagePlatform();
    private final boolean m_bIsVantagePlatform3Eval = MediaServicesInstance
            .IsVantagePlatform3Eval();
    /**
     * The checks are nested in order, so the 3Eval case wins over the general platform case: 3Eval
     * gives p720_30, other platforms where IsVantagePlatform() is true give p360_30, and
     * everything else gives p272_30.
     */
    private final VideoCaptureController.Params m_DefaultVideoCaptureParams = m_bIsVantagePlatform3Eval
            ? VideoCaptureController.Params.p720_30
            : m_bIsVantagePlatform
            ? VideoCaptureController.Params.p360_30
            : VideoCaptureController.Params.p272_30;

    private VideoCaptureController.Params m_VideoCaptureParams = m_DefaultVideoCaptureParams;
    /**
     * Completion handlers passed to useVideoCamera always run on the main looper through this
     * handler.
     */
    private Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private Handler m_captureHandler = null;
    /**
     * Both are created by startCaptureThread and cleared by stopCaptureThread. While they are
     * null, useVideoCamera does nothing.
     */
    private HandlerThread m_captureHandlerThread = null;

    private VideoCaptureSource m_VideoCaptureSource = new VideoCaptureSource();

    /**
     * Non-null only while a preview is running. It is replaced on the capture thread and read from
     * other threads by the frame-rate getters.
     */
    private VideoPreviewCallback m_PreviewCallback = null;
    /**
     * Kept so that each openVideoCamera can set mirroring and rotation on the layer.
     */
    private VideoLayerLocal m_localVideoLayer = null;

    CameraCapturer() {
        mLog.logI("CameraCapturer", "Build.MODEL={0}", Build.MODEL);
        mLog.logI("CameraCapturer", "Build.PRODUCT={0}", Build.PRODUCT);
        mLog.logI("CameraCapturer", "Using CameraCapturer");

        // The thread must exist before any useVideoCamera call, because without it the request is
        // silently dropped.
        startCaptureThread();
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getVideoSource()
     * {@inheritDoc}
     */
    @Override
    public VideoSource getVideoSource() {
        return m_VideoCaptureSource;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#setLocalVideoLayer(VideoLayerLocal)
     * {@inheritDoc}
     */
    @Override
    public void setLocalVideoLayer(VideoLayerLocal videoLayer) {
        // The layer is stored for later opens and also given to the capture source as its local
        // sink.
        m_localVideoLayer = videoLayer;
        if (m_VideoCaptureSource != null) {
            m_VideoCaptureSource.setLocalVideoSink(videoLayer);
        }
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#setParams(VideoCaptureController.Params)
     * {@inheritDoc}
     */
    @Override
    public void setParams(VideoCaptureController.Params videoCaptureParams) {
        // The capture params can't be changed on Vantage platforms
        if (!m_bIsVantagePlatform) {
            // A new value only takes effect at the next openVideoCamera, where the preview size,
            // frame rate and output format are read from it.
            m_VideoCaptureParams = videoCaptureParams;
        }
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getParams()
     * {@inheritDoc}
     */
    @Override
    public VideoCaptureController.Params getParams() {
        return m_VideoCaptureParams;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#setParamsTest(VideoCaptureController.Params)
     * {@inheritDoc}
     */
    @Override
    public void setParamsTest(VideoCaptureController.Params videoCaptureParams) {
        // Sets the params unconditionally, including on platforms where setParams ignores them.
        m_VideoCaptureParams = videoCaptureParams;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getRequestedCaptureFrameRate()
     * {@inheritDoc}
     */
    @Override
    public int getRequestedCaptureFrameRate() {
        // Copied to a local variable so the null check and the call use the same object, even if
        // the capture thread replaces the field in between.
        VideoPreviewCallback previewCallback = m_PreviewCallback;
        return (previewCallback != null)
                ? previewCallback.getRequestedCaptureFrameRate()
                : 0;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getRequestedDeliverFrameRate()
     * {@inheritDoc}
     */
    @Override
    public int getRequestedDeliverFrameRate() {
        VideoPreviewCallback previewCallback = m_PreviewCallback;
        return (previewCallback != null)
                ? previewCallback.getRequestedDeliverFrameRate()
                : 0;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getMeasuredCaptureFrameRate()
     * {@inheritDoc}
     */
    @Override
    public int getMeasuredCaptureFrameRate() {
        VideoPreviewCallback previewCallback = m_PreviewCallback;
        return (previewCallback != null)
                ? previewCallback.getMeasuredCaptureFrameRate()
                : 0;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#getMeasuredDeliverFrameRate()
     * {@inheritDoc}
     */
    @Override
    public int getMeasuredDeliverFrameRate() {
        VideoPreviewCallback previewCallback = m_PreviewCallback;
        return (previewCallback != null)
                ? previewCallback.getMeasuredDeliverFrameRate()
                : 0;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#destroy()
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // A null camera makes openVideoCamera stop the current preview and return. If the capture
        // thread is already gone, nothing is posted and neither callback runs.
        useVideoCamera(null, new VideoCaptureCompletionHandler() {
            // The capture source is destroyed only once the preview has been stopped on the
            // capture thread, so no frame reaches it afterwards.
            @Override
            public void onSuccess() {
                // Runs on the main looper after the capture thread has finished the stop.
                // Looper.quit drops any requests still queued behind it.
                stopCaptureThread();
                m_VideoCaptureSource.destroy();
            }

            @Override
            public void onError(VideoCaptureException ex) {
                stopCaptureThread();
                m_VideoCaptureSource.destroy();
                mLog.logE("m_mainHandler.onError", ": useVideoCamera with camera type = null is failed.", ex);
            }
        });
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#hasVideoCamera(VideoCamera)
     * {@inheritDoc}
     */
    @Override
    public boolean hasVideoCamera(VideoCamera videoCamera) throws VideoCaptureException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        try {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                // Returns on the first camera whose facing matches. With zero cameras the loop is
                // skipped and the method returns false.
                if (cameraInfo.facing == videoCamera.facing) {
                    return true;
                }
            }

        } catch (Throwable e) {
            mLog.logE("hasVideoCamera", "Failed to get camera info", e);

            // Any failure from the Camera API is wrapped, so callers only need to handle
            // VideoCaptureException.
            throw new VideoCaptureException("Failed to get camera info", e);
        }

        return false;
    }

    /**
     * @see com.jaltatia.clientservices.media.capture.ICameraCapturer#useVideoCamera(VideoCamera, VideoCaptureCompletionHandler)
     * {@inheritDoc}
     */
    @Override
    public void useVideoCamera(final VideoCamera videoCamera, final VideoCaptureCompletionHandler handler) {
        Handler captureHandler = m_captureHandler;
        if (captureHandler != null) {
            // Opening and closing the camera happen only on the capture thread, so successive
            // requests run one at a time in posting order.
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        openVideoCamera(videoCamera);

                        // The callback is moved to the main looper so the caller never runs on the
                        // capture thread.
                        if (handler != null && m_mainHandler != null) {
                            m_mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onSuccess();
                                }
                            });
                        }
                    } catch (final VideoCaptureException ex) {
                        mLog.logE("m_captureHandler.run", "Failed to open camera.", ex);

                        if (handler != null && m_mainHandler != null) {
                            m_mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onError(ex);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Start capture thread if it isn't started
     */
    private void startCaptureThread() {
        if (m_captureHandlerThread == null) {
            // Starting the thread more than once is prevented by the null check. getLooper on a
            // started HandlerThread waits until its looper is ready.
            m_captureHandlerThread = new HandlerThread("localVideoCaptureHandlerThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
            m_captureHandlerThread.start();

            m_captureHandler = new Handler(m_captureHandlerThread.getLooper());
        }
    }

    /**
     * Stop capture thread if it is started
     */
    private void stopCaptureThread() {
        if (m_captureHandlerThread != null) {
            m_captureHandlerThread.quit();

            // Clearing the handler makes later useVideoCamera calls no-ops instead of posting to a
            // thread that has quit.
            m_captureHandlerThread = null;
            m_captureHandler = null;
        }
    }

    /*
     * Open requested camera, set local video layer mirror and rotation, set requested capture
     * and deliver frame rates to preview callback and start preview
     */
    private void openVideoCamera(VideoCamera requestedCamera) throws VideoCaptureException {
        mLog.logW("openVideoCamera", String.valueOf(m_PreviewCallback));

        boolean rotationChanged = false;

        if (m_PreviewCallback != null) {
            // Switching between front and back cameras is recorded so the local layer can be told
            // it was rotated once the new camera is open.
            if (requestedCamera != null && requestedCamera.facing != m_PreviewCallback.getCameraFacing()) {
                rotationChanged = true;
            }

            m_PreviewCallback.stopPreview();
            m_PreviewCallback = null;

            // Each running preview holds one reference, which is released here when that preview
            // stops.
            if (m_bIsVantagePlatform) {
                SpecialResolutionFileManager.decrementRefCount();
            }
        }

        // Returning here, before the reference is taken, keeps the counts balanced for stop-only
        // requests.
        if (requestedCamera == null) {
            return;
        }

        Camera camera = null;
        try {
            if (m_bIsVantagePlatform) {
                // If no preview callback ends up being created, the finally block undoes this
                // increment. On success, the reference is released only when that preview is later
                // stopped.
                SpecialResolutionFileManager.incrementRefCount();
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == requestedCamera.facing) {
                    // Only the first matching camera that opens is used, because of the break
                    // below. If Camera.open returns null, the search moves on to the next matching
                    // index.
                    camera = Camera.open(i);

                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();

                        logCameraParameters(params);
                        // The parameters are logged before they are changed, so the "Selected"
                        // lines show the camera's defaults. The changes only reach the camera
                        // through setParameters on the next line.
                        setCameraParameters(params);

                        camera.setParameters(params);

                        Camera.Size previewSize = params.getPreviewSize();
                        int imageFormat = params.getPreviewFormat();
                        int bitsPerPixel = ImageFormat.getBitsPerPixel(imageFormat);
                        // Buffer size is width × height × bits per pixel / 8. For example, 640×480
                        // in NV21 at 12 bits per pixel gives 460800 bytes.
                        int byteBufferSize = (previewSize.width * previewSize.height * bitsPerPixel) / 8;

                        // Two buffers are queued so the camera can fill one while the other is
                        // being processed. Platforms where IsVantagePlatform() is true get five.
                        camera.addCallbackBuffer(new byte[byteBufferSize]);
                        camera.addCallbackBuffer(new byte[byteBufferSize]);

                        if (m_bIsVantagePlatform) {
                            camera.addCallbackBuffer(new byte[byteBufferSize]);
                            camera.addCallbackBuffer(new byte[byteBufferSize]);
                            camera.addCallbackBuffer(new byte[byteBufferSize]);

                            // NV12
                            imageFormat = VideoCaptureSource.NV12;
                        }

                        if (m_VideoCaptureSource != null) {
                            mLog.logW("openVideoCamera", "m_captureSource.setVideoInputFormat({0} {1}x{2})",
                                    getImageFormatString(imageFormat), previewSize.width, previewSize.height);
                            // On those platforms the input format is given as
                            // VideoCaptureSource.NV12, not the NV21 format set on the camera.
                            m_VideoCaptureSource.setVideoInputFormat(imageFormat, previewSize.width, previewSize.height);

                            mLog.logW("openVideoCamera", "m_captureSource.setVideoOutputFormat({0} {1}x{2} rotate:{3})",
                                    getImageFormatString(ImageFormat.YUV_420_888),
                                    m_VideoCaptureParams.outputWidth, m_VideoCaptureParams.outputHeight,
                                    m_VideoCaptureParams.outputRotate);
                            // The output is always YUV_420_888, at the size and rotation taken
                            // from the current params.
                            m_VideoCaptureSource.setVideoOutputFormat(ImageFormat.YUV_420_888,
                                    m_VideoCaptureParams.outputWidth, m_VideoCaptureParams.outputHeight,
                                    m_VideoCaptureParams.outputRotate);
                        }

                        if (m_localVideoLayer != null) {
                            if (rotationChanged) {
                                m_localVideoLayer.setRotated();
                            }

                            // Mirroring is turned on only for a front-facing camera.
                            m_localVideoLayer.setMirrored(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                        }

                        m_PreviewCallback = new VideoPreviewCallback(camera, cameraInfo, m_VideoCaptureSource);
                        // The capture rate requested is fixed at 30. The deliver rate follows the
                        // params' framesPerSecond.
                        m_PreviewCallback.setRequestedCaptureFrameRate(30);
                        m_PreviewCallback.setRequestedDeliverFrameRate(m_VideoCaptureParams.framesPerSecond);
                        m_PreviewCallback.startPreview();
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            mLog.logE("openVideoCamera", "Failed to open camera", e);

            // A camera opened before the failure is released, so later opens can take it.
            if (camera != null) {
                camera.release();
                m_PreviewCallback = null;
            }

            // Every failure reaches the caller as a VideoCaptureException, which useVideoCamera
            // then routes to onError.
            throw new VideoCaptureException("Failed to open camera", e);
        } finally {
            // This undoes the increment when no camera matched, when opening failed, or when the
            // preview failed to start.
            if (m_bIsVantagePlatform && m_PreviewCallback == null) {
                SpecialResolutionFileManager.decrementRefCount();
            }
        }
    }

    /**
     * Get best preview size using settings defined by m_VideoCaptureParams
     * @param params camera parameters
     * @return Camera.Size object with best resolution or null if best resolution not found
     */
    private Camera.Size getBestPreviewSize(Camera.Parameters params) {
        // Picks the supported size within the params' input limits by scanning the list in order.
        // A size is accepted only if both its width and height are at least those of the current
        // best. For example, with a limit of 640×360 and the list 320×240, 640×480, 640×360, it
        // accepts 320×240, rejects 640×480 because 480 > 360, and ends on 640×360. A size that is
        // wider but shorter than the current best is skipped, so the result can depend on list
        // order.
        Camera.Size best = null;
        int bestWidth = 0;
        int bestHeight = 0;

        for (Camera.Size previewSize : params.getSupportedPreviewSizes()) {
            if (bestWidth <= previewSize.width &&
                    previewSize.width <= m_VideoCaptureParams.inputWidth &&
                    bestHeight <= previewSize.height &&
                    previewSize.height <= m_VideoCaptureParams.inputHeight) {
                bestWidth = previewSize.width;
                bestHeight = previewSize.height;

                best = previewSize;
            }
        }

        // Null when no size fits. The caller then leaves the camera's default preview size in
        // place.
        return best;
    }

    /**
     * Get best preview fps range using settings defined by m_VideoCaptureParams; the camera's
     * ranges are in frames per second scaled by 1000
     * @param params camera parameters
     * @return integer array with fps range or null if fps range not found
     */
    private int[] getBestPreviewFpsRange(Camera.Parameters params) {
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Only an exact fixed range matches. For framesPerSecond 30, that means min and max
            // both equal 30000.
            if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] ==
                    m_VideoCaptureParams.framesPerSecond * 1000 &&
                    range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] ==
                            m_VideoCaptureParams.framesPerSecond * 1000) {
                return range;
            }
        }

        // Null when no fixed range matches. The caller then keeps the camera's default range.
        return null;
    }

    /**
     * Get readable image format string
     *
     * @return string with image format
     */
    private String getImageFormatString(int imageFormat) {
        // Used only for log text. A switch with a duplicate case label does not compile, so
        // VideoCaptureSource.NV12 must differ from every ImageFormat constant listed.
        switch (imageFormat) {
            case ImageFormat.UNKNOWN:
                return "UNKNOWN";

            case ImageFormat.DEPTH16:
                return "DEPTH16";

            case ImageFormat.DEPTH_POINT_CLOUD:
                return "DEPTH_POINT_CLOUD";

            case ImageFormat.FLEX_RGBA_8888:
                return "FLEX_RGBA_8888";

            case ImageFormat.FLEX_RGB_888:
                return "FLEX_RGB_888";

            case ImageFormat.JPEG:
                return "JPEG";

            case VideoCaptureSource.NV12:
                return "NV12";

            case ImageFormat.NV16:
                return "NV16";

            case ImageFormat.NV21:
                return "NV21";

            case ImageFormat.PRIVATE:
                return "PRIVATE";

            case ImageFormat.RAW12:
                return "RAW12";

            case ImageFormat.RAW10:
                return "RAW10";

            case ImageFormat.RAW_PRIVATE:
                return "RAW_PRIVATE";

            case ImageFormat.RAW_SENSOR:
                return "RAW_SENSOR";

            case ImageFormat.RGB_565:
                return "RGB_565";

            case ImageFormat.YUV_420_888:
                return "YUV_420_888";

            case ImageFormat.YUV_422_888:
                return "YUV_422_888";

            case ImageFormat.YUV_444_888:
                return "YUV_444_888";

            case ImageFormat.YUY2:
                return "YUY2";

            case ImageFormat.YV12:
                return "YV12";

            default:
                // Codes not listed are shown as "0x" followed by their hexadecimal value.
                return "0x" + Integer.toHexString(imageFormat);
        }
    }

    /**
     * Log supported and selected camera parameters.
     *
     * @param params camera parameters
     */
    private void logCameraParameters(Camera.Parameters params) {
        mLog.logW("logCameraParameters", "Supported Formats:");

        for (Integer supportedPreviewFormat : params.getSupportedPreviewFormats()) {
            mLog.logW("logCameraParameters", getImageFormatString(supportedPreviewFormat));
        }

        mLog.logW("logCameraParameters", "Supported frame sizes:");

        for (Camera.Size previewSize : params.getSupportedPreviewSizes()) {
            mLog.logW("logCameraParameters", "[{0},{1}]", previewSize.width, previewSize.height);
        }

        mLog.logW("logCameraParameters", "Supported frame rates:");

        for (int[] prevRates : params.getSupportedPreviewFpsRange()) {
            // The values are printed as the camera reports them, scaled by 1000, even though the
            // text says fps.
            mLog.logW("logCameraParameters", "[{0} to {1} fps]",
                      prevRates[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                      prevRates[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        Camera.Size previewSize = params.getPreviewSize();
        mLog.logW("logCameraParameters", "Selected frame size: [{0}x{1}]",
                previewSize.width, previewSize.height);

        int[] prevRate = new int[2];
        params.getPreviewFpsRange(prevRate);
        mLog.logW("logCameraParameters", "Selected frame rate: [{0} to {1}]",
                prevRate[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                prevRate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Set preferred camera parameters.
     *
     * @param params camera parameters
     */
    private void setCameraParameters(Camera.Parameters params) {
        // The preview format is always requested as NV21, whatever the params say.
        int format = ImageFormat.NV21;

        params.setPreviewFormat(format);

        // The size and frame-rate range are each set only when a match was found. Otherwise the
        // camera keeps its defaults, and the log below prints "null".
        Camera.Size bestSize = getBestPreviewSize(params);
        if (bestSize != null) {
            params.setPreviewSize(bestSize.width, bestSize.height);
        }

        int[] bestFps = getBestPreviewFpsRange(params);
        if (bestFps != null) {
            params.setPreviewFpsRange(
                    bestFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    bestFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        mLog.logW("setCameraParameters", "{0} [{1}x{2}] [{3} to {4}]",
                getImageFormatString(format),
                (bestSize == null) ? "null" : bestSize.width,
                (bestSize == null) ? "null" : bestSize.height,
                (bestFps  == null) ? "null" : bestFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                (bestFps  == null) ? "null" : bestFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }
}
