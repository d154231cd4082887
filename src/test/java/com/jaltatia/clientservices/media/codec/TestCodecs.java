/*
 * Registers five codecs with Robolectric's codec list and clears VideoCodecInfo's static lookup
 * map, so every codec test sees the same codec set and no cached answer from an earlier test.
 * install() runs in each setUp. forgetLookups() runs in each tearDown, and also mid-test whenever
 * the device is changed and a lookup must be made again.
 */
package com.jaltatia.clientservices.media.codec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.util.Map;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's codecs in the codec tests: a High profile H.264 encoder and decoder, the desk
 * phone's own Baseline ones, and a VP8 encoder. VideoCodecInfo copies the codec list once, when it
 * loads, so each codec test installs the same list before it touches VideoCodecInfo.
 */
final class TestCodecs {

    static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final String VP8 = MediaFormat.MIMETYPE_VIDEO_VP8;

    private TestCodecs() {
    }

    static void install() {
        // Profile and level pairs: Baseline 3.1, High 3.1 and High 4.1.
        add("c2.hw.avc.encoder", true, AVC, new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar},
                AVCProfileBaseline, AVCLevel31, AVCProfileHigh, AVCLevel31, AVCProfileHigh, AVCLevel41);
        // The desk phone's encoder takes NV12 and lists only Baseline 3.1.
        add("OMX.v4l.h264.encoder", true, AVC, new int[] {VideoCodecInfo.COLOR_FORMAT_NV12},
                AVCProfileBaseline, AVCLevel31);
        // No pairs are given, so the VP8 encoder has an empty profile level array.
        add("c2.hw.vp8.encoder", true, VP8, new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        add("c2.hw.avc.decoder", false, AVC, new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar},
                AVCProfileHigh, AVCLevel41);
        add("OMX.v4l.h264.decoder", false, AVC, new int[] {VideoCodecInfo.COLOR_FORMAT_NV12},
                AVCProfileBaseline, AVCLevel31);
    }

    /** The codec lookups VideoCodecInfo keeps for good. */
    static void forgetLookups() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VideoCodecInfo.class, "s_FormatToVideoCodecInfoMap")).clear();
    }

    /**
     * profileLevels is read as profile, level pairs. The High encoder's six values, for example,
     * make three entries, and an odd trailing value would be dropped by the halving.
     */
    private static void add(String name, boolean encoder, String mime, int[] colors, int... profileLevels) {
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profileLevels[2 * i];
            levels[i].level = profileLevels[2 * i + 1];
        }
        // Every codec reports a 1920x1080 format with a 16x2 alignment, which the size checks in
        // VideoCodecInfoTest depend on.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
        format.setString("alignment", "16x2");
        CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(levels).setColorFormats(colors).build();
        ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build());
    }
}
