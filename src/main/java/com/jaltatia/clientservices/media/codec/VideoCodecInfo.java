/*
 * Enumerates the device's media codecs once, when the class loads, and answers which encoder or
 * decoder can handle a given MIME type. The static initializer fills a shared list of
 * MediaCodecInfo entries and records whether the mediandk native library loaded, then passes that
 * flag to the native initIDs. Lookups walk the list, wrap each matching codec in a VideoCodecInfo
 * that holds its capabilities for the format, and let a caller-supplied predicate accept or reject
 * it; accepted results are cached per direction and format. Instances answer profile, level,
 * color, bitrate, frame-rate and size questions, build a MediaCodec, and can be ordered so the
 * stronger H.264 codec ranks higher.
 */
package com.jaltatia.clientservices.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;

import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.clientservices.media.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class VideoCodecInfo {

  /**
   * Filled only by the static initializer and read by findCodec and logCodecs; its order is the
   * platform's enumeration order, which decides which accepted codec findCodec returns.
   */
  private static ArrayList<MediaCodecInfo> s_MediaCodecInfoList = new ArrayList<MediaCodecInfo>();
  private static MediaCodecList s_MediaCodecList;
  private static boolean s_bHasLibMediaNdk = false;
  /**
   * Maps "enc." or "dec." plus the format string to the accepted VideoCodecInfo; being static, it
   * is shared by all callers for the life of the process, and only successful searches are stored.
   */
  private static Map s_FormatToVideoCodecInfoMap = new HashMap(); 

  private static final Logger log = Logger.getInstance(VideoCodecInfo.class);

  static {
    
    // A failed load surfaces as UnsatisfiedLinkError, an Error rather than an Exception, so it is
    // named in the catch; either way the flag ends up reflecting whether the load succeeded.
    try{
      System.loadLibrary("mediandk");
      s_bHasLibMediaNdk = true;
    } catch(Exception | UnsatisfiedLinkError e){
      s_bHasLibMediaNdk = false;
    }    

    try{
      // REGULAR_CODECS lists the codecs meant for normal playback and recording; the version check
      // gates the call to getCodecInfos.
      if((s_MediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS)) != null){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
          s_MediaCodecInfoList.addAll(Arrays.asList(s_MediaCodecList.getCodecInfos()));
        }
      }
    } catch(Exception e){
      log.logE("VideoCodecInfo", "Codec enumeration failed", e);
    }

    try{
      // Falls back to the older indexed static API whenever the list-based enumeration left
      // nothing, including when it threw; errors here are ignored and leave the list as it is.
      if(s_MediaCodecInfoList.isEmpty()){	      
        int iCodecCount = MediaCodecList.getCodecCount();
        for(int iCodecIndex = 0; iCodecIndex < iCodecCount; ++iCodecIndex) {
          MediaCodecInfo info = MediaCodecList.getCodecInfoAt(iCodecIndex);
          s_MediaCodecInfoList.add(info);
        }	      
      }	    
    } catch(Exception e){
    }

    // Runs last so the native side receives the final library-load result.
    initIDs(s_bHasLibMediaNdk);
  }

  public static boolean HasLibMediaNdk(){
    return s_bHasLibMediaNdk;
  }
  
    // colorFormat is defined by MediaCodecInfo.CodecCapabilities.
  static final int COLOR_FORMAT_I420_OR_YV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
  static final int COLOR_FORMAT_NV21 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
  static final int COLOR_FORMAT_NV12 = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
  static final int COLOR_FORMAT_YUV420 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

  // Types
  static final String H263_MIME_TYPE = "video/3gpp";
  static final String VP8_MIME_TYPE = "video/x-vnd.on2.vp8";
  static final String H264_MIME_TYPE = "video/avc";
  static final String H265_MIME_TYPE = "video/hevc";

  /** Case-insensitive search for driver by format */
  public static String getDriverForFormat(boolean bEncoder, String strFormat, Object predicate){
    // An empty string, not null, is returned when nothing is cached or found, so callers test for
    // "".
    String strDriver = "";
    VideoCodecInfo info = findCodecInfoForFormat(bEncoder, strFormat, predicate);
    if(info != null){
      strDriver = info.getName();
      log.logD("getDriverForFormat", "driver=''{0}''", strDriver);
    }
    return strDriver;
  }

  /**
   * With no predicate only a previously cached result can come back; if no earlier
   * predicate-driven search stored one for this key, the result is null.
   */
  public static VideoCodecInfo getCodecInfoForFormat(boolean bEncoder, String strFormat){
    return findCodecInfoForFormat(bEncoder, strFormat, null);
  }

  public static VideoCodecInfo findCodecInfoForFormat(boolean bEncoder, String strFormat, Object predicate){
    VideoCodecInfo ret = null;
    
    // Example: an encoder lookup for "video/avc" uses the key "enc.video/avc", so encoder and
    // decoder results for one format never collide.
    String strKey = (bEncoder ? "enc." : "dec.") + strFormat;
    Object obj = s_FormatToVideoCodecInfoMap.get(strKey);
    if (obj instanceof VideoCodecInfo) {
      ret = (VideoCodecInfo)obj;
      log.logD("findCodecInfoForFormat", "driver=''{0}''", ret.getName());
    }
    else if (predicate instanceof PredicateVideoCodecInfo) {
      log.logD("findCodecInfoForFormat", "Searching for {0} format: {1}", bEncoder ? "encoder" : "decoder", strFormat);
      ret = findCodec(bEncoder, strFormat, predicate);
      if(ret != null){
        log.logD("findCodecInfoForFormat", "driver=''{0}''", ret.getName());
        s_FormatToVideoCodecInfoMap.put(strKey, ret);
      } else {
        log.logE("findCodecInfoForFormat", "Format not supported: {0}", strFormat);
      }
    }
    return ret;    
  }  
  
  /**
   * Scans every enumerated codec of the requested direction whose supported types match strFormat
   * ignoring case, wraps it and asks the predicate. Returns null when none is accepted, when the
   * predicate is not a PredicateVideoCodecInfo, or when anything throws during the scan.
   */
  static VideoCodecInfo findCodec(boolean bEncoder, String strFormat, Object predicate){
    VideoCodecInfo ref = null;
    try{
      if (predicate instanceof PredicateVideoCodecInfo) {
        for (MediaCodecInfo mediaInfo : s_MediaCodecInfoList) {
          if(bEncoder == mediaInfo.isEncoder()){
            String[] types = mediaInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
              if (types[j].equalsIgnoreCase(strFormat)) {
                VideoCodecInfo videoInfo = new VideoCodecInfo(bEncoder, strFormat, mediaInfo);
                if(((PredicateVideoCodecInfo)predicate).test(videoInfo)){
                  log.logD("findCodec", "format ''{0}'' supported by codec", strFormat);
                  videoInfo.log();
                  ref = videoInfo;                    
                  break; // stop checking this codec's types; a later matching codec replaces it
                }
              }
            }
          }
        }
      }     
    } catch(Throwable e) {
      log.logE("findCodec", "Format not supported: {0}", strFormat, e);
    }
    return ref;
  }

  /**
   * Logs the capabilities of every codec of the given direction that lists strFormat, with no
   * predicate and without touching the cache; any error ends the logging silently.
   */
  public static void logCodecs(boolean bEncoder, String strFormat){
    try{
      for (MediaCodecInfo mediaInfo : s_MediaCodecInfoList) {
        if(bEncoder == mediaInfo.isEncoder()){
          String[] types = mediaInfo.getSupportedTypes();
          for (int j = 0; j < types.length; j++) {
            if (types[j].equalsIgnoreCase(strFormat)) {
              VideoCodecInfo videoInfo = new VideoCodecInfo(bEncoder, strFormat, mediaInfo);
              videoInfo.log();
            }
          }
        }
      }
    } catch(Throwable e){
    }
  }  
  
  /**
   * Runs a fresh findCodec search on each call, bypassing the cache, and returns null when no
   * codec passes the predicate or creation fails.
   */
  static MediaCodec createCodec(boolean bEncoder, String strFormat, PredicateVideoCodecInfo predicate){
    MediaCodec codec = null;    
    VideoCodecInfo videoInfo = findCodec(bEncoder, strFormat, predicate);
    if (videoInfo != null) {
      codec = videoInfo.createCodec();
    }
    return codec;
  }
  
  public MediaCodec createCodec(){
    MediaCodec codec = null;
    try{
      // Creating by exact name builds the codec that was chosen; an empty name, which arises when
      // no MediaCodecInfo was given, falls back to the platform's default encoder or decoder for
      // the format.
      if(!m_strName.equals("")){
        codec = MediaCodec.createByCodecName(m_strName);
      } else {
        if(m_bEncoder){
          codec = MediaCodec.createEncoderByType(m_strFormat);
        } else {
          codec = MediaCodec.createDecoderByType(m_strFormat);
        }
      }
      if(codec != null)
        log.logI("createCodec", "Created {0} ''{1}'' for type: {2}", (m_bEncoder ? "encoder" : "decoder"), m_strName, m_strFormat);
      else  
        log.logE("createCodec", "Can not create {0} ''{1}'' for type: {2}", (m_bEncoder ? "encoder" : "decoder"), m_strName, m_strFormat);
    } catch(Throwable e){
      // Any exception from creation is logged here and the method returns null.
      log.logE("createCodec", "Can not create {0} ''{1}'' for type: {2}", !m_bEncoder ? "decoder" : "encoder", m_strName, m_strFormat, e);
    }   
    return codec;
  }
  
  /**
   * Orders by format string first; with equal formats only H.264 is ranked further, so codecs of
   * any other shared format compare as 0. Between H.264 codecs, one supporting High profile beats
   * one that does not, and if both do, the higher maximum High level wins, with equal levels
   * giving 0.
   */
  public int compareTo(VideoCodecInfo videoInfo){   
    int iCmp = m_strFormat.compareTo(videoInfo.m_strFormat);
    
    if(iCmp == 0){
      if(isH264()){
        boolean bThisSupports  = supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        boolean bOtherSupports = videoInfo.supportsProfile(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        if(      bThisSupports && !bOtherSupports) iCmp =  1; // this codec is better when the other does not support high profile
        else if(!bThisSupports &&  bOtherSupports) iCmp = -1; // other codec is better when this does not support high profile   
        else if(bThisSupports && bOtherSupports){ // if both support high profile
          int iThisLevel  = getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
          int iOtherLevel = videoInfo.getMaxLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
          if(      iThisLevel > iOtherLevel) iCmp =  1;
          else if( iThisLevel < iOtherLevel) iCmp = -1;
          // both support same AVCProfileHigh level
        } else { // if both do not support AVCProfileHigh 
          iCmp = getName().compareTo(videoInfo.getName()); // fall back to ordering by codec name
        } 
      } 
    }
    
    return iCmp;
  }
  
  private boolean m_bEncoder = false;
  private String m_strFormat = "";
  /**
   * Looks up the capabilities for strFormat once so every query method works from them; with a
   * null info the name is empty, both capability fields stay null, and the boolean support checks
   * answer false.
   */
  public VideoCodecInfo(boolean bEncoder, String strFormat, MediaCodecInfo info){ 
    m_bEncoder = bEncoder;
    m_strFormat = strFormat;
    m_info = info;
    m_strName = info != null ? info.getName() : "";    
    m_CodecCaps = m_info != null ? m_info.getCapabilitiesForType(strFormat) : null;
    m_VideoCaps = m_CodecCaps != null ? m_CodecCaps.getVideoCapabilities() : null;
  }
  
  public String getName(){
    return m_strName;    
  }

  public boolean isEncoder(){
    return m_bEncoder;    
  }
  
  public String getFormat(){
    return m_strFormat;
  }
  
  public boolean isH265(){
    return m_strFormat.equals(H265_MIME_TYPE);
  }
  
  public boolean isH264(){
    return m_strFormat.equals(H264_MIME_TYPE);
  }
  
  public boolean isH263(){
    return m_strFormat.equals(H263_MIME_TYPE);
  }

  public boolean isVP8(){
    return m_strFormat.equals(VP8_MIME_TYPE);
  }  
  
  /**
   * Matches the profile alone; any level listed with it counts.
   */
  public boolean supportsProfile(int iProfileToTest){
    if(m_CodecCaps != null){
      // just check if profile is supported without asking for levels
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if (profileLevel.profile == iProfileToTest){ 
          return true;
        }
      } 
    }
    return false;
  }

  /**
   * Returns a profile, not a level: the highest profile listed with exactly iLevelToTest, or -1
   * when no entry has that level. Example: entries (Baseline, 3.1) and (High, 3.1) return High's
   * value, 8, since 8 is greater than Baseline's 1.
   */
  public int supportsLevel(int iLevelToTest){
    int iFound = -1;
    if(m_CodecCaps != null){
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if(    profileLevel.profile >= iFound 
            && profileLevel.level   == iLevelToTest){ // highest profile offering the requested level
          iFound = profileLevel.profile;
        }
      } 
    }
    return iFound;
  }  
  
  public boolean supportsProfileAndLevel(int iProfileToTest, int iLevelToTest){
    if(m_CodecCaps != null){
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if(   profileLevel.profile == iProfileToTest
           && profileLevel.level   == iLevelToTest){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns the highest profile whose entries include iLevelToTest; when no entry has that level
   * the passed iProfileToTest comes back unchanged. iMaxProfile only holds the running maximum for
   * the comparison.
   */
  public int getMaxProfileForLevel(int iProfileToTest, int iLevelToTest){
    int iMaxProfile = -1;
    if(m_CodecCaps != null){
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if(    profileLevel.level   == iLevelToTest
            && profileLevel.profile >= iMaxProfile){
          iMaxProfile = profileLevel.profile;
          iProfileToTest = profileLevel.profile;
        }
      } 
    }
    return iProfileToTest;
  }  

  /**
   * Highest profile value across all entries, or -1 when there are no capabilities or no entries.
   */
  public int getMaxProfile(){
    int iMax = -1;
    if(m_CodecCaps != null){
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if(profileLevel.profile > iMax){
          iMax = profileLevel.profile;
        }
      } 
    }
    return iMax;
  }
  
  /**
   * Largest level listed for the profile, or -1 when the profile is absent; the numeric comparison
   * matches the AVC level table below, where higher levels have larger values.
   */
  public int getMaxLevel(int iProfileToTest){
    int iMax = -1;
    if(m_CodecCaps != null){
      for (MediaCodecInfo.CodecProfileLevel profileLevel : m_CodecCaps.profileLevels) {
        if(profileLevel.profile == iProfileToTest){
          if(profileLevel.level > iMax){
            iMax = profileLevel.level;
          }
        }
      } 
    }
    return iMax;
  }  
  
  public boolean supportsColor(int colorToTest){
    boolean bFound = false;
    if(m_CodecCaps != null){
      int[] colors = m_CodecCaps.colorFormats;
      for(int iColor : colors){
        // Only an exact match with one of the codec's listed color formats counts.
        if(iColor == colorToTest){
          bFound = true;
          break;
        }
      }
    }
    return bFound;
  }

  public boolean supportsBps(int iBps){
    boolean bFound = false;
    
    if(m_VideoCaps != null){
      Range<Integer> rangeBps = m_VideoCaps.getBitrateRange();
      // Range.contains includes both ends, so the reported minimum and maximum bitrates themselves
      // count as supported.
      if(rangeBps.contains(iBps)){
        bFound = true;
      }
    }
    
    return bFound;
  }

  public boolean supportsFps(int iFps){
    boolean bFound = false;
    
    if(m_VideoCaps != null){
      Range<Integer> rangeFps = m_VideoCaps.getSupportedFrameRates();
      // Also inclusive at both ends, like the bitrate check.
      if(rangeFps.contains(iFps)){
        bFound = true;
      }
    }
    
    return bFound;
  }

  /**
   * Returns iWidth if it is supported as is, otherwise the next multiple of the width alignment if
   * that is supported, else -1. Example: 1000 with alignment 16 gives (1000 + 15) / 16 * 16 =
   * 1008, returned only if 1008 lies within the supported widths.
   */
  public int getSupportedWidth(int iWidth){
    int iWidthMatch = -1;
    
    if (!supportsWidth(iWidth)) {
      if (m_VideoCaps != null) {
        int iAlign = getWidthAlignment();
        // values in SupportedWidths are expected to be multiples of alignment
        int iMatch = (iWidth + iAlign - 1) / iAlign  * iAlign;        
        if (supportsWidth(iMatch)) {
          iWidthMatch = iMatch;
        }
      }
    }
    else
      iWidthMatch = iWidth;
    
    return iWidthMatch;
  }
  
  /**
   * Same rounding for height: 1080 with alignment 16 gives (1080 + 15) / 16 * 16 = 1088, returned
   * only if 1088 is a supported height.
   */
  public int getSupportedHeight(int iHeight){
    int iHeightMatch = -1;
    
    if (!supportsHeight(iHeight)) {
      if (m_VideoCaps != null) {
        int iAlign = getHeightAlignment();
        // values in SupportedHeights are expected to be multiples of alignment
        int iMatch = (iHeight + iAlign - 1) / iAlign * iAlign;
        if (supportsHeight(iMatch)) {
          iHeightMatch = iMatch;
        }
      }
    }
    else
      iHeightMatch = iHeight;
    
    return iHeightMatch;
  }      
    
  public boolean supportsWidth(int iWidth){
    boolean bFound = false;
    
    // A width passes only when it is a multiple of the codec's width alignment and inside its
    // supported range; without video capabilities the answer is false.
    if(m_VideoCaps != null && iWidth % m_VideoCaps.getWidthAlignment() == 0){
      Range<Integer> rangeWidth = m_VideoCaps.getSupportedWidths();
      if(rangeWidth.contains(iWidth)){
        bFound = true;
      }
    }
    
    return bFound;
  }

  public boolean supportsHeight(int iHeight){
    boolean bFound = false;

    // Same rule as supportsWidth, using the height alignment and height range.
    if(m_VideoCaps != null && iHeight % m_VideoCaps.getHeightAlignment() == 0){
      Range<Integer> rangeHeight = m_VideoCaps.getSupportedHeights();
      if(rangeHeight.contains(iHeight)){
        bFound = true;
      }
    }
    
    return bFound;    
  }

  public int getWidthAlignment(){
    // Defaults to 2 when no video capabilities exist, so callers that round by it still get a
    // nonzero divisor.
    int iAlignment = 2;
    
    if(m_VideoCaps != null){
      iAlignment = m_VideoCaps.getWidthAlignment();
    }
    
    return iAlignment;
  }

  public int getHeightAlignment(){
    int iAlignment = 2;
    
    if(m_VideoCaps != null){
      iAlignment = m_VideoCaps.getHeightAlignment();
    }
    
    return iAlignment;
  }  
  
  public void log() {
    // Does any work only when INFO logging is enabled; every exception, including one from a null
    // MediaCodecInfo, ends the output silently.
    if(Logger.isAtLeastLogLevel(LogLevel.INFO)){
      try {        
        log.logI("log", "{0} supports:[{1}]", getName(), TextUtils.join(",", m_info.getSupportedTypes()));
        if(m_CodecCaps != null){
          log.logI("log", "{0} mime-type:''{1}'' default: {2}", getName(), m_CodecCaps.getMimeType(), m_strFormat);

          if(m_VideoCaps != null){
            // print bps, fps, width, height
            log.logI("log", "{0} bps: {1}, fps: {2}, width: {3}, align: {4}, height: {5}, align: {6}",
                getName(),
                m_VideoCaps.getBitrateRange().toString(),
                m_VideoCaps.getSupportedFrameRates().toString(),
                m_VideoCaps.getSupportedWidths().toString(),
                m_VideoCaps.getWidthAlignment(),
                m_VideoCaps.getSupportedHeights().toString(),
                m_VideoCaps.getHeightAlignment()); 
          }
        
          StringBuilder strProfileLevels = new StringBuilder();
           
          for (int i = 0; i < m_CodecCaps.profileLevels.length; ++i) {
            // Profile and level numbers are always rendered through the AVC tables, whatever the
            // format.
            strProfileLevels.append("profile:").append(AvcProfileToString(m_CodecCaps.profileLevels[i].profile)).append(" [");
            // get all levels of current profile
            boolean bFirst = true;
            // Collects consecutive entries sharing this profile into one line; for example (High,
            // 3), (High, 3.1), (Main, 3) prints "profile:High [3, 3.1]" then "profile:Main [3]".
            // Entries for one profile that are not adjacent print on separate lines.
            int iProfile = m_CodecCaps.profileLevels[i].profile;
            do{
              if(!bFirst) strProfileLevels.append(", ");
              strProfileLevels.append(AvcLevelToString(m_CodecCaps.profileLevels[i].level));
              bFirst = false;
              ++i;
            } while (   i < m_CodecCaps.profileLevels.length
                     && iProfile == m_CodecCaps.profileLevels[i].profile);
            // The inner loop stops one past the group; stepping back lets the outer ++i land on
            // the first entry of the next profile instead of skipping it.
            --i;
            strProfileLevels.append("]"); 
            log.logI("log", "{0} {1}", getName(), strProfileLevels);
            // Clearing the builder lets it be reused for the next profile and then for the color
            // list.
            strProfileLevels.setLength(0);
          }
                    
          boolean bFirst = true;
          for(int iColor : m_CodecCaps.colorFormats){
            if(!bFirst) strProfileLevels.append(", ");
            strProfileLevels.append(ColorToString(iColor));
            bFirst = false;
          }
          log.logI("log", "{0} color formats: [{1}]", getName(), strProfileLevels);
        }

      } catch(Throwable e) {
      }
    }
  }

  /**
   * Field initializers run before the constructor body wherever they are declared, so the
   * constructor's assignments are not overwritten.
   */
  private String m_strName = "";
  private MediaCodecInfo m_info = null;
  private MediaCodecInfo.CodecCapabilities m_CodecCaps = null;
  private MediaCodecInfo.VideoCapabilities m_VideoCaps = null;

  /**
   * Converts Android AVC profile to (approximate) AVC profile string.
   */
  public static String AvcProfileToString(int iProfile) {
    switch (iProfile) {
      case 0x00000001: return "Baseline";
      case 0x00000002: return "Main";
      case 0x00000004: return "Extended";
      case 0x00000008: return "High";
      case 0x00000010: return "High10";
      case 0x00000020: return "High422";
      case 0x00000040: return "High444";
      case 0x00010000: return "ConstrainedBaseline";
      case 0x00080000: return "ConstrainedHigh";
      // An unlisted value prints with eight zero-padded uppercase hex digits, e.g. 256 becomes
      // "<unknown:0x00000100>".
      default: return "<unknown:" + String.format("0x%08X", iProfile) + ">";
    }
  }
  
  /**
   * Converts Android AVC level to (approximate) AVC level string.
   */
  public static String AvcLevelToString(int iLevel) {
    switch (iLevel) {
      case 0x00000001: return "1";
      case 0x00000002: return "1b";
      case 0x00000004: return "1.1";
      case 0x00000008: return "1.2";
      case 0x00000010: return "1.3";
      case 0x00000020: return "2";
      case 0x00000040: return "2.1";
      case 0x00000080: return "2.2";
      case 0x00000100: return "3";
      case 0x00000200: return "3.1";
      case 0x00000400: return "3.2";
      case 0x00000800: return "4";
      case 0x00001000: return "4.1";
      case 0x00002000: return "4.2";
      case 0x00004000: return "5";
      case 0x00008000: return "5.1";
      case 0x00010000: return "5.2";
      default: return "<unknown:" + String.format("0x%08X", iLevel) + ">";
    }
  }

  /**
   * Converts Android AVC color to string.
   */
  public static String ColorToString(int iColor) {
    switch (iColor) {
      case 1: return "Monochrome";
      case 2: return "8bitRGB332";
      case 3: return "12bitRGB444";
      case 4: return "16bitARGB4444";
      case 5: return "16bitARGB1555";
      case 6: return "16bitRGB565";
      case 7: return "16bitBGR565";
      case 8: return "18bitRGB666";
      case 9: return "18bitARGB1665";
      case 10: return "19bitARGB1666";
      case 11: return "24bitRGB888";
      case 12: return "24bitBGR888";
      case 13: return "24bitARGB1887";
      case 14: return "25bitARGB1888";
      case 15: return "32bitBGRA8888";
      case 16: return "32bitARGB8888";
      case 17: return "YUV411Planar";
      case 18: return "YUV411PackedPlanar";
      case 19: return "YUV420Planar (I420)";
      case 20: return "YUV420PackedPlanar (I420)";
      case 21: return "YUV420SemiPlanar (NV21)";
      case 22: return "YUV422Planar";
      case 23: return "YUV422PackedPlanar";
      case 24: return "YUV422SemiPlanar";
      case 25: return "YCbYCr";
      case 26: return "YCrYCb";
      case 27: return "CbYCrY";
      case 28: return "CrYCbY";
      case 29: return "YUV444Interleaved";
      case 30: return "RawBayer8bit";
      case 31: return "RawBayer10bit";
      case 32: return "RawBayer8bitcompressed";
      case 33: return "L2";
      case 34: return "L4";
      case 35: return "L8";
      case 36: return "L16";
      case 37: return "L24";
      case 38: return "L32";
      case 39: return "YUV420PackedSemiPlanar (NV21)";
      case 40: return "YUV422PackedSemiPlanar";
      case 41: return "18BitBGR666";
      case 42: return "24BitARGB6666";
      case 43: return "24BitABGR6666";

      // The flexible formats use the platform constants instead of literal numbers.
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible: return "YUV420Flexible";
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible: return "YUV422Flexible";
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible: return "YUV444Flexible";
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible: return "RGBFlexible";
      case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible: return "RGBAFlexible";


      case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface: return "Surface";
      case 0x7F000100: return "TI-YUV420PackedSemiPlanar (NV12)";
      case 0x7FA30C00: return "QCOM-YUV420SemiPlanar (NV12 ?)";

      case 0x7F00A000: return "32bitABGR8888";
      // Unknown formats print in the same "<unknown:0x...>" form as the AVC helpers.
      default: return "<unknown:" + String.format("0x%08X", iColor) + ">";
    }
  }
  
  // native-side setup; told whether libmediandk could be loaded
  private native static void initIDs(boolean bHasLibMediaNdk);
  
  /**
   * Filter that findCodec applies to each candidate; returning true accepts the codec. A search
   * starts in findCodecInfoForFormat only when the predicate is of this type.
   */
  public interface PredicateVideoCodecInfo{
    boolean test(VideoCodecInfo codec);
  }
  
  /**
   * Calls compareTo with the arguments swapped, giving descending order so a sort puts the
   * preferred codec first. Example: if A supports High profile and B does not, A.compareTo(B) is
   * 1, compare(A, B) is -1, and A sorts before B.
   */
  class VideoCodecInfoComparator implements Comparator<VideoCodecInfo>{
      @Override
      public int compare(VideoCodecInfo arg0, VideoCodecInfo arg1) {
          return arg1.compareTo(arg0);
      }
  }  
  
}
