/*
 * Drives an Android MediaCodec video decoder for a native peer object that supplies compressed
 * input and consumes decoded frames through the native methods. The static helpers pick a decoder
 * driver for a MIME type by filtering candidate codecs with a predicate. The constructor creates
 * the native peer and the MediaCodec. start() configures and starts the codec, reset() asks for a
 * flush, and stop() and uninitialize() tear it down. The synchronized dequeue methods each move at
 * most one buffer between the codec and the native side, and do nothing unless the codec has
 * started.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.codec.VideoCodecInfo.PredicateVideoCodecInfo;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.nio.ByteBuffer;

/**
 * Decoded output goes to the native side as raw ByteBuffers, since the codec is configured without
 * a surface.
 */
public class VideoDecoder extends VideoSource {
		private static final Logger	log							= Logger
				.getInstance(VideoDecoder.class);
		
		/**
		 * Only gates the INFO_OUTPUT_BUFFERS_CHANGED log in dequeueOutputBuffer; with false that
		 * event passes silently.
		 */
		private static final boolean 	s_bDebugLog 				= false;
		/**
		 * Passed to every VideoCodecInfo lookup so that decoders, not encoders, are searched.
		 */
		private static final boolean 	s_bIsEncoder 				= false;

		/** Timeout in microseconds for dequeueing codec buffers. {@value} */
		private static final long		TIMEOUT_USECS				= 10000;
 
		/**
		 * These three keep the values handed to the constructor and to createNativeObject;
		 * m_strFormat is also the MIME type for configure and for the setFormat comparison.
		 */
		private int							m_nVideoCodecType = 0;
		private String						m_strFormat		 = MediaFormat.MIMETYPE_VIDEO_AVC;
		private String						m_strDriver		 = "";
		/**
		 * Looked up once in the constructor; if it is null, initialize cannot create a codec.
		 */
		private VideoCodecInfo 				m_VideoCodecInfo = null;
		/** Codec started state */
		private boolean						m_bStarted					= false;
		/**
		 * Set by reset() and cleared by dequeueInputBuffer when it performs the flush.
		 */
		private boolean						m_bResetRequested			= false;
		/**
		 * Counts reset requests made while started; it is only logged.
		 */
		private int							m_nResetRequested			= 0;
		
		private int							m_nWidth					= 0;
		private int							m_nHeight					= 0;
		private int							m_nBitRate					= 0;
		private int							m_nFrameRate				= 0;
		/** Default codec color format (yuv420sp) */
		private int							m_nColorFormat				= CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		/** MediaCodec codec */
		private MediaCodec 					m_codec						= null;
		/**
		 * Last output format forwarded to the native side; start() clears it so the first format
		 * change after each start is always forwarded.
		 */
		private VideoMediaFormat  			m_outputFormat 				= null;

		static {
			// Runs once when the class loads, before any native method can be called.
			initIDs();
		}
		
		/*
		 * Native declarations...
		 */
		private static native void initIDs();
		private native void createNativeObject(int nVideoCodecType, String strFormat, String strDriver);
		private native void handleOutputBuffer(ByteBuffer buffer, BufferInfo info, int colorFormat, int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom);
		private native void handleInputBuffer(ByteBuffer buffer, BufferInfo info);
		private native void handleOutputFormatChanged(int colorFormat, int nWidth, int nHeight, int nLeft, int nTop, int nRight, int nBottom);
		
