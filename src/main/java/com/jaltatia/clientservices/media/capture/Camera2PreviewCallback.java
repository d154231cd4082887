/*
 * Receives camera frames from an ImageReader and hands each frame's three planes, with their
 * strides and timestamp, to a VideoCaptureSource, and keeps that source's video device rotation in
 * step with the display. The constructor registers the object with the shared
 * RotationEventDispatcher, and stopPreview unregisters it and drops the source. After that, frame
 * and rotation callbacks still run but deliver nothing. The frame handler, the rotation handler
 * and stopPreview are synchronized on the same object, so the source cannot be cleared while one
 * of them is using it. The first forwarded frame is also written once to files for inspection.
 */
package com.jaltatia.clientservices.media.capture;

import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Receives frames from an ImageReader and forwards their Y, U and V planes to the
 * VideoCaptureSource.
 */

class Camera2PreviewCallback implements android.media.ImageReader.OnImageAvailableListener, RotationEventListener
{
    private final static Logger m_Log = Logger.getInstance(Camera2PreviewCallback.class);

    /**
     * Set to null by stopPreview. Every use checks for null so that callbacks arriving after the
     * stop are dropped rather than failing.
     */
    private VideoCaptureSource m_VideoCaptureSource = null;
    /**
     * Fixed at construction. onRotationChanged combines it with each new display rotation.
     */
    private int                m_nCameraRotationDegrees = 0;
    /**
     * Becomes true after the first dump attempt, whether or not it succeeded, so at most one frame
     * is written per object.
     */
    private boolean            m_bImageSaved = false;

    /**
     * Tracks two counts, callbacks received (capture) and images actually obtained (deliver),
     * against the requested rates set through the setters below.
     */
    private FrameRateMonitor m_FrameRateMonitor = new FrameRateMonitor("Camera2PreviewCallback");

    private final boolean m_bIsFrontCamera;

    /**
     * Creates a Camera2PreviewCallback object that will forward frames to the supplied
     * VideoCaptureSource.
     * @param nCameraRotationDegrees the camera orientation in degrees. This can be obtained via the
     * android.hardware.Camera.CameraInfo.orientation field.
     */
    public Camera2PreviewCallback(VideoCaptureSource videoCaptureSource,
                                    boolean isFrontCamera,
                                    int nCameraRotationDegrees)
    {
        m_VideoCaptureSource     = videoCaptureSource;
        m_bIsFrontCamera         = isFrontCamera;
        m_nCameraRotationDegrees = nCameraRotationDegrees;

        // The listener is active from construction on, so stopPreview must be called to unregister
        // it from the shared dispatcher.
        RotationEventDispatcher.getSharedInstance().addListener(this);
    }

    /**
     * Synchronized with both handlers, so once this returns no handler is still working with the
     * old source.
     */
    public synchronized void stopPreview()
    {
        RotationEventDispatcher.getSharedInstance().removeListener(this);
        m_VideoCaptureSource = null;
    }

    @Override
    public synchronized void onImageAvailable(ImageReader reader)
    {
        // Counted on every callback, even when the reader is null or no image is obtained.
        m_FrameRateMonitor.incCaptureFrameCount();

        if (reader != null)
        {
            // acquireLatestImage discards any older queued images, so a slow consumer skips frames
            // rather than falling behind.
            Image image = reader.acquireLatestImage();

            //
            // Image may be null even if the reader callback is called.
            //
            if (image != null)
            {
                // Counted only when an image was obtained, so a gap between the measured capture
                // and deliver rates shows callbacks that yielded no frame.
                m_FrameRateMonitor.incDeliverFrameCount();

                Image.Plane[] planes = image.getPlanes();

                // At least three planes are required. This check also guards dumpFrameOnce, which
                // indexes planes 0 to 2 without checking.
                if (planes != null && planes.length > 2 && m_VideoCaptureSource != null)
                {
                    //
                    // 0 = Y component plane
                    // 1 = U (Cb) component plane, 2 = V (Cr) component plane
                    //
                    Image.Plane y_plane = planes[0];
                    Image.Plane u_plane = planes[1];
                    Image.Plane v_plane = planes[2];

                    // Save source frame plane structure and content dump
                    dumpFrameOnce(image);

                    // These are the Image's own buffers, and the image is closed right after this
                    // call, so handleVideoFramePlanes must finish with them before it returns.
                    m_VideoCaptureSource.handleVideoFramePlanes(
                                                    y_plane.getBuffer (), y_plane.getRowStride(),
                                                    y_plane.getPixelStride(),
                                                    u_plane.getBuffer (), u_plane.getRowStride(),
                                                    u_plane.getPixelStride(),
                                                    v_plane.getBuffer (), v_plane.getRowStride(),
                                                    v_plane.getPixelStride(),
                                                    image.getTimestamp());
                }

                //we must close image to get the next one
                image.close();
            }
        }

        // Runs after every callback, including ones that delivered nothing, so the measured rates
        // keep updating.
        m_FrameRateMonitor.updateFramerate();
    }

    public void setRequestedCaptureFrameRate (int newFrameRate)
    {
        m_FrameRateMonitor.setRequestedCaptureFrameRate(newFrameRate);
    }

    public void setRequestedDeliverFrameRate(int newFrameRate)
    {
        m_FrameRateMonitor.setRequestedDeliverFrameRate(newFrameRate);
    }

