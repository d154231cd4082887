/*
 * Measures actual capture and delivery frame rates for one named stream and logs them next to the
 * requested rates. Callers bump the two counters once per frame and call updateFramerate from time
 * to time. Once at least 5000 ms have passed since the window start, each count is turned into
 * frames per second, the counters restart and the new rates are kept for the getters. The first
 * counted frame or the first update opens the window. All state is guarded by the instance lock,
 * so counting and updating can happen on different threads.
 */
package com.jaltatia.clientservices.media.capture;

import android.os.SystemClock;

import com.jaltatia.clientservices.media.Logger;

class FrameRateMonitor {
  private static final Logger m_Log = Logger.getInstance(FrameRateMonitor.class);
  
  /**
   * Frames seen since the current window began; both counters are cleared each time a rate is
   * computed.
   */
  private long m_lCaptureFrameCount = 0;
  private long m_lDeliverFrameCount = 0;
  /**
   * Start of the current window from SystemClock.elapsedRealtime, or 0 while no window is open.
   */
  private long m_lLastReportTime = 0;

  /**
   * Requested rates are only stored, returned and logged; nothing in this class acts on them.
   */
  private int m_nReqCaptureFrameRate = 30;
  private int m_nReqDeliverFrameRate = 30;
  private int m_nActCaptureFrameRate = 0;
  private int m_nActDeliverFrameRate = 0;
  
  /**
   * Label printed first in each log line so several monitors can be told apart.
   */
  private String m_strContext = null;
  
  //*******************************************************************
  FrameRateMonitor(String strContext) {
    m_strContext = strContext;
  }
  
  /**
   * Leaves the requested rates as they are; the next frame starts a new window.
   */
  public synchronized void reset() {
    m_lCaptureFrameCount = 0;
    m_lDeliverFrameCount = 0;
    m_lLastReportTime = 0;
    m_nActCaptureFrameRate = 0;
    m_nActDeliverFrameRate = 0;
  }
  
  //*******************************************************************
  synchronized void setRequestedCaptureFrameRate(int nReqCaptureFrameRate) {
    m_nReqCaptureFrameRate = nReqCaptureFrameRate;
  }
  
  //*******************************************************************
  synchronized void setRequestedDeliverFrameRate(int nReqDeliverFrameRate) {
    m_nReqDeliverFrameRate = nReqDeliverFrameRate;
  }

  //*******************************************************************
  synchronized void incCaptureFrameCount() {
    m_lCaptureFrameCount++;
    // Opens the window on the first frame, so the rate is measured from when frames start rather
    // than from construction.
    if (0 == m_lLastReportTime) {
      m_lLastReportTime = SystemClock.elapsedRealtime();
    }
  }
  
  //*******************************************************************
  synchronized void incDeliverFrameCount() {
    m_lDeliverFrameCount++;
    if (0 == m_lLastReportTime) {
      m_lLastReportTime = SystemClock.elapsedRealtime();
    }
  }

  //*******************************************************************
  public synchronized int getRequestedCaptureFrameRate() {
    return m_nReqCaptureFrameRate;
  }

  //*******************************************************************
  public synchronized int getRequestedDeliverFrameRate() {
    return m_nReqDeliverFrameRate;
  }

  //*******************************************************************
  public synchronized int getMeasuredCaptureFrameRate() {
    return m_nActCaptureFrameRate;
  }

  //*******************************************************************
  public synchronized int getMeasuredDeliverFrameRate() {
    return m_nActDeliverFrameRate;
  }

  //*******************************************************************
  synchronized void updateFramerate() {
    long lCurrentTime = SystemClock.elapsedRealtime();
    if (0 == m_lLastReportTime)  {
      // First report
      m_lLastReportTime = lCurrentTime;

    } else {
      long lElapsedTime = lCurrentTime - m_lLastReportTime;
      // Report every 5 seconds
      if (lElapsedTime >= 5000) {
        // Integer division truncates, so 150 frames over 5000 ms gives 150*1000/5000 = 30, while
        // 149 frames gives 29. The elapsed time is at least 5000 here, so there is no division by
        // zero.
        int nActCaptureFrameRate = (int) ((m_lCaptureFrameCount * 1000) / lElapsedTime);
        int nActDeliverFrameRate = (int) ((m_lDeliverFrameCount * 1000) / lElapsedTime);

        m_lCaptureFrameCount = 0;
        m_lDeliverFrameCount = 0;
        m_lLastReportTime = lCurrentTime;

        // A new rate is stored and logged only when it changes, so a steady rate produces no
        // further log lines.
        if (nActCaptureFrameRate != m_nActCaptureFrameRate || nActDeliverFrameRate != m_nActDeliverFrameRate) {
          // Something has changed, log the update
          m_nActCaptureFrameRate = nActCaptureFrameRate;
          m_nActDeliverFrameRate = nActDeliverFrameRate;

          m_Log.logD("updateFramerate", "{0} capture[req: {1} act: {2}] deliver[req: {3} act: {4}]", 
              m_strContext, m_nReqCaptureFrameRate, m_nActCaptureFrameRate, m_nReqDeliverFrameRate, m_nActDeliverFrameRate);
        }
      }
    }
  }
}
