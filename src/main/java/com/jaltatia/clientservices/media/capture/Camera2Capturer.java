/*
 * Drives a device camera through the Camera2 API and feeds its YUV frames into a
 * VideoCaptureSource, optionally mirrored or rotated on a local video layer. The constructor
 * starts two handler threads. The background thread runs camera open and close requests and the
 * ImageReader frame callbacks; the preview thread receives device and session state callbacks. A
 * single-permit semaphore is taken when an open starts and released by whichever step ends it, so
 * only one open or close is in progress at a time. Success and failure are posted to the caller on
 * the main thread.
 */
package com.jaltatia.clientservices.media.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * The Camera2Capturer class captures video from a Camera and pipes it into video track.
 */
@SuppressWarnings("SpellCheckingInspection")
class Camera2Capturer implements ICameraCapturer
{
    private static final Logger mLog = Logger.getInstance(Camera2Capturer.class);

    /**
     * Both platform flags are read once per instance; m_bIsVantagePlatform3Eval is tested first,
     * so it picks p720_30 even when m_bIsVantagePlatform is also true, then p360_30, else p272_30.
     */
    private final boolean m_bIsVantagePlatform = MediaServicesInstance.IsVantagePlatform();
    private final boolean m_bIsVantagePlatform3Eval = MediaServicesInstance.IsVantagePlatform3Eval();
    private final VideoCaptureController.Params m_DefaultVideoCaptureParams = m_bIsVantagePlatform3Eval
            ? VideoCaptureController.Params.p720_30
            : (m_bIsVantagePlatform ? VideoCaptureController.Params.p360_30 : VideoCaptureController.Params.p272_30);

    /**
     * One permit: it is held from the start of a useVideoCamera request until its open completes
     * or fails, and destroy takes it before closing, so a close never overlaps an open still in
     * progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Used only by reportSuccess and reportError, so caller callbacks always run on the main
     * looper.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives every captured frame through Camera2PreviewCallback; it is handed out by
     * getVideoSource and set to null by destroy.
     */
    private VideoCaptureSource mVideoCaptureSource = new VideoCaptureSource();

    /**
     * Created in startBackgroundThreads and cleared in stopBackgroundThreads; while the background
     * handler is null, useVideoCamera and destroy post nothing.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private HandlerThread mPreviewThread;
    private Handler mPreviewHandler;
    private ImageReader mImageReader;

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;

    /**
     * mSwitchingCameras is recomputed only once a previous type exists, so the first open leaves
     * it false, and reopening the same type sets it back to false.
     */
    private VideoCamera mPrevCameraType = null;
    private boolean mSwitchingCameras = false;

    private VideoCaptureController.Params m_VideoCaptureParams = m_DefaultVideoCaptureParams;
    private Camera2PreviewCallback m_PreviewCallback;

    /**
     * Stored at each open so the preview-thread callbacks, which have no other reference to it,
     * can report to the caller that requested that open.
     */
    private VideoCaptureCompletionHandler mCallback;
    private VideoLayerLocal mVideoLayerLocal;
    private CameraManager mCameraManager;

    Camera2Capturer(Context context)
    {
        mLog.logI("Camera2Capturer", "Using Camera2Capturer");

        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Threads start here so that useVideoCamera can post work as soon as the object exists.
        startBackgroundThreads();
    }

    public VideoSource getVideoSource()
    {
        return mVideoCaptureSource;
    }

    public void setLocalVideoLayer(VideoLayerLocal videoLayerLocal)
    {
        mVideoLayerLocal = videoLayerLocal;

        // The source is null after destroy, so a layer set then is only kept in the field.
        if (mVideoCaptureSource != null) { mVideoCaptureSource.setLocalVideoSink(videoLayerLocal); }
    }

