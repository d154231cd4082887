/*
 * Exercises VideoCaptureController over Robolectric's camera shadows. It covers which capture
 * backend and default preset are chosen from the system property, the desk phone product and
 * whether a context is passed. It also covers camera lookup by facing, start, switch and stop with
 * answers on the main thread, release after a failed start, the local video layer, presets,
 * frame-rate figures and the desk phone's marker file. Each test begins with a back camera at id 0
 * and a front camera at id 1. tearDown destroys any controller by pumping the main looper before
 * it shuts the client down.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.capture.VideoCaptureController.Params;
import com.jaltatia.clientservices.media.gui.NativeObject;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class VideoCaptureControllerTest {

    private Client mClient;
    private VideoCaptureController mController;
    /**
     * Every use() in a test shares this recorder, so its success count totals all completions in
     * that test.
     */
    private final CompletionRecorder mResult = new CompletionRecorder();

    @Before
    public void setUp() {
        mClient = new Client(RuntimeEnvironment.getApplication());
        // Clears camera info left by earlier tests, so ids 0 and 1 are exactly the two cameras
        // added here.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            destroy(mController);
        }
        mClient.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report a 90 degree sensor orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Call this before constructing a controller whose backend or preset should depend on the desk
     * phone product.
     */
    private static void setDeskPhone(String product) {
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct(product);
    }

    /** Camera1 stops its capture thread from the main looper once the camera is closed. */
    private static void destroy(VideoCaptureController controller) throws InterruptedException {
        // After destroy() the capture thread's stop is still pending. Twenty rounds of a 5 ms
        // sleep plus a main looper idle, about 100 ms in all, let that thread post its answer and
        // let the looper run it.
        controller.destroy();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long nativeValue(VideoCaptureController controller, String name) {
        // Reads a named value of the controller's native capture source through the probe. The
        // source must be a NativeObject.
        return VideoProbe.value((NativeObject) controller.getVideoSource(), name);
    }

    /**
     * Waits for this start or stop on the shared recorder and fails at once if it reported an
     * error.
     */
    private void use(VideoCamera camera) throws InterruptedException {
        mController.useVideoCamera(camera, mResult);
        mResult.await();
        assertNull(mResult.error);
    }

    /** Checks the backend and default preset, then that every call after destroy() is harmless. */
    private static void assertBackend(Class<?> backend, Params defaults, VideoCaptureController controller)
            throws Exception {
        // The backend is compared by exact class, so a subclass would not match.
        assertSame(backend, ReflectionHelpers.getField(controller, "m_capturer").getClass());
        assertSame(defaults, controller.getParams());
        destroy(controller);
        // After a full destroy the source is gone and no camera is reported. None of the calls
        // that follow may throw, and none may change the preset, not even setParamsTest.
        assertNull(controller.getVideoSource());
        assertFalse(controller.hasVideoCamera(VideoCamera.Front));
        controller.setParams(Params.p180_15);
        controller.setParamsTest(Params.p180_15);
        controller.setLocalVideoLayer(new VideoLayerLocal());
        // A null completion is passed because no answer is awaited after destroy.
        controller.useVideoCamera(VideoCamera.Front, null);
        controller.destroy();
        assertSame(defaults, controller.getParams());
        // All four rates, requested and measured, are checked in a single assertion.
        assertEquals(0, controller.getRequestedCaptureFrameRate() + controller.getRequestedDeliverFrameRate()
                + controller.getMeasuredCaptureFrameRate() + controller.getMeasuredDeliverFrameRate());
    }

    @Test
    public void picksTheBackendByPropertyPlatformAndContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no property and no context the controller uses CameraCapturer. Passing a context
        // switches it to Camera2Capturer. On an ordinary device both default to p272_30.
        assertBackend(CameraCapturer.class, Params.p272_30, new VideoCaptureController());
        assertBackend(Camera2Capturer.class, Params.p272_30, new VideoCaptureController(context));
        // Property value 2 does not bring Camera2Capturer without a context: the no-context
        // controller still gets CameraCapturer.
        ShadowSystemProperties.override("jaltatia.video.camera", "2");
        assertBackend(CameraCapturer.class, Params.p272_30, new VideoCaptureController());
        // On the K175 desk phone the default preset becomes p360_30, and property 2 with a context
        // gives Camera2Capturer.
        setDeskPhone("K175");
        assertBackend(Camera2Capturer.class, Params.p360_30, new VideoCaptureController(context));
        // Property 1 gives CameraCapturer even when a context is passed.
        ShadowSystemProperties.override("jaltatia.video.camera", "1");
        assertBackend(CameraCapturer.class, Params.p360_30, new VideoCaptureController(context));
        // An empty property on the desk phone, with a context, gives VantageCapturer.
        ShadowSystemProperties.override("jaltatia.video.camera", "");
        assertBackend(VantageCapturer.class, Params.p360_30, new VideoCaptureController(context));
        // The Vantage product with property 1 and no context uses CameraCapturer but defaults to
        // p720_30.
        setDeskPhone("Vantage");
        ShadowSystemProperties.override("jaltatia.video.camera", "1");
        assertBackend(CameraCapturer.class, Params.p720_30, new VideoCaptureController());
    }

    @Test
    public void hasVideoCameraLooksForTheFacing() throws Exception {
        // Only a back camera exists in this test.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        mController = new VideoCaptureController();
        assertTrue(mController.hasVideoCamera(VideoCamera.Back));
        assertFalse(mController.hasVideoCamera(VideoCamera.Front));
        destroy(mController);

        // The desk phone's own camera faces the user.
        setDeskPhone("K175");
        // The same single camera at id 0, registered as back-facing, now answers for Front and not
        // for Back.
        mController = new VideoCaptureController();
        assertTrue(mController.hasVideoCamera(VideoCamera.Front));
        assertFalse(mController.hasVideoCamera(VideoCamera.Back));
    }

    @Test
    public void startsSwitchesAndStopsTheCameraAnsweringOnTheMainThread() throws Exception {
        mController = new VideoCaptureController();
        use(VideoCamera.Front);
        // Front opens id 1 and Back opens id 0, matching the cameras added in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        use(VideoCamera.Back);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The preset p272_30 takes the camera's 640x480 NV21 frames and puts out 480x272.
        assertEquals(17, nativeValue(mController, "inFourcc"));
        assertEquals(640, nativeValue(mController, "inWidth"));
        assertEquals(480, nativeValue(mController, "inHeight"));
        assertEquals(480, nativeValue(mController, "outWidth"));
        assertEquals(272, nativeValue(mController, "outHeight"));
        assertEquals(30, mController.getRequestedCaptureFrameRate());

        use(null);
        // Three completions: two starts and the stop. The recorder also shows that the answers ran
        // on the main thread.
        assertEquals(3, mResult.successes);
        assertTrue(mResult.onMainThread);
        assertEquals(0, mController.getRequestedCaptureFrameRate());
    }

    @Test
    public void aStartFailingAfterTheOpenReleasesTheCamera() throws Exception {
        mController = new VideoCaptureController();
        // The layer throws as soon as the start asks for mirroring. The camera has already been
        // opened at that point, so it must be released on the failure.
        mController.setLocalVideoLayer(new VideoLayerLocal() {
            @Override
            public void setMirrored(boolean mirrored) {
                throw new IllegalStateException("layer gone");
            }
        });
        mController.useVideoCamera(VideoCamera.Front, mResult);
        // await() returns the recorder, and the failed start has set its error.
        assertNotNull(mResult.await().error);
        // The shadow keeps the parameters of the first camera opened with an id: the capturer's.
        Camera opened = ReflectionHelpers.getField(Camera.open(1).getParameters(), "this$0");
        assertTrue(shadowOf(opened).isReleased());
    }

    @Test
    public void destroyKeepsTheCaptureSourceUntilThePreviewHasStopped() throws Exception {
        mController = new VideoCaptureController();
        use(VideoCamera.Front);
        // The source is taken before destroy, because a destroyed controller no longer exposes it.
        NativeObject source = (NativeObject) mController.getVideoSource();
        mController.destroy();
        // The preview stops on the capture thread, which answers on the main looper.
        assertEquals(0, VideoProbe.value(source, "frames"));
        destroy(mController);
        assertEquals(-1, VideoProbe.value(source, "frames"));
    }

    @Test
    public void localLayerIsTheSinkMirroredForTheFrontCameraAndRotatedOnAFacingChange() throws Exception {
        // Records the layer calls in the order they arrive.
        final List<String> calls = new ArrayList<>();
        VideoLayerLocal layer = new VideoLayerLocal() {
            @Override
            public void setMirrored(boolean mirrored) {
                calls.add("mirrored " + mirrored);
            }

            @Override
            public void setRotated() {
                calls.add("rotated");
            }
        };
        mController = new VideoCaptureController();
        mController.setLocalVideoLayer(layer);
        // Setting the layer makes it the sink that the native source refers to.
        assertSame(layer, VideoProbe.ref((NativeObject) mController.getVideoSource()));

        // Every front start calls setMirrored(true), even when the front camera is already in use.
        // Moving to the back camera calls setRotated first for the facing change, then
        // setMirrored(false).
        use(VideoCamera.Front);
        use(VideoCamera.Front);
        use(VideoCamera.Back);
        assertArrayEquals(new String[] {"mirrored true", "mirrored true", "rotated", "mirrored false"},
                calls.toArray());
    }

    @Test
    public void presetsApplyAtTheNextStartAndTheDeskPhoneKeepsItsOwn() throws Exception {
        mController = new VideoCaptureController();
        // getParams reports the new preset at once, while the sizes only change at the next start.
        mController.setParams(Params.p240_15);
        assertSame(Params.p240_15, mController.getParams());
        use(VideoCamera.Front);
        // p240_15 outputs 320 wide and delivers 15 fps.
        assertEquals(320, nativeValue(mController, "outWidth"));
        assertEquals(15, mController.getRequestedDeliverFrameRate());
        // The camera's ranges are in fps x 1000: 15 fps takes [15000, 15000].
        int[] range = new int[2];
        // Opening id 1 again returns the parameters the shadow keeps for that id, which are the
        // ones the capturer set.
        Camera.open(1).getParameters().getPreviewFpsRange(range);
        assertArrayEquals(new int[] {15000, 15000}, range);
        destroy(mController);

        setDeskPhone("K175");
        ShadowSystemProperties.override("jaltatia.video.camera", "1");
        mController = new VideoCaptureController();
        // On the desk phone with property 1, setParams is ignored and p360_30 stays. Only
        // setParamsTest replaces the preset.
        mController.setParams(Params.p720_15);
        assertSame(Params.p360_30, mController.getParams());
        mController.setParamsTest(Params.p720_15);
        assertSame(Params.p720_15, mController.getParams());
    }

    @Test
    public void frameRatesAreRequestedByThePresetAndMeasuredOverFiveSeconds() throws Exception {
        mController = new VideoCaptureController();
        assertEquals(0, mController.getRequestedCaptureFrameRate());
        mController.setParams(Params.p180_15);
        use(VideoCamera.Front);
        // p180_15 asks the camera for 30 fps capture while delivering 15.
        assertEquals(30, mController.getRequestedCaptureFrameRate());
        assertEquals(15, mController.getRequestedDeliverFrameRate());

        // The backend's private preview callback is fetched so frames can be fed to it directly.
        VideoPreviewCallback callback = ReflectionHelpers.getField(
                ReflectionHelpers.getField(mController, "m_capturer"), "m_PreviewCallback");
        // 320x240 at 1.5 bytes per pixel (YUV 4:2:0) is 115200 bytes.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // 151 frames are fed 33 ms apart, with the last gap stretched to 50 ms. That gives 150 ×
        // 33 + 50 = 5000 ms when the 152nd frame arrives, which closes the five-second window.
        for (int i = 0; i <= 150; i++) {
            callback.onPreviewFrame(frame, null);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(i < 150 ? 33 : 50));
        }
        callback.onPreviewFrame(frame, null);
        // Both measured rates read 30, even though the preset delivers 15.
        assertEquals(30, mController.getMeasuredCaptureFrameRate());
        assertEquals(30, mController.getMeasuredDeliverFrameRate());
    }

    @Test
    public void markerFileExistsWhileTheOldCameraApiRunsOnADeskPhone() throws Exception {
        // The old camera API on the desk phone keeps this file present while a camera runs.
        File marker = new File("/tmp/camhal/specialresolution.txt");
        setDeskPhone("K175");
        ShadowSystemProperties.override("jaltatia.video.camera", "1");
        mController = new VideoCaptureController();
        use(VideoCamera.Front);
        assertTrue(marker.exists());
        // The desk phone's camera hands NV12 frames.
        assertEquals(VideoCaptureSource.NV12, nativeValue(mController, "inFourcc"));
        use(VideoCamera.Front);
        // The file survives a restart of the same camera and is removed only by the stop.
        assertTrue(marker.exists());
        use(null);
        assertFalse(marker.exists());
    }
}