		/**
		 * Helper to see if current device supports hw decoding for the given format
		 *
		 * @param strFormat the format (MIME types)
		 * @return the driver for the requested hw codec, or null
		 */
		public static String getDriverForFormat(String strFormat) {
			// Null means unsupported, and it is also the result below API 21 because the search is
			// skipped there.
			String strDriver = null;	// default: not supported
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// The no-argument verifier keeps the Android 8 requirement on Vantage.
				strDriver = VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier());
			} 
			return strDriver;
		}
		
		/**
		 * Helper to see if current device supports hw decoding for the given format
		 *
		 * @param strFormat the format (MIME types)
		 * @param bRequireVantageAndroid8 indicates wether we need to use the Vantage driver for the H264 codec on Android 8+
		 * @return the driver for the requested hw codec, or null
		 */
		public static String getDriverForFormat(String strFormat, boolean bRequireVantageAndroid8) {
			String strDriver = null;	// default: not supported
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				strDriver = VideoCodecInfo.getDriverForFormat(s_bIsEncoder, strFormat, new CodecVerifier(bRequireVantageAndroid8));
			} 
			return strDriver;
		}
		
		/**
		 * Predicate handed to VideoCodecInfo.getDriverForFormat; only H.264 candidates are
		 * filtered, and every other codec is accepted.
		 */
		private static class CodecVerifier implements PredicateVideoCodecInfo {
							private boolean	m_bRequireVantageAndroid8	= true;

			CodecVerifier() {
				m_bRequireVantageAndroid8	= true;
			}
			
			CodecVerifier(boolean bRequireVantageAndroid8) {
				m_bRequireVantageAndroid8	= bRequireVantageAndroid8;
			}

			/* (non-Javadoc)
			 * @see com.jaltatia.clientservices.media.codec.VideoCodecInfo.PredicateVideoCodecInfo#test(com.jaltatia.clientservices.media.codec.VideoCodecInfo)
			 */
			@Override
			public boolean test(VideoCodecInfo codecInfo) {
				// Starts true so that any non-H.264 codec passes unchanged.
				boolean 	bIsSupported = true;

			 	if (codecInfo.isH264()) {
			 		//on Vantage only the OMX.v4l.h264.decoder driver qualifies, and only on Android 8+
			 		//unless that requirement is waived; elsewhere the High profile is required.
			 		if (MediaServicesInstance.IsVantagePlatform()) {
						// For example, on Vantage at SDK 26 or higher, or with the requirement
						// waived, the name check decides; at SDK 25 with the requirement kept, the
						// codec is rejected.
						if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) || m_bRequireVantageAndroid8 == false) {
							bIsSupported = codecInfo.getName().contains("OMX.v4l.h264.decoder");
						} else {
							bIsSupported = false;
						}
										
					} else {
						// Outside Vantage an H.264 decoder qualifies only if it reports AVC High
						// profile support.
						bIsSupported = codecInfo.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
					}
			 	}
				
				return bIsSupported;
			}
	    }

	    /**
	     * After construction the codec exists but is idle; start() must be called before any
	     * buffers can be exchanged.
	     */
	    public VideoDecoder(int nVideoCodecType, String strFormat, String strDriver) {
	        log.logW("VideoDecoder", "calling createNativeObject");
	        m_nVideoCodecType = nVideoCodecType;
	        m_strFormat = strFormat;
	        m_strDriver = strDriver;
	        m_VideoCodecInfo = VideoCodecInfo.getCodecInfoForFormat(s_bIsEncoder, strFormat);
	        // The native peer is created even when no codec info was found, so it exists alongside
	        // a decoder that has no codec.
	        createNativeObject(nVideoCodecType, strFormat, strDriver);
	        initialize();
	    }
	    
		/* (non-Javadoc)
		 * 
		 * @see com.jaltatia.clientservices.media.gui.VideoSource#destroy()
		 */
		@Override
		public void destroy() {
			log.logW("destroy", "");
			// The codec is stopped and released before the superclass is torn down.
			uninitialize();
			super.destroy();
		}

	    public void initialize() {
			// Calling this again keeps the existing codec and only logs.
			if (m_codec == null) {
				log.logW("initialize", "initialize({0})", m_strFormat);
				if (m_VideoCodecInfo != null) {
					try {
						// A thrown error is only logged; m_codec stays null, and the check below
						// reports the failure.
						m_codec	= m_VideoCodecInfo.createCodec();
					} catch (Throwable tr) {
			        	log.logE("initialize", "createCodec failed",tr);
					}
				    if (m_codec != null) {
					    // The three colour checks below only log support; m_nColorFormat stays
					    // semi-planar whatever they find.
					    if (m_VideoCodecInfo.supportsColor(VideoCodecInfo.COLOR_FORMAT_NV12)) {
					        log.logI("initialize", "supports NV12");
					    }
					    if (m_VideoCodecInfo.supportsColor(CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
					        log.logI("initialize", "supports NV21");
					    }
					    if (m_VideoCodecInfo.supportsColor(CodecCapabilities.COLOR_FormatYUV420Planar)) {
					        log.logI("initialize", "supports I420 and YV12");
					    }
				    
				        log.logW("initialize", "initialized!");
				    } else {
			        	log.logE("initialize", "createCodec failed");
				    }
				} else {
		        	log.logE("initialize", "VideoCodecInfo is not set!");
			    }
            } else {
            	log.logW("initialize", "Already initialized");
            }
	    }
	    
	    public void uninitialize() {
	        log.logW("uninitialize", "");
	        if (m_codec != null) {
	            // stop() flushes and stops only if the codec was started, so releasing an idle
	            // codec skips it.
	            stop();
	            try {
		            log.logW("uninitialize", "Calling codec.release");
		            m_codec.release();
	            } catch (Throwable tr) {
		        	log.logE("uninitialize", "Exception in codec.release", tr);
	            } finally {
		            // Cleared even when release throws, so a later initialize() creates a fresh
		            // codec.
		            m_codec = null;
	            }
	        } else {
	            log.logW("uninitialize", "No codec set!");
	        }
	    }
	    
	    /**
	     * Does not switch formats; it returns true only for the MIME type already in use, so
	     * another format needs another decoder.
	     */
	    public synchronized boolean setFormat(String strFormat) {
	        log.logW("setFormat", "setFormat {0}", strFormat);
	        return strFormat.equals(m_strFormat);
	    }

	    public synchronized void start() {
	        // Stopping first makes start() a restart on a running codec; stop() is a no-op when
	        // not started.
	        stop();
	        log.logW("start", "");
	        if (m_codec != null) {
	            m_outputFormat = null;
		        // The 1920x1080 size is a fixed hint; the real frame size and crop arrive later
		        // through the output format change.
		        MediaFormat format = MediaFormat.createVideoFormat(m_strFormat, 1920, 1080);
		        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_nColorFormat);
		        
	            try {
		            log.logD("start", "Calling codec.configure: {0}", format);
		            // A null surface and zero flags configure a decoder that writes to buffers. A
		            // failure here is only logged, and start is still attempted.
		            m_codec.configure(format, null, null, 0);
	            } catch (Throwable tr) {
		        	log.logE("start", "Exception in codec.configure", tr);
	            }
	            try {
		            log.logD("start", "Calling codec.start");
		            m_codec.start();
		            // Set only if codec.start returns normally, so a failed start leaves both
		            // dequeue methods inactive.
		            m_bStarted = true;
		            log.logD("start", "Started!");
	            } catch (Throwable tr) {
		        	log.logE("start", "Exception in codec.started", tr);
	            }
	        } else {
	        	log.logE("start", "No codec set!");
	        }
	    }

	    public synchronized void stop() {
	        if (m_bStarted) {
		        log.logW("stop", "");
		        // Cleared before the codec calls so that, even if flush or stop throws, the
		        // decoder counts as stopped and the next start() reconfigures it.
		        m_bStarted = false;
		        log.logD("stop", "Stopped!");
		        if (m_codec != null) {
		            try {
			            log.logD("stop", "Calling codec.flush");
			            m_codec.flush();
		            } catch (Throwable tr) {
			        	log.logE("stop", "Exception in codec.flush", tr);
		            }
		            
		            try {
			            log.logD("stop", "Calling codec.stop");
			            m_codec.stop();
		            } catch (Throwable tr) {
			        	log.logE("stop", "Exception in codec.stop", tr);
		            }
		        } else {
	            	log.logI("stop", "No codec set!");
		        }
	        }
	    }

	    public synchronized void reset() {
	        // Ignored when not started. The flush itself is deferred to the next
	        // dequeueInputBuffer, which runs under the same lock.
	        if (m_bStarted) {
		        log.logW("reset", "({0})", m_nResetRequested);
		        m_nResetRequested += 1;
		        m_bResetRequested = true;
	        }
	    }

	    private synchronized boolean dequeueInputBuffer() {
	        boolean bSucceeded = false;
	        // The flag is cleared before flushing, so a failing flush is not retried on later
	        // calls.
	        if (m_bStarted && m_bResetRequested && (m_codec != null)) {
	            m_bResetRequested = false;
	            try {
	                log.logD("dequeueInputBuffer", "Calling codec.flush");
	                m_codec.flush();
	            } catch (Throwable tr) {
		        	log.logE("dequeueInputBuffer", "Exception in codec.flush", tr);
	            }
	        }
	        
	        if (m_bStarted && (m_codec != null)) {
	            // Waits at most TIMEOUT_USECS (10 ms) and then returns a negative status instead
	            // of an index.
	            int nDequeuedInputBufferIndex = m_codec.dequeueInputBuffer(TIMEOUT_USECS);
	            if (nDequeuedInputBufferIndex >= 0) {
	                bSucceeded = true;
	                ByteBuffer inputBuffer = m_codec.getInputBuffer(nDequeuedInputBufferIndex);
	                // A fresh BufferInfo starts with zero offset, size, timestamp and flags; the
	                // native handleInputBuffer fills the buffer and sets these fields.
	                BufferInfo info = new BufferInfo();
                    handleInputBuffer(inputBuffer, info);
                    // Codec-config data, such as H.264 parameter sets, is marked by this flag and
                    // only logged here.
                    if ((MediaCodec.BUFFER_FLAG_CODEC_CONFIG == (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG))) {
                        log.logD("dequeueInputBuffer", "have config, offset: {0}, length: {1}, ts: {2}, flags: {3}",
                                 info.offset, info.size, info.presentationTimeUs, info.flags);
                    }
	                // Queued with exactly what the native side set, even a size of zero.
	                m_codec.queueInputBuffer(nDequeuedInputBufferIndex, info.offset, info.size, info.presentationTimeUs, info.flags);
	            } else if (nDequeuedInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                // no input buffer available yet
	            } else if (nDequeuedInputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                // nothing to do
	            } else if (nDequeuedInputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
		            // Here a format change is only logged, and m_outputFormat is left unchanged,
		            // so the output path still forwards it to the native side.
		            VideoMediaFormat videomediaformat = new VideoMediaFormat(m_codec.getOutputFormat());
		            if ((m_outputFormat == null) || (m_outputFormat.Equals(videomediaformat) == false)) {
		                log.logW("dequeueInputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", videomediaformat);
		            }
	            } else {
		            // Any other negative status is logged as an error, and the method returns
		            // false.
		            log.logE("dequeueInputBuffer", "error:{0}",nDequeuedInputBufferIndex);
	            }
	        } else {
	            if (!m_bStarted) {
		            log.logE("dequeueInputBuffer", "Not started!");
	            } else {
		        	log.logE("dequeueInputBuffer", "No codec set!");
	            }
	        }
	        return bSucceeded;
	    }

	    private synchronized boolean dequeueOutputBuffer() {
	        boolean bSucceeded = false;
	        if (m_bStarted && (m_codec != null)) {
	            // The result stays true for a frame, buffers-changed or format-changed, and
	            // becomes false for a timeout or an error.
	            bSucceeded = true;
	            BufferInfo info = new BufferInfo();
	            int nDequeuedOutputBufferIndex = m_codec.dequeueOutputBuffer(info, TIMEOUT_USECS);
	            if (nDequeuedOutputBufferIndex >= 0) {
	                ByteBuffer outputBuffer = m_codec.getOutputBuffer(nDequeuedOutputBufferIndex);
	                // The format is read for every frame so that its colour, size and crop travel
	                // with each buffer.
	                VideoMediaFormat videoMediaFormat = new VideoMediaFormat(m_codec.getOutputFormat());
	                // Pass media format as well.
	                handleOutputBuffer(outputBuffer, info, videoMediaFormat.m_nColor,
	                			videoMediaFormat.m_nWidth, videoMediaFormat.m_nHeight,
	                			videoMediaFormat.m_nLeft,  videoMediaFormat.m_nTop,
	                			videoMediaFormat.m_nRight, videoMediaFormat.m_nBottom);
	                // Released without rendering, because no surface was configured and the data
	                // has already gone to the native side.
	                m_codec.releaseOutputBuffer(nDequeuedOutputBufferIndex, false);
	            } else if (nDequeuedOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                bSucceeded = false;
	            } else if (nDequeuedOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                if (s_bDebugLog) {
		                log.logD("dequeueOutputBuffer", "INFO_OUTPUT_BUFFERS_CHANGED");
	                }
	            } else if (nDequeuedOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	            	
		            VideoMediaFormat videomediaformat = new VideoMediaFormat(m_codec.getOutputFormat());
		            // Forwarded only when the format differs from the last one, so a repeat of the
		            // same format triggers no native call.
		            if ((m_outputFormat == null) || (m_outputFormat.Equals(videomediaformat) == false)) {
		                log.logW("dequeueOutputBuffer", "INFO_OUTPUT_FORMAT_CHANGED: {0}", videomediaformat);
		                // Stored before the native callback, which reads its fields from the
		                // stored copy.
		                m_outputFormat = videomediaformat;
			            handleOutputFormatChanged(m_outputFormat.m_nColor,
	                			m_outputFormat.m_nWidth, m_outputFormat.m_nHeight,
	                			m_outputFormat.m_nLeft,  m_outputFormat.m_nTop,
	                			m_outputFormat.m_nRight, m_outputFormat.m_nBottom);
		            }
	            } else {
		            // An unexpected status is logged, and the call reports failure.
		            log.logE("dequeueOutputBuffer", "error:{0}",nDequeuedOutputBufferIndex);
		            bSucceeded = false;
	            }
	        } else {
	            if (!m_bStarted) {
		            log.logE("dequeueOutputBuffer", "Not started!");
	            } else {
		        	log.logE("dequeueOutputBuffer", "No codec set!");
	            }
	        }
	        return bSucceeded;
	    }
	}