    public void setParams(VideoCaptureController.Params params)
    {
        // On the m_bIsVantagePlatform platform requests are ignored and the platform default
        // stays; setParamsTest is the only way past this check. New params take effect at the next
        // session configuration.
        if (!m_bIsVantagePlatform) { m_VideoCaptureParams = params; }
    }

    public VideoCaptureController.Params getParams()
    {
        return m_VideoCaptureParams;
    }

    public void setParamsTest(VideoCaptureController.Params params)
    {
        m_VideoCaptureParams = params;
    }

    public int getRequestedCaptureFrameRate()
    {
        // Each rate getter returns 0 while no preview callback exists, that is before the first
        // session is configured and after a close.
        return (m_PreviewCallback != null)
                ? m_PreviewCallback.getRequestedCaptureFrameRate()
                : 0;
    }

    public int getRequestedDeliverFrameRate()
    {
        return (m_PreviewCallback != null)
                ? m_PreviewCallback.getRequestedDeliverFrameRate()
                : 0;
    }

    public int getMeasuredCaptureFrameRate()
    {
        return (m_PreviewCallback != null)
                ? m_PreviewCallback.getMeasuredCaptureFrameRate()
                : 0;
    }

    public int getMeasuredDeliverFrameRate()
    {
        return (m_PreviewCallback != null)
                ? m_PreviewCallback.getMeasuredDeliverFrameRate()
                : 0;
    }

    public boolean hasVideoCamera(VideoCamera videoCamera) throws VideoCaptureException
    {
        try
        {
            // True when getVideoCameraId finds a camera whose facing matches; an access failure is
            // logged and rethrown as VideoCaptureException.
            return (getVideoCameraId(videoCamera) != null);
        }
        catch (CameraAccessException e)
        {
            mLog.logE("hasVideoCamera", "Failed to get camera info.", e);
            throw new VideoCaptureException("Failed to get camera info", e);
        }
    }