    public synchronized int getRequestedCaptureFrameRate()
    {
        return m_FrameRateMonitor.getRequestedCaptureFrameRate();
    }

    public synchronized int getRequestedDeliverFrameRate()
    {
        return m_FrameRateMonitor.getRequestedDeliverFrameRate();
    }

    public synchronized int getMeasuredCaptureFrameRate()
    {
        return m_FrameRateMonitor.getMeasuredCaptureFrameRate();
    }

    public synchronized int getMeasuredDeliverFrameRate()
    {
        return m_FrameRateMonitor.getMeasuredDeliverFrameRate();
    }

    /**
     * Copies capacity() bytes from the buffer into an array and writes them to the file. Open or
     * write errors propagate to dumpFrameOnce's catch, and the stream is closed in the finally
     * block even if the write fails.
     */
    private void dumpPlane(ByteBuffer byteBuffer, String fileName)
                throws FileNotFoundException, IOException
    {
        byte[] byteArray = new byte[byteBuffer.capacity()];

        byteBuffer.get(byteArray);

        FileOutputStream fos = new FileOutputStream(fileName);
        try
        {
            fos.write(byteArray);
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Logs the frame size and each plane's pixel and row stride, then writes the three plane
     * buffers into a "dump" directory under external storage.
     */
    private void dumpFrameOnce(Image image)
    {
        if (!m_bImageSaved)
        {
            Image.Plane[] planes = image.getPlanes();
            Image.Plane y_plane = planes[0];
            Image.Plane u_plane = planes[1];
            Image.Plane v_plane = planes[2];

            m_Log.logI("dumpFrameOnce",
                        "Incoming resolution: {0}x{1}; (plane; pixel stride; row stride): " +
                        "(Y; {2}; {3}) (U; {4}; {5}) (V; {6}; {7}) ",
                        image.getWidth(), image.getHeight(),
                        y_plane.getPixelStride(), y_plane.getRowStride(),
                        u_plane.getPixelStride(), u_plane.getRowStride(),
                        v_plane.getPixelStride(), v_plane.getRowStride()
                        );
            try
            {
                String filePath = Environment.getExternalStorageDirectory().getPath() + "/dump";

                // The result of mkdirs is ignored. If the directory cannot be created, opening the
                // file throws, and the catch below handles it.
                new File(filePath).mkdirs();

                dumpPlane(y_plane.getBuffer(), filePath + "/src_frame_yplane.bin");
                dumpPlane(u_plane.getBuffer(), filePath + "/src_frame_uplane.bin");
                dumpPlane(v_plane.getBuffer(), filePath + "/src_frame_vplane.bin");
            }
            catch (Throwable e)
            {
                // A failed dump is only logged; the frame is still forwarded and closed.
                m_Log.logE("dumpFrameOnce", "Failed to dump frame", e);
            }
            //
            // dumping frame one time, whether or not it could be written
            //
            m_bImageSaved = true;
        }
    }

    /*
     * Called when the rotation of the device changes. Sets the rotation of the camera so
     * that the video is displayed in the orientation in which it was captured.
     * For "K155" and "VantagePlatform3Eval" devices Video device rotation should always be 0.
     */
    @Override
    public synchronized void onRotationChanged(int displayRotation)
    {
        // Any failure is logged here and not passed back to the dispatcher that called this
        // method.
        try
        {
            int videoDeviceRotation;
            final int displayRotationDegrees = RotationEventDispatcher
                    .getRotationDegrees(displayRotation);

            // On these platforms the device rotation is held at 0, whatever the display or camera
            // angle.
            if (MediaServicesInstance.IsVantagePlatformK155() ||
                MediaServicesInstance.IsVantagePlatform3Eval())
            {
                videoDeviceRotation = 0;

                m_Log.logW("onRotationChanged", "display: {0}, camera: {1}, device(k155): {2}",
                        displayRotationDegrees, m_nCameraRotationDegrees, videoDeviceRotation);
            }
            else
            {
                if (m_bIsFrontCamera)
                {
                    // Front camera: the angles add. For example, camera 270 and display 90 give
                    // (270 + 90) % 360 = 0.
                    videoDeviceRotation = (m_nCameraRotationDegrees + displayRotationDegrees)%360;

                    m_Log.logW("onRotationChanged", "display: {0}, camera: {1}, device(front): {2}",
                            displayRotationDegrees, m_nCameraRotationDegrees, videoDeviceRotation);
                }
                else
                {
                    // Back camera: the display angle is subtracted. Adding 360 first keeps the
                    // value non-negative; for example, camera 90 and display 270 give (90 + 360 -
                    // 270) % 360 = 180.
                    videoDeviceRotation = (m_nCameraRotationDegrees + 360 - displayRotationDegrees)%360;

                    m_Log.logW("onRotationChanged", "display: {0}, camera: {1}, device(back): {2}",
                            displayRotationDegrees, m_nCameraRotationDegrees, videoDeviceRotation);
                }
            }

            // After stopPreview the rotation is still computed and logged but no longer applied.
            if (m_VideoCaptureSource != null)
            {
                m_VideoCaptureSource.setVideoDeviceRotation(
                        videoDeviceRotation,
                        m_nCameraRotationDegrees);
            }
        }
        catch (Throwable e)
        {
            m_Log.logE("onRotationChanged", "Failed to set rotation of camera", e);
        }
    }
}
