/*
 * Robolectric tests of camera2 capture reached through VideoCaptureController. They cover camera
 * lookup by lens facing, the preview size and frame rate chosen, start and stop results, a failed
 * open, and destroy returning while an open is pending or after it failed. Cameras are registered
 * on the shadow CameraManager with mocked characteristics. Results arrive through
 * CompletionRecorder, which idles the main looper while the camera work runs on background
 * threads. The last test reads the capturer's fields to fire camera state callbacks by hand and to
 * watch its open/close semaphore.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.gui.NativeObject;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's camera characteristics cannot list their keys, which Camera2Capturer asks for
 * every value, so the camera's characteristics are mocks.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2CapturerTest {

    private Client mClient;
    private Context mContext;
    private VideoCaptureController mController;
    /**
     * Shared across a test's calls; await() counts the results it has seen, so each later await
     * waits for a new one.
     */
    private final CompletionRecorder mResult = new CompletionRecorder();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mClient = new Client(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Tests that build a local controller destroy it themselves and leave this null, so it is
        // not destroyed twice.
        if (mController != null) {
            mController.destroy();
        }
        mClient.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    /** A camera with the facing, sensor orientation 270, fps ranges and (if given) YUV sizes. */
    private void addCamera(String id, int lensFacing, Size... yuvSizes) {
        CameraCharacteristics characteristics = mock(CameraCharacteristics.class);
        // getKeys reports only the keys in this list; the stream configuration map key is added
        // only when sizes are given, so a camera without sizes offers no preview size.
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        keys.add(CameraCharacteristics.LENS_FACING);
        keys.add(CameraCharacteristics.SENSOR_ORIENTATION);
        keys.add(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        when(characteristics.getKeys()).thenReturn(keys);
        when(characteristics.get(CameraCharacteristics.LENS_FACING)).thenReturn(lensFacing);
        when(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).thenReturn(270);
        @SuppressWarnings("unchecked")
        Range<Integer>[] ranges = new Range[] {new Range<>(15, 15), new Range<>(7, 30)};
        when(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)).thenReturn(ranges);
        if (yuvSizes.length > 0) {
            StreamConfigurationMap map = mock(StreamConfigurationMap.class);
            when(map.getOutputSizes(ImageFormat.YUV_420_888)).thenReturn(yuvSizes);
            keys.add(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            when(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)).thenReturn(map);
        }
        // Each test registers its cameras here before it constructs a controller.
        shadowOf(mContext.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private long nativeValue(String name) {
        // Reads a named value from the native video source through VideoProbe, such as the width
        // and height of the input frames it was set up for.
        return VideoProbe.value((NativeObject) mController.getVideoSource(), name);
    }

    @Test
    public void findsTheCameraByLensFacing() throws Exception {
        addCamera("7", CameraCharacteristics.LENS_FACING_FRONT);
        mController = new VideoCaptureController(mContext);
        assertTrue(mController.hasVideoCamera(VideoCamera.Front));
        assertFalse(mController.hasVideoCamera(VideoCamera.Back));
    }

    @Test
    public void startsTheCameraWithTheBestYuvSizeAndReportsTheStop() throws Exception {
        // The back camera offers 1280x720, 640x480 and 320x240; with p240_15 the capturer picks
        // 320x240, as the native input width and height show.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720), new Size(640, 480),
                new Size(320, 240));
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
        mController = new VideoCaptureController(mContext);
        mController.setParams(VideoCaptureController.Params.p240_15);

        mController.useVideoCamera(VideoCamera.Back, mResult);
        mResult.await();
        assertNull(mResult.error);
        assertEquals(ImageFormat.YUV_420_888, nativeValue("inFourcc"));
        assertEquals(320, nativeValue("inWidth"));
        assertEquals(240, nativeValue("inHeight"));
        // The camera takes the range [15, 15] for 15 fps, so capture is asked for 15 fps too.
        assertEquals(15, mController.getRequestedCaptureFrameRate());
        assertEquals(15, mController.getRequestedDeliverFrameRate());

        // null stops the camera; the stop is answered as a second success, on the main thread, and
        // the requested capture rate drops to 0.
        mController.useVideoCamera(null, mResult);
        mResult.await();
        assertEquals(2, mResult.successes);
        assertTrue(mResult.onMainThread);
        assertEquals(0, mController.getRequestedCaptureFrameRate());
    }

    @Test
    public void aFailedOpenAnswersWithAnErrorAndDestroyStillReturns() throws Exception {
        // No stream configuration map: no preview size can be chosen.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        VideoCaptureController controller = new VideoCaptureController(mContext);
        controller.useVideoCamera(VideoCamera.Front, mResult);
        mResult.await();
        assertNotNull(mResult.error);

        // destroy runs on its own thread and is joined with a time limit, so a blocking destroy
        // fails the assertion instead of hanging the run.
        Thread destroy = new Thread(controller::destroy);
        destroy.start();
        destroy.join(5000);
        assertFalse("destroy() blocks", destroy.isAlive());
    }

    @Test
    public void destroyWhileTheOpenIsPendingReturns() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
        VideoCaptureController controller = new VideoCaptureController(mContext);
        // destroy starts right after useVideoCamera, without awaiting a result, so it can run
        // while the open is still in progress.
        controller.useVideoCamera(VideoCamera.Front, mResult);
        Thread destroy = new Thread(controller::destroy);
        destroy.start();
        destroy.join(10000);
        assertFalse("destroy() blocks", destroy.isAlive());
    }

    @Test
    public void cameraLossAnswersAndFreesTheLockOnlyForAnOpenStillPending() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
        mController = new VideoCaptureController(mContext);
        mController.useVideoCamera(VideoCamera.Front, mResult);
        mResult.await();
        // The state callback, the open/close semaphore and the preview thread are read by field
        // name, so renaming those fields breaks this test.
        Object capturer = getField(mController, "m_capturer");
        CameraDevice.StateCallback states = getField(capturer, "mCameraStateCallback");
        Semaphore lock = getField(capturer, "mCameraOpenCloseLock");
        // Idles the preview thread's looper so work posted there after the open has run before the
        // callbacks are fired by hand.
        shadowOf(((HandlerThread) getField(capturer, "mPreviewThread")).getLooper()).idle();

        // The camera is lost after its start was answered.
        CameraDevice opened = getField(capturer, "mCameraDevice");
        // A disconnect and an error after a start that was already answered report no error and
        // leave the lock with its one permit.
        states.onDisconnected(opened);
        states.onError(opened, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mResult.error);
        assertEquals(1, lock.availablePermits());

        // An open that fails hands over a camera that is closed.
        lock.acquire();
        CameraDevice refused = mock(CameraDevice.class);
        states.onError(refused, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        verify(refused).close();
        assertEquals(1, lock.availablePermits());
        // await returns because the error is a new result beyond the one already seen.
        assertNotNull(mResult.await().error);
    }
}
