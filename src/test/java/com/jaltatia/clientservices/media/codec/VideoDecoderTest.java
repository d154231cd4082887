/*
 * Tests VideoDecoder's driver lookup and one decode pass through a Robolectric MediaCodec shadow.
 * The shadow's codec copies input to output and reports NV12 when configured. The private dequeue
 * steps are called by reflection in the order a decode runs: one input unit, then the output
 * format, then the frame, then nothing. Stopping makes input dequeuing fail before destroy.
 */
package com.jaltatia.clientservices.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.gui.VideoProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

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
    public void namesADecoderWithHighProfileOrTheDeskPhonesOwn() {
        // The AVC lookup names the High profile decoder. No VP8 decoder is installed, so that
        // answer is an empty string.
        assertEquals("c2.hw.avc.decoder", VideoDecoder.getDriverForFormat(TestCodecs.AVC));
        assertEquals("", VideoDecoder.getDriverForFormat(TestCodecs.VP8));
        // Clears the cached AVC answer so the desk phone lookup is made again.
        TestCodecs.forgetLookups();

        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setDevice("K175");
        // On the K175 device the same MIME type, passed through the two-argument form with false,
        // names the desk phone's Baseline decoder.
        assertEquals("OMX.v4l.h264.decoder", VideoDecoder.getDriverForFormat(TestCodecs.AVC, false));
    }

    @Test
    public void decodesTheEnginesAccessUnitsAndHandsBackFramesAndTheirFormat() {
        // The decoder answers in its own colour layout (NV12), not the NV21 it was asked for.
        ShadowMediaCodec.addDecoder("c2.hw.avc.decoder", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // The unit is copied unchanged, so the bytes out equal the bytes queued.
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, VideoCodecInfo.COLOR_FORMAT_NV12);
                    }
                }));
        // The driver name comes from the lookup, so the decoder created is the one the shadow
        // registered under that name.
        VideoDecoder decoder = new VideoDecoder(2, TestCodecs.AVC, VideoDecoder.getDriverForFormat(TestCodecs.AVC));
        // setFormat refuses a MIME type other than the decoder's own.
        assertFalse(decoder.setFormat(TestCodecs.VP8));
        assertTrue(decoder.setFormat(TestCodecs.AVC));
        decoder.start();
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(decoder, "dequeueInputBuffer"));
        assertEquals(1, VideoProbe.value(decoder, "inUnits"));

        // First the output format: the full 1920x1080 frame, crop inclusive.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(decoder, "dequeueOutputBuffer"));
        assertEquals(1920, VideoProbe.value(decoder, "width"));
        assertEquals(1080, VideoProbe.value(decoder, "height"));
        // For a 1920x1080 frame the inclusive edges are 1919 and 1079.
        assertEquals(1919, VideoProbe.value(decoder, "right"));
        assertEquals(1079, VideoProbe.value(decoder, "bottom"));
        // The colour is taken from the reported format, not from the one requested.
        assertEquals(VideoCodecInfo.COLOR_FORMAT_NV12, VideoProbe.value(decoder, "color"));
        assertEquals(0, VideoProbe.value(decoder, "outFrames"));
        // Then the frame.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(decoder, "dequeueOutputBuffer"));
        assertEquals(1, VideoProbe.value(decoder, "outFrames"));
        // The one access unit comes out as 6 bytes.
        assertEquals(6, VideoProbe.value(decoder, "outBytes"));
        // A third output dequeue finds nothing.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(decoder, "dequeueOutputBuffer"));

        decoder.stop();
        // Once stopped, no input buffer can be dequeued.
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(decoder, "dequeueInputBuffer"));
        decoder.destroy();
    }
}
