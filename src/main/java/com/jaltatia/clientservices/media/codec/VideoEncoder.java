/*
 * Wraps an Android MediaCodec video encoder whose raw frames come from, and whose encoded output
 * goes to, native code. The native object is created in the constructor. setFormat records the
 * size, bit rate, frame rate and profile, adjusted to what the chosen codec reports it supports,
 * and passes them to handleFormatChange. start then creates the codec if needed and configures it
 * from those fields. dequeueInputBuffer fills input buffers through handleInputBuffer, and
 * dequeueOutputBuffer hands encoded buffers to handleOutputBuffer. m_codec and m_bStarted are
 * shared by every method, and the synchronized ones hold the object monitor while they use them.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.gui.VideoSink;

import java.io.IOException;
import java.nio.ByteBuffer;

import static android.media.MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME;
import static android.media.MediaCodec.PARAMETER_KEY_VIDEO_BITRATE;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
import static android.media.MediaFormat.MIMETYPE_VIDEO_AVC;

public class VideoEncoder extends VideoSink
{
    private static final Logger log = Logger.getInstance(VideoEncoder.class);

    /**
     * Runs the native initIDs once, when the class is loaded, so it has run before any constructor
     * or other native method of this class.
     */
    static
    {
        initIDs();
    }

    /**
     * uninitialize stops and releases the MediaCodec before the base class is torn down.
     */
    @Override
    public void destroy()
    {
        log.logW("destroy", "");
        uninitialize();
        super.destroy();
    }

    /**
     * Returns false when the MIME type differs from the one given to the constructor, or when the
     * codec supports no profile for the requested level. The fields are written before the profile
     * check, so a rejected call still leaves the new size, bit rate and frame rate in place. None
     * of this reaches a running codec until the next start().
     */
    public synchronized boolean setFormat(String mimeType, int nWidth, int nHeight, int nBitRate, int nFrameRate, int nProfile, int nLevel)
    {
        if (!mimeType.equals(m_strFormat))
            return false;

        m_nRequestedWidth  = nWidth;
        m_nRequestedHeight = nHeight;
        m_nSupportedWidth  = m_VideoCodecInfo.getSupportedWidth( nWidth);
        m_nSupportedHeight = m_VideoCodecInfo.getSupportedHeight(nHeight);
        m_nBitRate  = nBitRate;
        m_nFrameRate= nFrameRate;
        // getMaxProfileForLevel returns -1 for an unsupported profile/level pair; any other result
        // may differ from nProfile, and that case is logged below.
        m_nProfile = m_VideoCodecInfo.getMaxProfileForLevel(nProfile, nLevel);
        m_nLevel   = nLevel;
        if (m_nProfile == -1)
        {
            // The label maps every profile other than High or Main to "base".
            log.logE("setFormat", "{0} {1}x{2} {3}bps {4}fps profile:{5} ({6}) level:{7} - not supported",
                    mimeType,nWidth,nHeight,nBitRate,nFrameRate,nProfile,
                    (AVCProfileHigh == nProfile) ? "high" :
                    (AVCProfileMain == nProfile) ? "main" :
                     "base",nLevel);
            return false;
        }

        log.logW("setFormat", "{0} {1}x{2} {3}bps {4}fps profile:{5} ({6}) level:{7}",
                mimeType,m_nRequestedWidth,m_nRequestedHeight,nBitRate,nFrameRate, nProfile, (AVCProfileHigh == nProfile) ? "high" :
                (AVCProfileMain == nProfile) ? "main" :
                        "base",nLevel);
        if ((m_nRequestedWidth != m_nSupportedWidth) || (m_nRequestedHeight != m_nSupportedHeight))
            log.logW("setFormat", "Internally using closest supported format {0}x{1}",m_nSupportedWidth,m_nSupportedHeight);
        if (nProfile != m_nProfile)
            log.logW("setFormat", "Internally using closest supported profile:{0} ({1}) level:{2}", m_nProfile, (AVCProfileHigh == m_nProfile) ? "high" :
                    (AVCProfileMain == m_nProfile) ? "main" :
                            "base", m_nLevel);

        // The native side gets the supported size and profile, not the requested ones, while the
        // bit rate and frame rate pass through as given.
        handleFormatChange(mimeType,m_nSupportedWidth,m_nSupportedHeight,nBitRate,nFrameRate,m_nProfile,m_nLevel);

        return true;
    }

    /**
     * Calls stop() first, so calling start on a running encoder restarts it with the current
     * fields. initialize() creates a codec only when m_codec is null, so after a plain stop the
     * same MediaCodec is configured again. Failures in configure and start are logged and
     * swallowed. m_bStarted turns true only if codec.start returns, and both dequeue methods
     * refuse to work while it is false.
     */
    public synchronized void start()
    {
        stop();

        initialize();
        if (null != m_codec)
        {
            // Clearing the last seen output format makes the first format change after a restart
            // count as new in dequeueOutputBuffer.
            m_outputFormat = null;
            MediaFormat format = MediaFormat.createVideoFormat(m_strFormat, m_nSupportedWidth, m_nSupportedHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, m_nBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, m_nFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,m_nIFrameInterval);
            format.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            // By default the stride is the plain frame width; for AVC on some platforms it is
            // replaced below.
            format.setInteger(KEY_STRIDE,m_nSupportedWidth);
            if (m_strFormat.equals(MIMETYPE_VIDEO_AVC))
            {
                format.setInteger(MediaFormat.KEY_PROFILE,m_nProfile);
                format.setInteger(KEY_LEVEL,m_nLevel);
                format.setInteger(KEY_SLICE_SIZE, m_nSliceSize);
                format.setInteger(KEY_STRIDE,m_nSupportedWidth);
                format.setInteger(KEY_SLICE_HEIGHT, m_nSupportedHeight);
                // align stride and slice height to 32
                if (MediaServicesInstance.IsVantagePlatform() && !MediaServicesInstance.IsVantagePlatform3Eval())
                {
                    // Adding 31 and masking with 0xFFFFFFE0 rounds up to a multiple of 32: a width
                    // of 640 stays 640, and a height of 360 gives (360 + 31) & ~31 = 384.
                    format.setInteger(KEY_STRIDE, (m_nSupportedWidth + 31) & 0xFFFFFFE0);
                    format.setInteger(KEY_SLICE_HEIGHT,(m_nSupportedHeight + 31) & 0xFFFFFFE0);
                }
                if (MediaServicesInstance.IsVantagePlatform3Eval())
                {
                    // Asks the codec to repeat its codec-config header before every sync frame, so
                    // each key frame can be decoded on its own.
                    format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES , 1);
                }
            }
            try
            {
                log.logD("start", "Calling codec.configure: {0}",format);
                // A null surface and null crypto mean input is fed through byte buffers that
                // handleInputBuffer fills. The codec start below is tried even if configure threw.
                m_codec.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch (Throwable e)
            {
                log.logE("start", "Exception in codec.configure",e);
            }
            try
            {
                log.logD("start", "Calling codec.start");
                m_codec.start();
                m_bStarted = true;
            }
            catch (Throwable e)
            {
                log.logE("start", "Exception in codec.start",e);
            }
        }
        else
        {
            log.logE("start", "No codec set!");
        }
    }

    /**
     * Does nothing unless started. The flag is cleared first, so the encoder counts as stopped
     * even if flush or stop throws. The MediaCodec object is kept for reuse by start and is
     * released only in uninitialize.
     */
    public synchronized void stop()
    {
        if (m_bStarted)
        {
            m_bStarted = false;
            log.logW("stop","");
            if (null != m_codec)
            {
                try
                {
                    log.logD("stop", "Calling codec.flush");
                    // flush and stop are wrapped separately, so stop is still tried after a failed
                    // flush.
                    m_codec.flush();
                }
                catch (Throwable e)
                {
                    log.logE("stop", "Exception in codec.flush", e);
                }
                try
                {
                    log.logD("stop", "Calling codec.stop");
                    m_codec.stop();
                }
                catch (Throwable e)
                {
                    log.logE("stop", "Exception in codec.stop", e);
                }
            }
            else
            {
                log.logI("stop", "No codec set!");
            }
        }
    }

    /**
     * Creates the codec at most once and is a no-op while m_codec is set. If no codec info was
     * found, m_codec stays null and start logs "No codec set!". The colour support checks only
     * log; m_nColorFormat keeps its default either way.
     */
    public void initialize()
    {
        if (null == m_codec)
        {
            log.logW("initialize", "initialize({0})", m_strFormat);
            if (null != m_VideoCodecInfo)
            {
                try
                {
                    m_codec = m_VideoCodecInfo.createCodec();
                }
                catch (Throwable e)
                {
                    log.logE("initialize", "createCodec failed", e);
                }
                if (null != m_codec)
                {
                    if (m_VideoCodecInfo.supportsColor(VideoCodecInfo.COLOR_FORMAT_NV12))
                    {
                        log.logI("initialize", "supports NV12");
                    }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))// NV21 0x15
                    {
                        log.logI("initialize", "supports NV21");
                    }
                    if (m_VideoCodecInfo.supportsColor(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))  // I420 0x13
                    {
                        log.logI("initialize", "supports I420 and YV12");
                    }
                    log.logW("initialize", "initialized!");
                }
                else
                {
                    log.logE("initialize", "createCodec failed");
                }
            }
            else
            {
                log.logE("initialize", "VideoCodecInfo is not set!");
            }
        }
        else
        {
            log.logW("initialize", "Already initialized");
        }
    }

    /**
     * Stops first, then releases. m_codec is cleared in finally, so a failed release still drops
     * the reference, and the next initialize creates a fresh codec.
     */
    public void uninitialize()
    {
        stop();
        log.logW("uninitialize","");
        if (null != m_codec)
        {
            log.logD("uninitialize", "Calling codec.release");
            try
            {
                m_codec.release();
            }
            catch (Throwable e)
            {
                log.logE("uninitialize", "Exception in codec.release", e);
            }
            finally
            {
                log.logD("uninitialize", "setting m_codec = null");
                m_codec = null;
            }
        }
        else
        {
            log.logW("uninitialize", "No codec set!");
        }
    }

    /**
     * Does nothing when the rate is unchanged. m_nBitRate is updated only after setParameters
     * returns, so a failed request keeps the old value and repeating it tries again. If no codec
     * can be created, the null dereference is caught and logged. The stored rate is also the one
     * the next start() configures.
     */
    public synchronized void requestBitRate(int bitRate)
    {
        if (VideoEncoder.this.m_nBitRate != bitRate)
        {
            log.logW("requestBitRate", "requestBitRate from: {0} to: {1}", VideoEncoder.this.m_nBitRate, bitRate);
            try
            {
                initialize();
                Bundle bundle = new Bundle();
                bundle.putInt(PARAMETER_KEY_VIDEO_BITRATE, bitRate);
                m_codec.setParameters(bundle);
                VideoEncoder.this.m_nBitRate = bitRate;
            }
            catch (Throwable e)
            {
                log.logE("requestBitRate", "requestBitRate: {0} m_codec.setParameters failed", bitRate,e);
            }
        }
        else
        {
            log.logD("requestBitRate", "requestBitRate: {0} (unchanged)", bitRate);
        }
    }

    /**
     * The counter is logged before it is incremented, and it counts every request, including
     * failed ones.
     */
    public synchronized void requestKeyFrame()
    {
        log.logW("requestKeyFrame", "({0})", VideoEncoder.this.m_nKeyFrameRequested);
        VideoEncoder.this.m_nKeyFrameRequested += 1;
        try
        {
            initialize();
            Bundle bundle = new Bundle();
            // For PARAMETER_KEY_REQUEST_SYNC_FRAME the platform only looks at the key, so the 0
            // value carries no meaning.
            bundle.putInt(PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            m_codec.setParameters(bundle);
        }
        catch (Throwable e)
        {
            log.logE("requestKeyFrame", "requestKeyFrame", e);
        }
    }

    /**
     * Waits up to TIMEOUT_USECS for a free input buffer. It returns true only when a buffer was
     * filled and queued; a timeout, another status code or an exception returns false.
     */
    private synchronized boolean dequeueInputBuffer()
    {
        boolean s = false;
        if (m_bStarted && (null != m_codec))
        {
            try
            {
                int index = m_codec.dequeueInputBuffer(TIMEOUT_USECS);
                if (index >= 0)
                {
                    // The BufferInfo starts with all fields zero. handleInputBuffer has to set
                    // offset, size, timestamp and flags, because they are queued exactly as it
                    // leaves them.
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    {
                        logD("dequeueInputBuffer", "Calling codec.getInputBuffer({0})", index);
                        ByteBuffer buffer = m_codec.getInputBuffer(index);
                         {
                            logD("dequeueInputBuffer", "Calling native.handleInputBuffer({0})", index);
                            handleInputBuffer(m_nColorFormat, m_nSupportedWidth, m_nSupportedHeight, buffer, info);
                            logD("dequeueInputBuffer", "Calling codec.queueInputBuffer({0})",index);
                            m_codec.queueInputBuffer(index, info.offset, info.size, info.presentationTimeUs, info.flags);
                            s = true;
                        }
                    }
                }
                else if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    logD("dequeueInputBuffer", "INFO_TRY_AGAIN_LATER");
                }
                else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    logD("dequeueInputBuffer", "INFO_OUTPUT_BUFFERS_CHANGED");
                }
                else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    VideoMediaFormat outputFormat = new VideoMediaFormat(m_codec.getOutputFormat());
                    if ((null == m_outputFormat) || !m_outputFormat.Equals(outputFormat))
                    {
                        log.logW("dequeueInputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", outputFormat);
                    }
                }
                else
                {
                    log.logE("dequeueInputBuffer", "error:{0}", index);
                }
            }
            catch (Throwable e)
            {
                log.logE("dequeueInputBuffer", "dequeueInputBuffer", e);
            }
        }
        else if (!m_bStarted)
        {
            log.logE("dequeueInputBuffer", "Not started!");
        }
        else
        {
            log.logE("dequeueInputBuffer", "No codec set!");
        }
        return s;
    }

    /**
     * Returns true when the call made progress: an encoded buffer was handled, the buffers
     * changed, or the output format changed. It returns false on a timeout, an error, or when not
     * started, so a caller can loop while it returns true to drain the output.
     */
    private synchronized boolean dequeueOutputBuffer()
    {
        boolean s = false;
        if (m_bStarted && (null != m_codec))
        {
            try
            {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int index = m_codec.dequeueOutputBuffer(info, TIMEOUT_USECS);
                if (index >= 0)
                {
                    logD("dequeueOutputBuffer", "codec.dequeueOutputBuffer({0}) returned-> size:{1} ofst:{2} ts:{3}", TIMEOUT_USECS, info.size,info.offset,info.presentationTimeUs);
                    {
                        ByteBuffer buffer = m_codec.getOutputBuffer(index);
                        logD("dequeueOutputBuffer", "codec.getOutputBuffer({0}) = {1}", index, buffer);
                        {
                            logD("dequeueOutputBuffer", "Calling native.handleOutputBuffer({0})", index);
                            // The buffer goes back to the codec right after this call, so
                            // handleOutputBuffer must be done with it before it returns. With no
                            // surface, render is false.
                            handleOutputBuffer(buffer, info);
                            logD("dequeueOutputBuffer", "Calling codec.releaseOutputBuffer({0})", index);
                            m_codec.releaseOutputBuffer(index, false);
                        }
                    }
                    s = true;
                }
                else if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    logD("dequeueOutputBuffer", "INFO_TRY_AGAIN_LATER");
                }
                else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    logD("dequeueOutputBuffer", "INFO_OUTPUT_BUFFERS_CHANGED");
                    s = true;
                }
                else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    VideoMediaFormat outputFormat = new VideoMediaFormat(m_codec.getOutputFormat());
                    // Equals compares only size and crop, so repeated reports with the same
                    // geometry are logged and stored once.
                    if ((null == m_outputFormat) || !m_outputFormat.Equals(outputFormat))
                    {
                        log.logW("dequeueOutputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", outputFormat);
                        m_outputFormat = outputFormat;
                    }
                    s = true;
                }
                else
                {
                    log.logE("dequeueOutputBuffer", "error:{0}", index);
                }
            }
            catch (Throwable e)
            {
                log.logE("dequeueOutputBuffer", "dequeueOutputBuffer", e);
            }
        }
        else if (!m_bStarted)
        {
            log.logE("dequeueOutputBuffer", "Not started!");
        }
        else
        {
            log.logE("dequeueOutputBuffer", "No codec set!");
        }
        return s;
    }

    // debug logging is disabled
    private void logD(String method, String message, Object... args) {}
    private int  m_nVideoCodecType = 0;
    private String m_strFormat = MIMETYPE_VIDEO_AVC;
    private String m_strDriver;
    /**
     * Looked up in the constructor from the MIME type with s_bIsEncoder set.
     */
    private VideoCodecInfo m_VideoCodecInfo = null;    // use only for information query and creation
    private boolean m_bStarted = false;
    private int m_nRequestedWidth    = 640;
    private int m_nRequestedHeight   = 360;
    private int m_nSupportedWidth    = 640;
    private int m_nSupportedHeight   = 360;
    /**
     * In bits per second; a running codec changes it through requestBitRate.
     */
    private int m_nBitRate = 384000;
    private int m_nFrameRate = 30;
    /**
     * Sent to the codec under the "slice-size" key, for AVC only.
     */
    private int m_nSliceSize = 1260;
    private int m_nProfile = AVCProfileHigh; // profile to run requested frame size on
    private int m_nLevel   = AVCLevel31;  // level related to max resolution from profile
    private int m_nColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so with no requestKeyFrame calls sync frames are spaced
     * up to 30 s apart.
     */
    private int m_nIFrameInterval = 30;
    private int m_nKeyFrameRequested = 0;

    private MediaCodec m_codec = null;
    /**
     * The last output format reported by the codec; set in dequeueOutputBuffer and cleared in
     * start.
     */
    private VideoMediaFormat m_outputFormat = null;


    /**
     * Raw format keys passed to configure as plain strings, next to the MediaFormat constants.
     */
    private static final  String  KEY_SLICE_SIZE = "slice-size";
    private static final  String  KEY_STRIDE = "stride";
    private static final  String KEY_SLICE_HEIGHT = "slice-height";
    private static final  String KEY_LEVEL = "level";

    private static final boolean ENABLE_DEBUG_LOGS   = false;
    /**
     * The dequeue wait in microseconds, which is 10 ms per call.
     */
    private static final long TIMEOUT_USECS = 10000;
    private static final boolean s_bIsEncoder = true;

    /**
     * Only the codec info is looked up here. The MediaCodec itself is not created until
     * initialize(), which start, requestBitRate and requestKeyFrame call.
     */
    public  VideoEncoder(int nVideoCodecType, String strFormat, String strDriver) throws IOException
    {
        log.logW("VideoEncoder","calling createNativeObject");

        m_nVideoCodecType = nVideoCodecType;
        m_strFormat = strFormat;
        m_strDriver = strDriver;
        m_VideoCodecInfo = VideoCodecInfo.getCodecInfoForFormat(s_bIsEncoder, strFormat);
        createNativeObject(nVideoCodecType,strFormat,strDriver);
    }

    /**
     * Returns null below API 21; otherwise VideoCodecInfo picks an encoder driver for the format,
     * with CodecVerifier as the filter.
     */
    public static String getDriverForFormat(String strFormat)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return VideoCodecInfo.getDriverForFormat(s_bIsEncoder,strFormat,new CodecVerifier());
        return null;
    }

    /**
     * Accepts every codec that is not H.264. For H.264, IsVantagePlatform is checked first, so
     * when it is true only a codec with the given name passes, even if IsVantagePlatform3Eval is
     * also true. On IsVantagePlatform3Eval, High or Main profile at level 3.1 passes; elsewhere
     * High profile support is enough.
     */
    private static class CodecVerifier implements VideoCodecInfo.PredicateVideoCodecInfo
    {
        @Override
        public boolean test(VideoCodecInfo codec)
        {
            if (codec.isH264())
            {
                if (MediaServicesInstance.IsVantagePlatform())
                {
                    if (codec.getName().contains("OMX.v4l.h264.encoder"))
                        return true;
                    return false;
                }
                if (MediaServicesInstance.IsVantagePlatform3Eval())
                {
                    if (codec.supportsProfileAndLevel(AVCProfileHigh, AVCLevel31))
                        return true;
                    if (codec.supportsProfileAndLevel(AVCProfileMain, AVCLevel31))
                        return true;
                    return false;
                }
                return codec.supportsProfile(AVCProfileHigh);
            }
            return true;
        }
    }

    //Native functions

    private static native void initIDs();

    private native void createNativeObject(int nVideoCodecType, String strFormat, String strDriver);

    /**
     * Sets the video decoder to use with the video encoder
     * @param decoder the VideoDecoder to use
     */
    public native void setVideoDecoder(VideoDecoder decoder);

    private native void handleFormatChange(String sFormat,int nWidth, int nHeight,int nBitRate,int nFrameRate,int nProfile, int nLevel);

    /**
     * Receives the colour format and the supported size, which set the layout in which the native
     * code has to write the frame into buffer.
     */
    private native void handleInputBuffer(int nColorFormat, int nWidth, int nHeight, ByteBuffer buffer, MediaCodec.BufferInfo info);

    private native void handleOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
