/*
 * Checks VideoCodecInfo against the codecs that TestCodecs installs. It confirms the class loads
 * without the media NDK library, and that profile, level, colour, rate and size questions are
 * answered from the capabilities. It also covers how two codecs rank, that a codec can be created
 * by MIME type alone, and the names given to profiles, levels and colours.
 */
package com.jaltatia.clientservices.media.codec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCodecInfoTest {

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

    /**
     * Finds the installed codec by name in the regular codec list and wraps it for the given MIME
     * type. An unknown name fails the test, with the name as the message.
     */
    private static VideoCodecInfo info(String name, String mime) {
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.getName().equals(name)) {
                return new VideoCodecInfo(codec.isEncoder(), mime, codec);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void loadsWithoutTheMediaNdkLibrary() {
        assertFalse(VideoCodecInfo.HasLibMediaNdk());
    }

    @Test
    public void answersFromTheCodecCapabilities() {
        VideoCodecInfo high = info("c2.hw.avc.encoder", TestCodecs.AVC);
        VideoCodecInfo baseline = info("OMX.v4l.h264.encoder", TestCodecs.AVC);
        assertTrue(high.isH264());
        assertTrue(high.supportsProfile(AVCProfileHigh));
        assertFalse(high.supportsProfile(AVCProfileMain));
        assertTrue(high.supportsProfileAndLevel(AVCProfileHigh, AVCLevel41));
        // supportsLevel returns a profile rather than a boolean. Both Baseline and High list 3.1,
        // and High is returned.
        assertEquals(AVCProfileHigh, high.supportsLevel(AVCLevel31));
        assertEquals(AVCProfileHigh, high.getMaxProfile());
        assertEquals(AVCLevel41, high.getMaxLevel(AVCProfileHigh));
        // A profile the codec does not list gives -1.
        assertEquals(-1, high.getMaxLevel(AVCProfileMain));
        // 21 is COLOR_FormatYUV420SemiPlanar, the only colour this codec lists; 19,
        // COLOR_FormatYUV420Planar, is absent.
        assertTrue(high.supportsColor(21));
        assertFalse(high.supportsColor(19));
        assertTrue(high.supportsBps(2000000));
        assertTrue(high.supportsFps(30));
        // Sizes must lie in range and be a multiple of the alignment (16x2); others are rounded up.
        assertTrue(high.supportsWidth(1920));
        assertFalse(high.supportsWidth(1928));
        assertEquals(16, high.getWidthAlignment());
        // 632 rounds up to the next multiple of 16, which is 640. 359 rounds up to the next
        // multiple of 2, which is 360. 1921 lies past the 1920 maximum, so the answer is -1.
        assertEquals(640, high.getSupportedWidth(632));
        assertEquals(360, high.getSupportedHeight(359));
        assertEquals(-1, high.getSupportedWidth(1921));
        // A codec with High profile ranks above one without.
        assertEquals(1, high.compareTo(baseline));
        assertEquals(-1, baseline.compareTo(high));
    }

    @Test
    public void createsByTypeWithoutCodecInfo() {
        // With a null MediaCodecInfo, createCodec goes by MIME type. The codec is released so it
        // does not outlive the test.
        MediaCodec codec = new VideoCodecInfo(false, TestCodecs.AVC, null).createCodec();
        assertNotNull(codec);
        codec.release();
    }

    @Test
    public void namesProfilesLevelsAndColours() {
        assertEquals("High", VideoCodecInfo.AvcProfileToString(AVCProfileHigh));
        assertEquals("3.1", VideoCodecInfo.AvcLevelToString(AVCLevel31));
        assertEquals("YUV420SemiPlanar (NV21)", VideoCodecInfo.ColorToString(21));
        // 99 is not a known colour, so it is shown as eight hex digits: 0x00000063.
        assertEquals("<unknown:0x00000063>", VideoCodecInfo.ColorToString(99));
    }
}
