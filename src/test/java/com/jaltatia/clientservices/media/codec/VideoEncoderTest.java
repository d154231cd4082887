/*
 * Tests VideoEncoder's driver lookup and one encode pass through a Robolectric MediaCodec shadow.
 * The shadow's codec copies input to output and records each format it is configured with. The
 * private dequeue steps are called by reflection after start(). A restart after a key-frame and
 * bit-rate request shows the new rate in the second configured format. No error may be logged
 * under the encoder's tag, and stopping makes input dequeuing fail before destroy.
 */
package com.jaltatia.clientservices.media.codec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    private Client mClient;

    @Before
    public void setUp() {
        mClient = new Client(RuntimeEnvironment.getApplication());
        TestCodecs.install();
    }

    @After
    public void tearDown() {
        TestCodecs.forgetLookups();
        mClient.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void namesAnEncoderWithHighProfileOrTheDeskPhonesOwn() {
        // AVC names the High profile encoder, VP8 its only encoder, and HEVC, which has no encoder
        // installed, an empty string.
        assertEquals("c2.hw.avc.encoder", VideoEncoder.getDriverForFormat(TestCodecs.AVC));
        assertEquals("c2.hw.vp8.encoder", VideoEncoder.getDriverForFormat(TestCodecs.VP8));
        assertEquals("", VideoEncoder.getDriverForFormat(MediaFormat.MIMETYPE_VIDEO_HEVC));
        // Clears the cached answers so the desk phone lookup is made again.
        TestCodecs.forgetLookups();

        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        // Setting only the product to K175 is enough here to get the desk phone's Baseline
        // encoder.
        assertEquals("OMX.v4l.h264.encoder", VideoEncoder.getDriverForFormat(TestCodecs.AVC));
    }

    @Test
    public void encodesTheEnginesFramesAndHandsTheOutputBack() throws Exception {
        final List<MediaFormat> configured = new ArrayList<>();
        // The 4096-byte input and output buffers limit how much of one frame passes through.
        ShadowMediaCodec.addEncoder("c2.hw.avc.encoder", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Each configure appends its format, so index 1 holds the second start's
                        // format.
                        configured.add(format);
                    }
                }));
        // The engine looks the driver up, then creates the encoder.
        String driver = VideoEncoder.getDriverForFormat(TestCodecs.AVC);
        VideoEncoder encoder = new VideoEncoder(1, TestCodecs.AVC, driver);
        // A VP8 format is refused by an AVC encoder.
        assertFalse(encoder.setFormat(TestCodecs.VP8, 640, 360, 500000, 30, AVCProfileHigh, AVCLevel31));
        // 630 wide is not a multiple of the width alignment (16): the encoder runs at 640.
        assertTrue(encoder.setFormat(TestCodecs.AVC, 630, 360, 500000, 30, AVCProfileHigh, AVCLevel31));
        assertEquals(640, VideoProbe.value(encoder, "width"));
        // The High profile asked for is kept.
        assertEquals(AVCProfileHigh, VideoProbe.value(encoder, "profile"));

        encoder.start();
        // The requested bit rate reaches configure.
        assertEquals(500000, configured.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(encoder, "dequeueInputBuffer"));
        // Two output dequeues succeed and a third finds nothing. Only one of them counts as an
        // output frame.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(encoder, "dequeueOutputBuffer"));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(encoder, "dequeueOutputBuffer"));
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(encoder, "dequeueOutputBuffer"));
        // A 640x360 frame does not fit the 4096 byte input buffer: the engine fills it.
        assertEquals(1, VideoProbe.value(encoder, "outFrames"));
        assertEquals(4096, VideoProbe.value(encoder, "outBytes"));

        // A key-frame request and a new bit rate take effect at the next start, so the second
        // configure carries 800000.
        encoder.requestKeyFrame();
        encoder.requestBitRate(800000);
        encoder.start();
        assertEquals(800000, configured.get(1).getInteger(MediaFormat.KEY_BIT_RATE));
        // No message under the VideoEncoder tag may be logged at ERROR level or above.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoEncoder")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }

        encoder.stop();
        // Once stopped, no input buffer can be dequeued.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(encoder, "dequeueInputBuffer"));
        encoder.destroy();
    }
}
