/*
 * Drives a VideoCaptureController on a device reported as the K165 desk phone, where the
 * controller builds a VantageCapturer. It checks that a start, a restart with a new preset and a
 * stop each complete and set the capturer's sizes and rates. setUp sets the manufacturer and
 * device before the controller is constructed, because the capturer is created there.
 */
package com.jaltatia.clientservices.media.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.capture.VideoCaptureController.Params;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VantageCapturerTest {

    private Client mClient;
    private VideoCaptureController mController;

    @Before
    public void setUp() {
        mClient = new Client(RuntimeEnvironment.getApplication());
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setDevice("K165");
        mController = new VideoCaptureController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mClient.shutdown();
        // The loop calls release until App.get() is null, so no App survives into the next test.
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void theDeskPhoneCameraStartsWithThePresetAndStops() throws Exception {
        // The capturer is read from the controller's private field. The video source the
        // controller exposes must be the same reference the capturer holds.
        VantageCapturer capturer = ReflectionHelpers.getField(mController, "m_capturer");
        assertSame(mController.getVideoSource(), VideoProbe.ref(capturer));
        // One recorder collects all three completions, and the last assertions read its success
        // count and error.
        CompletionRecorder result = new CompletionRecorder();

        // With no preset set, the first start gives a 640-wide input, a 360-high output and a 30
        // fps capture request.
        mController.useVideoCamera(VideoCamera.Front, result);
        result.await();
        assertEquals(30, mController.getRequestedCaptureFrameRate());
        assertEquals(640, VideoProbe.value(capturer, "inWidth"));
        assertEquals(360, VideoProbe.value(capturer, "outHeight"));

        // A new preset only takes effect at the next start, so the same camera is started again.
        // p720_15 then yields 15 fps delivery and a 1280-wide input.
        mController.setParams(Params.p720_15);
        mController.useVideoCamera(VideoCamera.Front, result);
        result.await();
        assertEquals(15, mController.getRequestedDeliverFrameRate());
        assertEquals(1280, VideoProbe.value(capturer, "inWidth"));

        // A null camera stops capture. This drops the requested capture rate to 0 and is the third
        // success.
        mController.useVideoCamera(null, result);
        result.await();
        assertEquals(0, mController.getRequestedCaptureFrameRate());
        assertEquals(3, result.successes);
        assertNull(result.error);
    }
}
