/*
 * Public entry point for camera capture. The constructor picks default parameters by platform and
 * then picks one capturer. The jaltatia.video.camera system property can force camera1 or camera2,
 * and the Vantage platform tries VantageCapturer. Otherwise Camera2Capturer is used when the API
 * level is at least LOLLIPOP and a Context was given, and CameraCapturer is used if not. Every
 * other method forwards to that capturer; after destroy, when the capturer is null, they return
 * null, 0, false or the default parameters instead.
 */
package com.jaltatia.clientservices.media.capture;

import android.content.Context;
import android.os.Build;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.Utils;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * This class controls capturing of video via the camera on device.
 * <p>
 * Capturing camera video is accomplished via APIs defined in this class.
 */
public class VideoCaptureController
implements
        Destroyable
{
    protected static final String Tag = "VideoCaptureController";

    /**
     * Logger for this class.
     */
    private static final Logger mLog = Logger.getInstance(VideoCaptureController.class);

    /**
     * Platform flags are read once, when the controller is built.
     */
    private final boolean m_bIsVantagePlatform = MediaServicesInstance.IsVantagePlatform();
    private final boolean m_bIsVantagePlatform3Eval = MediaServicesInstance.IsVantagePlatform3Eval();
    private Params m_DefaultParams;
    private Params m_VideoCaptureParams;
    private ICameraCapturer m_capturer = null;

    /**
     * Capture presets, each holding a frame rate, the camera input size, the output size and
     * whether the output is rotated.
     */
    public enum Params
    {
        p1080_30(30, 1920, 1080),
        p1080_15(15, 1920, 1080),

        p720_30(30, 1280, 720),
        p720_15(15, 1280, 720),

        p540_30(30, 960, 540),
        p540_15(15, 960, 540),

        p480_30(30, 848, 480),
        p480_15(15, 848, 480),

        p360_30(30, 640, 360),
        p360_15(15, 640, 360),

        /**
         * Input and output differ here: 640x360 is captured and 624x352 is produced.
         */
        p352_30(30, 640, 360, 624, 352),
        p352_15(15, 640, 360, 624, 352),

        p272_30(30, 640, 480, 480, 272),
        p272_15(15, 640, 480, 480, 272),

        p240_30(30, 320, 240),
        p240_15(15, 320, 240),

        p180_30(30, 320, 180),
        p180_15(15, 320, 180),

        /**
         * Only these presets set rotation; all the others pass false through the shorter
         * constructors.
         */
        LandscapePortrait_VGA_30(30, 640, 480, 640, 480, true),
        LandscapePortrait_VGA_15(15, 640, 480, 640, 480, true),

        LandscapePortrait_p272_30(30, 640, 480, 480, 272, true),
        LandscapePortrait_p272_15(15, 640, 480, 480, 272, true)
        ;

        public final int framesPerSecond;

        public final int inputWidth, inputHeight;
        public final int outputWidth, outputHeight;
        public final boolean outputRotate;

        Params(int framesPerSecond, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean rotate) {
            this.framesPerSecond = framesPerSecond;
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.outputRotate = rotate;
        }
        Params(int framesPerSecond, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
            this(framesPerSecond, inputWidth, inputHeight, outputWidth, outputHeight, false);
        }
        /**
         * In the three-argument form the output size equals the input size and there is no
         * rotation; for example, p720_30 is 30 fps with 1280x720 in and out.
         */
        Params(int framesPerSecond, int inputWidth, int inputHeight) {
            this(framesPerSecond, inputWidth, inputHeight, inputWidth, inputHeight);
        }
    }


    public VideoCaptureController() {
        // A null context makes camera2 unavailable, so this form never picks Camera2Capturer.
        this(null);
    }

    public VideoCaptureController(Context context) {
        // The 3Eval check comes first, so it wins when both platform flags are set.
        if (m_bIsVantagePlatform3Eval) {
            m_DefaultParams = Params.p720_30;
        } else if (m_bIsVantagePlatform) {
            m_DefaultParams = Params.p360_30;
        } else {
            m_DefaultParams = Params.p272_30;
        }
        m_VideoCaptureParams = m_DefaultParams;

        String prop = Utils.getSystemProperty("jaltatia.video.camera");
        // Any other property value forces neither capturer.
        boolean forceCamera1 = prop.equals("1");
        boolean forceCamera2 = prop.equals("2");
        boolean isCamera2Available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (context != null);

        // Forcing camera1 ignores the API level and the platform.
        if (forceCamera1) {
            mLog.logI(Tag, "Forcing camera1 capturer");
            m_capturer = new CameraCapturer();

        } else if (forceCamera2 && isCamera2Available) {
            // Forcing camera2 works only when camera2 is available; otherwise control moves on to
            // the platform check.
            mLog.logI(Tag, "Forcing camera2 capturer");
            m_capturer = new Camera2Capturer(context);

        } else if (m_bIsVantagePlatform) {
            try {
                m_capturer = new VantageCapturer();
                mLog.logI(Tag, "Using vantage camera capturer");
            } catch (Exception ex) {
                mLog.logW(Tag, "Failed to create VantageCapturer, fallback to default capturer");
                // Leaving the field null sends control to the fallback below.
                m_capturer = null;
            }

        }

        // Example: with the property set to 2 on an API 19 device that is not Vantage, the forced
        // branch is skipped, camera2 is unavailable, and CameraCapturer is chosen.
        if (m_capturer == null) {
            if (isCamera2Available) {
                mLog.logI(Tag, "Using camera2 capturer");
                m_capturer = new Camera2Capturer(context);

            } else {
                mLog.logI(Tag, "Using camera1 capturer");
                m_capturer = new CameraCapturer();
            }
        }
    }

    /**
     * Gets the {@code VideoSource} that is generated by this controller.
     * <p>
     * The returned {@code VideoSource} can be used to display captured image on the local device.
     *
     * @return  The source of outgoing video produced by capture from the camera.
     */
    public VideoSource getVideoSource() {
        return ((m_capturer != null) ? m_capturer.getVideoSource() : null);
    }

    public void setLocalVideoLayer(VideoLayerLocal videoLayer) {
        if (m_capturer != null) {
            m_capturer.setLocalVideoLayer(videoLayer);
        }
    }
    
    public void setParams(
    	VideoCaptureController.Params params)
    {
        if (m_capturer != null) {
        	m_capturer.setParams(params);
        }
    }
    
    public VideoCaptureController.Params getParams()
    {
        if (m_capturer != null) {
        	return m_capturer.getParams();
        }
        // Without a capturer, the platform default is returned; setParams drops its value in that
        // state.
        return m_DefaultParams;
    }
    
    
    public void setParamsTest(
    	VideoCaptureController.Params params)
    {
        if (m_capturer != null) {
        	m_capturer.setParamsTest(params);
        }
    }

    public int getRequestedCaptureFrameRate() {
        return (m_capturer != null) ? m_capturer.getRequestedCaptureFrameRate() : 0;
    }

    public int getRequestedDeliverFrameRate() {
        return (m_capturer != null) ? m_capturer.getRequestedDeliverFrameRate() : 0;
    }

    public int getMeasuredCaptureFrameRate() {
        return (m_capturer != null) ? m_capturer.getMeasuredCaptureFrameRate() : 0;
    }

    public int getMeasuredDeliverFrameRate() {
        return (m_capturer != null) ? m_capturer.getMeasuredDeliverFrameRate() : 0;
    }

    /**
     * Destroys the {@code VideoCaptureController} and releases the camera.
     * <p/>
     * This method removes the camera ownership while
     * destroying the {@code VideoCaptureController}. 
     */
    @Override
    public void destroy() {
        // Release the camera capturer
        if (m_capturer != null) {
            // Nulling the field turns later calls into no-ops and makes a second destroy harmless.
            m_capturer.destroy();
            m_capturer = null;
        }
    }

    public boolean hasVideoCamera(VideoCamera videoCamera) 
            throws VideoCaptureException
    {
        return ((m_capturer != null) ? m_capturer.hasVideoCamera(videoCamera) : false);
    }

    public void useVideoCamera(VideoCamera videoCamera, VideoCaptureCompletionHandler completionHandler) {
        if (m_capturer != null) {
            // The result arrives through completionHandler; with no capturer, the handler is never
            // called.
            m_capturer.useVideoCamera(videoCamera, completionHandler);
        }
    }
    
}