    /**
     * Runs asynchronously on the background thread. It closes any open camera first, then opens
     * the one requested. The callback gets exactly one onSuccess or onError on the main thread; a
     * null type only closes the camera and reports success. It gets neither if no matching camera
     * exists.
     */
    public void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback)
    {
        mLog.logI("useVideoCamera", "");

        if (mBackgroundHandler != null)
        {
            mBackgroundHandler.post(new Runnable()
            {
                public void run()
                {
                    // The lock stays held while the camera is being opened; the camera callbacks release it.
                    boolean done = true;
                    try
                    {
                        // Blocks the background thread until any earlier open has released the
                        // permit, so requests run strictly in posting order.
                        mCameraOpenCloseLock.acquire();

                        // The current device and session are always closed first, even when the
                        // same camera is requested again.
                        closeCamera();
                        // A null type is a pure close request; it also makes done true below, so
                        // the permit is released in finally.
                        if (cameraType == null) { reportSuccess(callback); }

                        // done means no open was started, so nothing else will release the permit
                        // and finally must.
                        done = ((mCameraManager == null)
                                || (mCameraStateCallback == null)
                                || (cameraType == null)
                                || (mPreviewHandler == null));

                        if (!done)
                        {
                            String cameraId = getVideoCameraId(cameraType);

                            done = (cameraId == null);

                            if (!done)
                            {
                                if (mPrevCameraType != null)
                                {
                                    mSwitchingCameras = (mPrevCameraType != cameraType);
                                }
                                mPrevCameraType = cameraType;
                                mCallback = callback;

                                // From here the permit stays held; the device callbacks arrive on
                                // the preview thread, and configureCameraSession or the failure
                                // callbacks release it.
                                mCameraManager.openCamera(cameraId, mCameraStateCallback, mPreviewHandler);
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        // Any failure during lookup or openCamera ends the attempt here: the
                        // permit is freed in finally and the error is posted to this request's
                        // callback.
                        done = true;
                        mLog.logE("mBackgroundHandler.run", "Failed to open camera", t);
                        reportError(new VideoCaptureException("Failed to open camera", t), callback);
                    }
                    finally
                    {
                        if (done) { mCameraOpenCloseLock.release(); }
                    }
                }
            });
        }
    }

    /**
     * Scans ids in the order getCameraIdList returns them and takes the first whose facing
     * matches; a camera lacking LENS_FACING counts as front, and a type whose facing is neither
     * Front nor Back matches nothing and yields null.
     */
    private String getVideoCameraId(VideoCamera type) throws CameraAccessException
    {
        if (mCameraManager != null)
        {
            for (String cameraId : mCameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);

                if (characteristics != null)
                {
                    boolean bIsFront = isFrontCamera(characteristics);

                    if ((type.facing == VideoCamera.Front.facing) && bIsFront
                            || (type.facing == VideoCamera.Back.facing) && !bIsFront)
                    {
                        return cameraId;
                    }
                }
            }
        }

        return null;
    }

    private void reportError(final VideoCaptureException error, final VideoCaptureCompletionHandler callback)
    {
        // With a null callback the result is silently dropped.
        if ((mMainHandler != null) && (callback != null))
        {
            mMainHandler.post(new Runnable()
            {
                public void run()
                {
                    callback.onError(error);
                }
            });
        }
    }

    private void reportSuccess(final VideoCaptureCompletionHandler callback)
    {
        if ((mMainHandler != null) && (callback != null))
        {
            mMainHandler.post(new Runnable()
            {
                public void run()
                {
                    callback.onSuccess();
                }
            });
        }
    }

    private void logCameraHardwareLevel(CameraCharacteristics characteristics)
    {
        if (characteristics.getKeys().contains(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
        {
            // Logs only; the hardware level does not influence any later choice.
            int value = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (value)
            {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: LEGACY");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: LIMITED");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    mLog.logI("logCameraHardwareLevel", "Device hardware level: FULL");
                    break;
                default:
                    mLog.logI("logCameraHardwareLevel", "Unknown device level {0}", value);
                    break;
            }
        }
        else
        {
            mLog.logE("logCameraHardwareLevel", "Failed to find CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL key");
        }

    }

    private void logCameraResolutions(Size[] choices)
    {
        for (int i = 0; i < choices.length; ++i)
        {
            mLog.logI("logCameraResolutions", "Camera supported resolution: {0}. {1}", i, choices[i]);
        }
    }

    /**
     * Picks the size reached by a running maximum over the YUV_420_888 output sizes, returning
     * null when none fits inside targetSize.
     */
    private Size getBestCameraSize(CameraCharacteristics characteristics, Size targetSize)
    {
        Size bestSize = null;

        if (characteristics.getKeys().contains(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
        {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] choices = map.getOutputSizes(ImageFormat.YUV_420_888);

            logCameraResolutions(choices);

            int preferredWidthMin = 0;
            int preferredHeightMin = 0;

            for (Size choice : choices)
            {
                // A choice replaces the current best only if it is no smaller in both width and
                // height and no larger than the target. For target 640x360 with choices 320x240,
                // 640x480, 640x360, 480x360: 320x240 is taken, 640x480 is too tall, 640x360
                // replaces it, 480x360 is narrower; result 640x360. The scan depends on list
                // order: 400x200 then 300x300 keeps 400x200, the reverse keeps 300x300.
                if ((preferredWidthMin <= choice.getWidth()) && (choice.getWidth() <= targetSize.getWidth())
                        && (preferredHeightMin <= choice.getHeight()) && (choice.getHeight() <= targetSize.getHeight()))
                {
                    preferredWidthMin = choice.getWidth();
                    preferredHeightMin = choice.getHeight();
                }
            }

            // A zero dimension means no choice passed the test; configureCameraSession then fails
            // on the null size and reports through its catch.
            if (preferredWidthMin != 0 && preferredHeightMin != 0)
            {
                bestSize = new Size(preferredWidthMin, preferredHeightMin);
                mLog.logI("getBestCameraSize", "Selected camera resolution: {0} for target size {1}", bestSize, targetSize);
            }
            else
            {
                mLog.logE("getBestCameraSize", "Failed to find sutable resolution for target: {0}", targetSize);
            }

        }
        else
        {
            mLog.logE("getBestCameraSize", "Failed to find CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP key");
        }

        return bestSize;
    }

    private boolean isFrontCamera(CameraCharacteristics characteristics)
    {
        // Defaults to true, so a camera with no LENS_FACING entry is treated as front-facing for
        // lookup and mirroring.
        boolean bRet = true;

        if (characteristics.getKeys().contains(CameraCharacteristics.LENS_FACING))
        {
            int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            bRet = (lensFacing == CameraCharacteristics.LENS_FACING_FRONT);
        }
        else
        {
            mLog.logE("isFrontCamera", "Failed to find CameraCharacteristics.LENS_FACING key");
        }

        return bRet;
    }

    private int getSensorOrientation(CameraCharacteristics characteristics)
    {
        // Defaults to 0 when the key is absent; the value goes to Camera2PreviewCallback.
        int sensorOrientation = 0;

        if (characteristics.getKeys().contains(CameraCharacteristics.SENSOR_ORIENTATION))
        {
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        else
        {
            mLog.logE("getSensorOrientation", "Failed to find CameraCharacteristics.SENSOR_ORIENTATION key");
        }

        return sensorOrientation;
    }

    private Range<Integer> getPreferredFPS(CameraCharacteristics characteristics)
    {
        Range<Integer> preferredFPS = null;

        if (characteristics.getKeys().contains(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES))
        {
            Range<Integer>[] fpsRanges;
            fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            final Integer preferableFPS = m_VideoCaptureParams.framesPerSecond;
            // Also accepts ranges expressed in thousandths: for 30 fps, a range containing either
            // 30 or 30000 qualifies.
            final Integer preferableModFPS = m_VideoCaptureParams.framesPerSecond * 1000 ;
            mLog.logI("getPreferredFPS","{0}", preferableFPS);

            // The first qualifying range in the reported order wins, not the tightest one; null is
            // returned when none qualifies.
            for (Range<Integer> range : fpsRanges)
            {
                mLog.logI("getPreferredFPS","Supported fps range: {0}", range);
                if (range.contains(preferableFPS) || range.contains(preferableModFPS))
                {
                    mLog.logI("getPreferredFPS","Selecting fps range: {0} for {1}", range, preferableFPS);
                    preferredFPS = range;
                    break;
                }
            }

            if (preferredFPS == null)
            {
                mLog.logE("getPreferredFPS","Failed to find preferred fps range for target: {0}", m_VideoCaptureParams.framesPerSecond);
            }
        }
        else
        {
            mLog.logE("getPreferredFPS", "Failed to find CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES key");
        }

        return preferredFPS;
    }

    /**
     * Runs on the preview thread from onOpened while the permit is still held; each exit releases
     * it once, in the catch, in onConfigured or in onConfigureFailed.
     */
    private void configureCameraSession(CameraDevice cameraDevice)
    {
        try
        {
            // Stored before anything can fail so that closeCamera closes this device later, and so
            // the device callbacks below recognise it as already opened.
            mCameraDevice = cameraDevice;
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraDevice.getId());

            logCameraHardwareLevel(characteristics);

            Size previewSize = getBestCameraSize(characteristics, new Size(m_VideoCaptureParams.inputWidth, m_VideoCaptureParams.inputHeight));

            if (mVideoCaptureSource != null)
            {
                // The input format uses the size actually chosen from the camera, while the output
                // format uses the params' output width, height and rotation.
                mVideoCaptureSource.setVideoInputFormat(ImageFormat.YUV_420_888, previewSize.getWidth(), previewSize.getHeight());
                mVideoCaptureSource.setVideoOutputFormat(ImageFormat.YUV_420_888, m_VideoCaptureParams.outputWidth, m_VideoCaptureParams.outputHeight, m_VideoCaptureParams.outputRotate);
            }

            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            boolean bIsFronCamera = isFrontCamera(characteristics);

            int sensorOrientation = getSensorOrientation(characteristics);

            m_PreviewCallback = new Camera2PreviewCallback(mVideoCaptureSource, bIsFronCamera, sensorOrientation);

            if (mVideoLayerLocal != null)
            {
                // Rotation on the local layer is applied only when the facing changed from the
                // previous open; mirroring follows the new camera's facing every time.
                if (mSwitchingCameras) { mVideoLayerLocal.setRotated(); }
                mVideoLayerLocal.setMirrored(bIsFronCamera);
            }

            // Up to 10 images can be held at once; the listener runs on the background handler, so
            // frame handling is queued with the open and close work, not on the preview thread.
            mImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, /*maxImages*/ 10);
            mImageReader.setOnImageAvailableListener(m_PreviewCallback, mBackgroundHandler);

            mPreviewBuilder.addTarget(mImageReader.getSurface());

            // When no range qualifies the request keeps its template frame rate and the requested
            // capture rate is recorded as 30; the requested deliver rate is always the params'
            // rate.
            Range<Integer> preferredFPS = getPreferredFPS(characteristics);
            if (preferredFPS != null)
            {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, preferredFPS);
                m_PreviewCallback.setRequestedCaptureFrameRate(m_VideoCaptureParams.framesPerSecond);
            }
            else
            {
                m_PreviewCallback.setRequestedCaptureFrameRate(30);
            }

            m_PreviewCallback.setRequestedDeliverFrameRate(m_VideoCaptureParams.framesPerSecond);

            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            // The session has a single output, the ImageReader surface, and its state callbacks
            // run on the preview handler.
            mCameraDevice.createCaptureSession(Collections.singletonList(mImageReader.getSurface()), new CameraCaptureSession.StateCallback()
            {

                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    mLog.logI("mPreviewHandler.onConfigured", "");

                    try
                    {
                        mPreviewSession = session;
                        // No capture callback is given; frames reach the caller only through the
                        // ImageReader listener.
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);

                        // Success is reported only after the repeating request has been accepted.
                        reportSuccess(mCallback);
                    }
                    catch (CameraAccessException e)
                    {
                        reportError(new VideoCaptureException("Failed to configure capture session" + e.getMessage(), e), mCallback);
                        mLog.logE("mPreviewHandler.onConfigured", " Failed to update preview", e);
                    }
                    finally
                    {
                        // Released whether or not the repeating request started, ending the open
                        // begun in useVideoCamera.
                        mCameraOpenCloseLock.release();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    mLog.logE("mPreviewHandler.onConfigureFailed", " Failed to configure capture session");

                    reportError(new VideoCaptureException("Failed to configure capture session"), mCallback);

                    mCameraOpenCloseLock.release();
                }
            }, mPreviewHandler);

        }
        catch (Throwable e)
        {
            mLog.logE("configureCameraSession", "Failed to configure camera session", e);

            reportError(new VideoCaptureException("Failed to configure camera session. " + e.getMessage(), e), mCallback);

            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Callers hold the permit; the session and reader are shut before the device itself.
     */
    private void closeCamera()
    {
        mLog.logI("closeCamera", "");

        closePreviewSession();

        if (mCameraDevice != null)
        {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    private void closePreviewSession()
    {
        mLog.logI("closePreviewSession", "");

        // The session that targets the reader surface is closed before the reader, and the preview
        // callback is stopped before its image source goes away.
        if (mPreviewSession != null)
        {
            mPreviewSession.close();
            mPreviewSession = null;
        }

        if (m_PreviewCallback != null)
        {
            m_PreviewCallback.stopPreview();
            m_PreviewCallback = null;
        }

        if (mImageReader != null)
        {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private void startBackgroundThreads()
    {
        // Start a background thread in which camera open and close operations are executed.
        if (mBackgroundThread == null)
        {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }

        // Start a background thread in which camera preview callbacks are executed.
        if (mPreviewThread == null)
        {
            mPreviewThread = new HandlerThread("CameraPreviewThread");
            mPreviewThread.start();
            mPreviewHandler = new Handler(mPreviewThread.getLooper());
        }

    }

    /**
     * quitSafely lets messages already queued run before each looper exits. The preview thread is
     * asked to quit only after the background thread has been joined, because a camera open still
     * pending there waits for the camera callbacks that the preview thread delivers. If
     * interrupted, the remaining fields keep their values.
     */
    private void stopBackgroundThreads()
    {
        if (mBackgroundThread != null)
        {
            mBackgroundThread.quitSafely();
        }

        try
        {
            if (mBackgroundThread != null)
            {
                // Clearing the handler makes later useVideoCamera and destroy calls post nothing.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }

            if (mPreviewThread != null)
            {
                mPreviewThread.quitSafely();
                mPreviewThread.join();
                mPreviewThread = null;
                mPreviewHandler = null;
            }
        }
        catch (InterruptedException e)
        {
            mLog.logE("stopBackgroundThreads", "Failed to stop thread background thread", e);
        }
    }

    public void destroy()
    {
        mLog.logI("destroy", "");

        // The close is queued before the threads stop; quitSafely lets it run, and it waits for
        // the permit, so a pending open finishes before the camera is closed.
        if (mBackgroundHandler != null)
        {
            mBackgroundHandler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mCameraOpenCloseLock.acquire();
                        closeCamera();
                    }
                    catch (InterruptedException e)
                    {
                        mLog.logE("mBackgroundHandler.run", "Failed to get lock", e);
                    }
                    finally
                    {
                        // Released even after an interrupted acquire, so finishing the close never
                        // leaves the semaphore held.
                        mCameraOpenCloseLock.release();
                    }
                }
            });
        }

        // Blocks the calling thread until the queued close and any pending open have run and both
        // threads have exited.
        stopBackgroundThreads();

        if (mVideoLayerLocal != null)
        {
            mVideoLayerLocal = null;
        }

        if (mVideoCaptureSource != null)
        {
            // After this getVideoSource returns null and setLocalVideoLayer no longer reaches a
            // source.
            mVideoCaptureSource.destroy();
            mVideoCaptureSource = null;
        }
    }


    /**
     * Runs on the preview thread. onOpened hands the permit on to configureCameraSession. The
     * other two callbacks close the device, report an error and release the permit themselves,
     * unless onOpened already ran for that device and the session callbacks have answered.
     */
    private CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice cameraDevice)
        {
            mLog.logI("mCameraStateCallback.onOpened", ": camera={0}", cameraDevice.getId());

            // The permit taken in useVideoCamera passes to configureCameraSession, which releases
            // it on every outcome.
            configureCameraSession(cameraDevice);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice)
        {
            mLog.logW("mCameraStateCallback.onDisconnected", ": camera={0}", cameraDevice.getId());

            // mCameraDevice is assigned only in configureCameraSession, so a mismatch means this
            // device failed before being configured; mCallback then still refers to the request
            // that opened it.
            if (cameraDevice != mCameraDevice)
            {
                cameraDevice.close();
                reportError(new VideoCaptureException("Camera is disconnected"), mCallback);
                mCameraOpenCloseLock.release();
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error)
        {
            mLog.logE("mCameraStateCallback.onError", ": camera={0} error={1}", cameraDevice.getId(), error);
            // Same rule as onDisconnected: the error code is passed into the reported message as a
            // number.
            if (cameraDevice != mCameraDevice)
            {
                cameraDevice.close();
                reportError(new VideoCaptureException("Camera error " + error), mCallback);
                mCameraOpenCloseLock.release();
            }
        }

    };


};
