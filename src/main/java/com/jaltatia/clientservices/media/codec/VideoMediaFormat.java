/*
 * Holds the frame size, inclusive crop rectangle and colour format read from a MediaFormat.
 * Missing crop keys default to the full frame. The class also supports copying, comparing
 * geometry, and trimming the crop to an alignment.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaFormat;

public class VideoMediaFormat
{
    /**
     * Assign and the copy constructor copy this reference, so copies share one MediaFormat object.
     */
    public MediaFormat m_format = null;
    public int m_nWidth = 0;
    public int m_nHeight= 0;
    public int m_nLeft  = 0;
    public int m_nTop   = 0;
    public int m_nRight = 0;
    public int m_nBottom= 0;
    public int m_nColor = 0;

    /**
     * Missing crop keys give the full frame: 1280x720 with no crop keys yields right 1279 and
     * bottom 719, so CroppedWidth is 1280. A missing width defaults to 1, giving right 0.
     */
    public VideoMediaFormat(MediaFormat format)
    {
        m_format = format;
        m_nWidth = getInteger(MediaFormat.KEY_WIDTH,1);
        m_nHeight= getInteger(MediaFormat.KEY_HEIGHT,1);
        m_nLeft  = getInteger(KEY_CROP_LEFT  ,0);
        m_nTop   = getInteger(KEY_CROP_TOP   ,0);
        m_nRight = getInteger(KEY_CROP_RIGHT ,m_nWidth-1);
        m_nBottom= getInteger(KEY_CROP_BOTTOM,m_nHeight-1);
        m_nColor = getInteger(MediaFormat.KEY_COLOR_FORMAT,0);
    }

    /**
     * Leaves every field zero, so IsValid is false; Reset copies such an instance.
     */
    public VideoMediaFormat()
    {
    }

    public VideoMediaFormat(VideoMediaFormat format)
    {
        Assign(format);
    }

    public void Reset()
    {
        Assign(new VideoMediaFormat());
    }

    public void Assign(VideoMediaFormat srcFormat)
    {
        m_format = srcFormat.m_format;
        m_nWidth = srcFormat.m_nWidth ;
        m_nHeight= srcFormat.m_nHeight;
        m_nLeft  = srcFormat.m_nLeft  ;
        m_nTop   = srcFormat.m_nTop   ;
        m_nRight = srcFormat.m_nRight ;
        m_nBottom= srcFormat.m_nBottom;
        m_nColor = srcFormat.m_nColor;
    }

    /**
     * Compares only the geometry: the colour and the MediaFormat reference are ignored.
     */
    public boolean Equals(VideoMediaFormat srcFormat)
    {
        return (null != srcFormat) &&
                (m_nWidth  == srcFormat.m_nWidth ) &&
                (m_nHeight == srcFormat.m_nHeight) &&
                (m_nLeft   == srcFormat.m_nLeft  ) &&
                (m_nTop    == srcFormat.m_nTop   ) &&
                (m_nRight  == srcFormat.m_nRight ) &&
                (m_nBottom == srcFormat.m_nBottom);
    }

    public boolean IsValid()
    {
        return (0 != m_nWidth) && (0 != m_nHeight);
    }

    /**
     * A zero-size format never counts as cropped.
     */
    public boolean IsCropped()
    {
        return IsValid() && (
                (0 != m_nLeft   ) ||
                        (0 != m_nTop    ) ||
                        (m_nRight  != m_nWidth  - 1) ||
                        (m_nBottom != m_nHeight - 1));
    }

    public int CroppedWidth()
    {
        return m_nRight +1 - m_nLeft;
    }

    public int CroppedHeight()
    {
        return m_nBottom +1 - m_nTop;
    }

    /**
     * Shrinks the crop from the right and bottom until its size is a multiple of nAlignment: a
     * height of 1080 with alignment 16 leaves 1080 % 16 = 8, so bottom 1079 becomes 1071. An
     * alignment of 0 throws ArithmeticException.
     */
    public void ForceAlign(int nAlignment)
    {
        m_nRight -= (CroppedWidth() % nAlignment);
        m_nBottom -= (CroppedHeight() % nAlignment);
    }

    /**
     * When a MediaFormat is held its text is printed alone, without the crop summary or colour
     * name.
     */
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        if (null != m_format)
            s.append(m_format.toString());
        else
        {
            s.append(m_nWidth);
            s.append("x");
            s.append(m_nHeight);
            s.append(" (L:");
            s.append(m_nLeft  );
            s.append(" T:");
            s.append(m_nTop   );
            s.append(" R:");
            s.append(m_nRight );
            s.append(" B:");
            s.append(m_nBottom);
            s.append(" = ");
            s.append(CroppedWidth());
            s.append("x");
            s.append(CroppedHeight());
            s.append(")");
            s.append(" color:");
            s.append(VideoCodecInfo.ColorToString(m_nColor));
        }
        return s.toString();
    }

    /**
     * Falls back to defaultValue when there is no format or the key is missing.
     */
    private int getInteger(String sKey, int defaultValue)
    {
        int s = defaultValue;
        if ((null != m_format) && m_format.containsKey(sKey))
            s = m_format.getInteger(sKey);
        return s;
    }
    private static final String KEY_CROP_LEFT = "crop-left";
    private static final String KEY_CROP_RIGHT = "crop-right";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";
    private static final String KEY_CROP_TOP = "crop-top";
}
