/*
 * Robolectric tests that feed mocked YUV images to Camera2PreviewCallback and read through
 * VideoProbe what reaches the VideoCaptureSource: frame count, plane bytes, timestamp and
 * rotation. The callback takes the latest image from the reader, forwards its three planes and
 * closes the image, even when dumping the frame to storage fails. tearDown dispatches ROTATION_0
 * because the rotation dispatcher is a shared instance that outlives each test, then destroys the
 * source and releases App.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import java.nio.ByteBuffer;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Robolectric's images have no planes, so the reader and its image are mocks. */
@RunWith(RobolectricTestRunner.class)
public class Camera2PreviewCallbackTest {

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
     * Mock plane whose buffer holds exactly size bytes, so the byte count the source sees can be
     * predicted.
     */
    private static Image.Plane plane(int size, int rowStride, int pixelStride) {
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.allocateDirect(size));
        when(plane.getRowStride()).thenReturn(rowStride);
        when(plane.getPixelStride()).thenReturn(pixelStride);
        return plane;
    }

    @Test
    public void threePlanesReachTheCaptureSourceAndRotationFollowsTheDisplay() {
        Image image = mock(Image.class);
        // A 320x240 luma plane with pixel stride 1 and two chroma planes with pixel stride 2, each
        // buffer one byte short of 320*120.
        Image.Plane[] planes = {plane(320 * 240, 320, 1), plane(320 * 120 - 1, 320, 2), plane(320 * 120 - 1, 320, 2)};
        when(image.getPlanes()).thenReturn(planes);
        when(image.getTimestamp()).thenReturn(5000L);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);

        // false turns the frame dump off; 90 is the sensor orientation used in the rotation sum
        // below.
        Camera2PreviewCallback callback = new Camera2PreviewCallback(mSource, false, 90);
        callback.onImageAvailable(reader);
        callback.onImageAvailable(reader);
        assertEquals(2, VideoProbe.value(mSource, "frames"));
        // 76800 + 2 * 38399 = 153598, the plane bytes of one image, although two frames were
        // forwarded.
        assertEquals(320 * 240 + 2 * (320 * 120 - 1), VideoProbe.value(mSource, "planeBytes"));
        assertEquals(5000, VideoProbe.value(mSource, "lastTimestamp"));
        // Each call closes its image after forwarding, so two calls give two closes.
        verify(image, org.mockito.Mockito.times(2)).close();

        // Back camera: (sensor 90 + 360 - display 180) % 360.
        RotationEventDispatcher.getSharedInstance().dispatchRotationChanged(Surface.ROTATION_180);
        // (90 + 360 - 180) % 360 = 270.
        assertEquals(270, VideoProbe.value(mSource, "deviceRotation"));
        callback.stopPreview();
    }

    @Test
    public void aFrameWhoseDumpFailsIsStillForwardedAndClosed() {
        // No dump folder can be made below a device file.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null"));
        // A 4x4 frame: a 16-byte luma plane and two 4-byte chroma planes.
        Image.Plane[] planes = {plane(16, 4, 1), plane(4, 2, 1), plane(4, 2, 1)};
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(planes);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);

        // true turns the frame dump on, so the failing dump folder is hit on this frame.
        Camera2PreviewCallback callback = new Camera2PreviewCallback(mSource, true, 0);
        callback.onImageAvailable(reader);
        assertEquals(1, VideoProbe.value(mSource, "frames"));
        verify(image).close();
        callback.stopPreview();
    }
}
