/*
 * Camera back end for the Vantage platform that hands capture to native code. The constructor
 * creates and initializes the native object, gives it the VideoCaptureSource that receives frames,
 * and starts a background handler thread. useVideoCamera queues start or stop work on that thread,
 * pushing the current parameters to native code before a start. The outcome is posted back to the
 * main looper through the completion handler. Frame rate queries go straight to native code, and
 * destroy stops the thread before the native object is released.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.gui.NativeObject;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

public class VantageCapturer extends NativeObject
implements ICameraCapturer
{
    private static final Logger mLog = Logger.getInstance(VantageCapturer.class);

    private static final int NATIVE_SUCCESS = 0;
    private final boolean bAndroid8_720P = false;
    /**
     * Used until setParams is called, and independent of the default that VideoCaptureController
     * picks.
     */
    private final VideoCaptureController.Params m_DefaultVideoCaptureParams = VideoCaptureController.Params.p360_30;
    /**
     * Handler on the main looper, so completion callbacks always run on the main thread.
     */
    private Handler mMainHandler;
    private VideoCaptureSource mVideoCaptureSource;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private VideoCaptureController.Params m_VideoCaptureParams;
    private VideoLayerLocal mVideoLayerLocal;

    VantageCapturer()
            throws Exception
    {
        mMainHandler = new Handler(Looper.getMainLooper());
        mVideoCaptureSource = new VideoCaptureSource();
        m_VideoCaptureParams = m_DefaultVideoCaptureParams;

        // The native object must exist before initialize and setVideoCaptureSource use it.
        createNativeObject();

        // A failed initialization throws so the caller can fall back to another capturer; the
        // background thread is not started in that case.
        if (!initialize()) {
            throw new Exception("Failed to initialize vantage capturer");
        }

        setVideoCaptureSource(mVideoCaptureSource);

        startBackgroundThread();
    }

    private void startBackgroundThread() {
        // The null check keeps an existing thread if this is called again.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("VantageCameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets already queued start or stop work finish before the looper ends, and
            // join then waits for the thread to exit.
            mBackgroundThread.quitSafely();
        }
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        } catch (InterruptedException ex) {
            // On interruption the fields stay set, so the thread is still treated as running.
            mLog.logE("stopBackgroundThread", "Failed to stop background thread", ex);
        }
    }

    public void destroy() {
        mLog.logI("destroy", "");

        // Stopping the thread first lets pending native calls complete before super.destroy
        // releases the native object.
        stopBackgroundThread();

        super.destroy();
    }

    public VideoSource getVideoSource() {
        return mVideoCaptureSource;
    }

    public void setLocalVideoLayer(VideoLayerLocal videoLayer) {
        // The layer is kept here and also handed to the capture source, which forwards frames to
        // it.
        mVideoLayerLocal = videoLayer;
        if (mVideoCaptureSource != null) {
            mVideoCaptureSource.setLocalVideoSink(videoLayer);
        }
    }
    
    public void setParams(VideoCaptureController.Params params)
    {
    	// Params are read only when a start runs on the background thread, so a change takes
    	// effect at the next useVideoCamera call with a camera, not on a running capture.
    	m_VideoCaptureParams = params;
    }
    
    public VideoCaptureController.Params getParams()
    {
    	return m_VideoCaptureParams;
    }

    public void setParamsTest(
    	VideoCaptureController.Params params)
    {
    	setParams(params);
    }

    public native int getRequestedCaptureFrameRate();

    private native void createNativeObject();

    private native boolean initialize();

    private static native void initIDs();

    public boolean hasVideoCamera(VideoCamera videoCamera)
            throws VideoCaptureException
    {
        boolean bHasCamera;
        // Only the front camera is reported as present; every other value gives false.
        switch (videoCamera) {
            case Front:
                bHasCamera = true;
                break;
            default:
                bHasCamera = false;
                break;
        }
        return bHasCamera;
    }

    public native int getMeasuredCaptureFrameRate();

    public native int getMeasuredDeliverFrameRate();

    public native int getRequestedDeliverFrameRate();

    private native void setVideoCaptureSource(VideoCaptureSource videoCaptureSource);

    private native int startCamera();

    private native int stopCamera();

    
    /**
     * 
     * @param fps
     * @param inputWidth : input width of data
     * @param inputHeight : input height of data
     * @param outputWidth : output width
     * @param outputHeight : output height
     * @param rotate : whether the output is rotated
     */
    private native void setVideoParams(int fps, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean rotate);
    
    
    public void useVideoCamera(final VideoCamera videoCamera, final VideoCaptureCompletionHandler completionHandler) {
        // After destroy the handler is null, so the request is dropped and the completion handler
        // is never called.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null camera means stop; any non-null camera starts capture with the
                    // current parameters, whichever camera it names.
                    if (videoCamera != null) {
                        // Parameters are sent to native code before startCamera so that the start
                        // uses them.
                        setVideoParams(
                        		m_VideoCaptureParams.framesPerSecond,
                        		m_VideoCaptureParams.inputWidth,
                        		m_VideoCaptureParams.inputHeight,
                        		m_VideoCaptureParams.outputWidth,
                        		m_VideoCaptureParams.outputHeight,
                        		m_VideoCaptureParams.outputRotate
                        		);
                        
                        int status = startCamera();
                        if (status == NATIVE_SUCCESS) {
                            reportSuccess(completionHandler);
                        } else {
                            reportError(new VideoCaptureException("Failed to start camera"), completionHandler);
                        }

                    } else {
                        int status = stopCamera();
                        if (status == NATIVE_SUCCESS) {
                            reportSuccess(completionHandler);
                        } else {
                            reportError((new VideoCaptureException("Failed to stop camera")), completionHandler);
                        }
                    }
                }
            });
        }
    }

    private void reportError(final VideoCaptureException ex, final VideoCaptureCompletionHandler completionHandler) {
        // With no completion handler, the result is dropped without notice.
        if ((mMainHandler != null) && (completionHandler != null)) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    completionHandler.onError(ex);
                }
            });
        }
    }

    private void reportSuccess(final VideoCaptureCompletionHandler completionHandler) {
        if ((mMainHandler != null) && (completionHandler != null)) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    completionHandler.onSuccess();
                }
            });
        }
    }

}
