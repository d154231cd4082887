/*
 * Tests VideoPreviewCallback on its own against camera shadows opened by id. Frames reach a
 * VideoCaptureSource stamped with the clock time and go back to the camera as callback buffers.
 * Display rotation changes reach the source as a device rotation. Frame rates are measured even
 * when there is no source. tearDown resets the shared rotation dispatcher to ROTATION_0 before
 * destroying the source, so one test's rotation does not carry into the next.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class VideoPreviewCallbackTest {

    private Client mClient;
    private VideoCaptureSource mSource;

    @Before
    public void setUp() {
        mClient = new Client(RuntimeEnvironment.getApplication());
        mSource = new VideoCaptureSource();
    }

    @After
    public void tearDown() {
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_0);
        mSource.destroy();
        mClient.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    /**
     * Builds a callback with a 90 degree sensor orientation and the given facing. The source may
     * be null.
     */
    private static VideoPreviewCallback callback(Camera camera, int facing, VideoCaptureSource source) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return new VideoPreviewCallback(camera, info, source);
    }

    @Test
    public void cameraFramesReachTheCaptureSourceWithTheirTimeAndGoBackToTheCamera() throws Exception {
        Camera camera = Camera.open(0);
        VideoPreviewCallback callback = callback(camera, Camera.CameraInfo.CAMERA_FACING_BACK, mSource);
        callback.startPreview();
        // 640x480 at 1.5 bytes per pixel is the size of one 4:2:0 frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        // 40 ms pass between the two frames, so the source's last timestamp must be the second
        // frame's, which equals the clock now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        shadowOf(camera).invokePreviewCallback(frame);

        assertEquals(2, VideoProbe.value(mSource, "frames"));
        assertEquals(SystemClock.elapsedRealtime(), VideoProbe.value(mSource, "lastTimestamp"));
        // The frame's own array goes back to the camera as its newest callback buffer, so the
        // camera can fill it again.
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertSame(frame, buffers.get(buffers.size() - 1));

        // After stopPreview, a frame passed in directly is dropped and the count stays at 2.
        callback.stopPreview();
        callback.onPreviewFrame(frame, camera);
        assertEquals(2, VideoProbe.value(mSource, "frames"));
    }

    @Test
    public void displayRotationSetsTheNativeDeviceRotation() throws Exception {
        VideoPreviewCallback front = callback(Camera.open(1), Camera.CameraInfo.CAMERA_FACING_FRONT, mSource);
        front.startPreview();
        // The current rotation arrives at once.
        assertEquals(90, VideoProbe.value(mSource, "deviceRotation"));
        // The sensor rotation comes from the camera info's orientation of 90.
        assertEquals(90, VideoProbe.value(mSource, "sensorRotation"));
        // For the front camera, display ROTATION_90 moves the device rotation from 90 to 180.
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_90);
        assertEquals(180, VideoProbe.value(mSource, "deviceRotation"));
        front.stopPreview();

        VideoPreviewCallback back = callback(Camera.open(0), Camera.CameraInfo.CAMERA_FACING_BACK, mSource);
        back.startPreview();
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_270);
        // For the back camera, display ROTATION_270 gives 180.
        assertEquals(180, VideoProbe.value(mSource, "deviceRotation"));

        // The K155 keeps its device rotation at 0.
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K155");
        // The product is changed after the preview started, yet it still takes effect, so it is
        // read when each rotation event arrives.
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_90);
        assertEquals(0, VideoProbe.value(mSource, "deviceRotation"));
        back.stopPreview();
    }

    @Test
    public void deliverRateCountsOnlyTheFramesHandedOn() throws Exception {
        Camera camera = Camera.open(0);
        // No source is given, so frames are counted but none are handed on.
        VideoPreviewCallback callback = callback(camera, Camera.CameraInfo.CAMERA_FACING_BACK, null);
        callback.startPreview();
        // 51 frames 100 ms apart span about five seconds. That measures 10 frames per second
        // captured and 0 delivered.
        for (int i = 0; i <= 50; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[16]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(10, callback.getMeasuredCaptureFrameRate());
        assertEquals(0, callback.getMeasuredDeliverFrameRate());
        callback.stopPreview();
    }
}
