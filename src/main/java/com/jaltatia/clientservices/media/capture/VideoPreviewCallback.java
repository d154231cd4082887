package com.jaltatia.clientservices.media.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.io.IOException;

/**
 * VideoPreviewCallback class implements the PreviewCallback. It shuold be
 * attached to a camera, and is used to receive preview frames from the camera.
 * 
 */
public class VideoPreviewCallback implements Camera.PreviewCallback, RotationEventListener
{
    private final static Logger mLog = Logger.getInstance(VideoPreviewCallback.class);
    
	private Camera m_camera = null;
    private int m_cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int m_cameraRotationDegrees = 0;
	private VideoCaptureSource m_VideoCaptureSource = null;
	/**
	 * The preview needs a target even when it is not displayed. This texture serves as that
	 * target.
	 */
	private SurfaceTexture m_texture = new SurfaceTexture(0);
    private FrameRateMonitor m_FrameRateMonitor = new FrameRateMonitor("VideoPreviewCallback");

    /**
     * The facing and orientation are copied once from cameraInfo; later changes to cameraInfo have
     * no effect.
     */
    public VideoPreviewCallback(Camera camera, Camera.CameraInfo cameraInfo, VideoCaptureSource vcs) {
		m_camera = camera;
		m_cameraFacing = cameraInfo.facing;
        m_cameraRotationDegrees = cameraInfo.orientation;
		m_VideoCaptureSource = vcs;
    }

    public int getCameraFacing() {
        return m_cameraFacing;
    }

	public void startPreview() throws IOException {
        synchronized (this) {
            /* Always reset frame rate monitor before starting the preview. */
            m_FrameRateMonitor.reset();
            // If the camera is null, for example after stopPreview, nothing is started, but the
            // rotation listener is still registered.
            if(m_camera!=null){
    			m_camera.setPreviewTexture(m_texture);
    			m_camera.setPreviewCallbackWithBuffer(this);
    			m_camera.startPreview();
            }
		}
		// Rotation events are registered only after the preview starts, and outside the lock.
		RotationEventDispatcher.getSharedInstance().addListener(this);
	}

	public void stopPreview(){
        // The listener is removed before taking the lock, so later rotation events do not reach a
        // released camera.
        RotationEventDispatcher.getSharedInstance().removeListener(this);
		synchronized (this) {
			if(m_camera!=null){
				m_camera.stopPreview();
				m_camera.release();
				// Setting the camera to null stops onPreviewFrame from handing buffers to a
				// released camera.
				m_camera = null;
			}
			// The preview target is no longer needed once the camera is released.
			m_texture.release();
            // Once the capture source is null, later frames and rotation changes are no longer
            // passed to it.
            m_VideoCaptureSource = null;
		}
	}

    /**
     * This function is called from RotationEventDispatcher if rotation of
     * device changed. It computes the camera relevant rotation degrees
     * and passes them to the video capture source.
     */
    @Override
    public synchronized void onRotationChanged(int rotation) {
        try {
            int displayRotationDegrees = RotationEventDispatcher.getRotationDegrees(rotation);
            int deviceRotationDegrees;
            
            if (MediaServicesInstance.IsVantagePlatformK155() || MediaServicesInstance.IsVantagePlatform3Eval()) {
                /* These platforms always use a device rotation of 0. */
                mLog.logW("onRotationChanged",
                        "display: {0}, camera: {1}, device(K155): {2}",
                        displayRotationDegrees, m_cameraRotationDegrees, 0);
                deviceRotationDegrees = 0;
            }
            else if( m_cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                // Front camera: the sensor offset and display rotation add, because the front
                // image is mirrored. Example: camera 270, display 90 gives (270+90)%360 = 0.
                deviceRotationDegrees = (m_cameraRotationDegrees + displayRotationDegrees) % 360;
                mLog.logW("onRotationChanged",
                        "display: {0}, camera: {1}, device(front): {2}",
                        displayRotationDegrees, m_cameraRotationDegrees, deviceRotationDegrees);
            }
            else {
                // Back camera: the sensor offset and display rotation subtract, and adding 360
                // keeps the result non-negative before the modulo. Example: camera 90, display 270
                // gives (360+90-270)%360 = 180.
                deviceRotationDegrees = (360 + m_cameraRotationDegrees - displayRotationDegrees) % 360;
                mLog.logW("onRotationChanged",
                        "display: {0}, camera: {1}, device(back): {2}",
                        displayRotationDegrees, m_cameraRotationDegrees, deviceRotationDegrees);
            }

            if (m_VideoCaptureSource!=null) {
                /* Call to Vantage platform to set new rotation. */
                m_VideoCaptureSource.setVideoDeviceRotation(deviceRotationDegrees, m_cameraRotationDegrees);
            }
        }
        catch (Throwable e) {
            mLog.logE("onRotationChanged", "Failed to set rotation of camera", e);
        }
    }

    /**
     * Store the requested frame rate.
     * @param rate The requested rate at which the camera delivers frames.
     */
    public void setRequestedCaptureFrameRate(final int rate) {
        m_FrameRateMonitor.setRequestedCaptureFrameRate(rate);
    }

    /**
     * Store the requested frame rate.
     * @param rate The requested rate at which the callback delivers frames
     * to Vantage.
     */
    public void setRequestedDeliverFrameRate(final int rate) {
        m_FrameRateMonitor.setRequestedDeliverFrameRate(rate);
    }

    /**
     * Gets the requested frame rate.
     * @return The requested rate at which the camera delivers frames.
     */
    public int getRequestedCaptureFrameRate() {
        return m_FrameRateMonitor.getRequestedCaptureFrameRate();
    }

    /**
     * Gets the requested frame rate.
     * @return The requested rate at which the callback delivers frames
     * to Vantage.
     */
    public int getRequestedDeliverFrameRate() {
        return m_FrameRateMonitor.getRequestedDeliverFrameRate();
    }

    /**
     * Gets the measured frame rate the camera delivers frames.
     * @return The measured rate at which the camera generates frames.
     */
    public int getMeasuredCaptureFrameRate() {
        return m_FrameRateMonitor.getMeasuredCaptureFrameRate();
    }

    /**
     * Gets the measured frame rate the callback delivers frames.
     * @return The measured rate at which the callback delivers frames
     * to Vantage.
     */
    public int getMeasuredDeliverFrameRate() {
        return m_FrameRateMonitor.getMeasuredDeliverFrameRate();
    }

    @Override
    public synchronized void onPreviewFrame(byte[] frameData, Camera camera) {
        m_FrameRateMonitor.incCaptureFrameCount();
        try {
		// This value is in milliseconds since boot, including deep sleep, not nanoseconds.
		long frameTimeMs = SystemClock.elapsedRealtime();
        
            // Send preview frame to Vantage.
            if (m_VideoCaptureSource!=null) {
                m_FrameRateMonitor.incDeliverFrameCount();
                m_VideoCaptureSource.handleVideoFrame(frameData, frameTimeMs);
            }
            // Return the buffer to camera
            if(m_camera!=null){
                 // The frame buffer goes back to the camera only after the capture source has used
                 // it, so the camera can reuse it. If no buffer is returned, the camera runs out
                 // of buffers and stops delivering frames.
                 m_camera.addCallbackBuffer(frameData);
            }
        }
        catch (Throwable e) {
            mLog.logE("onPreviewFrame", "Failed to preview frame from camera", e);
        }
        // This runs even if delivery threw an exception, so the frame rates still update.
        m_FrameRateMonitor.updateFramerate();
    }

}
