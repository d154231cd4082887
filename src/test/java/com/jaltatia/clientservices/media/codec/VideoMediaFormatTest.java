package com.jaltatia.clientservices.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMediaFormatTest {

    @Test
    public void takesSizeAndInclusiveCropAndAlignsTheCrop() {
        MediaFormat format = MediaFormat.createVideoFormat(TestCodecs.AVC, 1920, 1088);
        format.setInteger("crop-right", 1919);
        format.setInteger("crop-bottom", 1079);
        VideoMediaFormat cropped = new VideoMediaFormat(format);
        assertTrue(cropped.IsCropped());
        assertEquals(1920, cropped.CroppedWidth());
        assertEquals(1080, cropped.CroppedHeight());
        cropped.ForceAlign(16);
        assertEquals(1920, cropped.CroppedWidth());
        assertEquals(1072, cropped.CroppedHeight());

        VideoMediaFormat full = new VideoMediaFormat(MediaFormat.createVideoFormat(TestCodecs.AVC, 640, 480));
        assertFalse(full.IsCropped());
        assertEquals(479, full.m_nBottom);
        VideoMediaFormat copy = new VideoMediaFormat(full);
        assertTrue(copy.Equals(full));
        copy.Reset();
        assertFalse(copy.IsValid());
        assertFalse(copy.Equals(full));
    }
}
