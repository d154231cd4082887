/*
 * Keeps a marker file at /tmp/camhal/specialresolution.txt present while at least one user holds a
 * reference. The first increment creates the file and makes both it and its directory readable,
 * writable and executable by everyone. The decrement that brings the count back to zero deletes
 * the file. The class has only static members, and its private constructor prevents instances.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class SpecialResolutionFileManager {
  private static final Logger mLog = Logger.getInstance(SpecialResolutionFileManager.class);
  private static AtomicInteger s_refcount = new AtomicInteger();
  
  private SpecialResolutionFileManager() {}
  
  //***************************************************************************
  public static void incrementRefCount() {
    // Locking on the counter makes the count change and the file create or delete one step, so an
    // increment cannot create the file while another thread's decrement is deleting it.
    synchronized (s_refcount) {
      int n = s_refcount.incrementAndGet();
      mLog.logI("incrementRefCount", "SpecialResolutionFileManager.incrementRefCount refcount={0}", n);
      if (n == 1) {
        createFile();
      }
    }
  }
  
  //***************************************************************************
  public static void decrementRefCount() {
    synchronized (s_refcount) {
      // Calls must be paired with increments; the file is removed only when the count reaches
      // exactly 0.
      int n = s_refcount.decrementAndGet();
      mLog.logI("decrementRefCount", "SpecialResolutionFileManager.decrementRefCount refcount={0}", n);
      if (n == 0) {
        deleteFile();
      }
    }
  }
  
  //***************************************************************************
  private static void createFile() {
    mLog.logI("createFile", "SpecialResolutionFileManager.createFile");
    File parentDir = new File("/tmp/camhal");
    parentDir.mkdirs();

    parentDir.setReadable(true, false); // octal 444
    parentDir.setWritable(true, false); // octal 222
    parentDir.setExecutable(true, false); // octal 111 (directories need executable to actually enter them.)

    File specialResolutionFile;
    try {
      specialResolutionFile = new File(parentDir, "specialresolution.txt");
      // createNewFile leaves an existing file in place, and the permission changes below still
      // run.
      specialResolutionFile.createNewFile();
      
      specialResolutionFile.setReadable(true, false); // octal 444
      specialResolutionFile.setWritable(true, false); // octal 222
      specialResolutionFile.setExecutable(true, false); // octal 111
    } catch (IOException e) {
      mLog.logE("createFile", "SpecialResolutionFileManager.createFile {0}", e);
      e.printStackTrace();
    }
  }
  
  //***************************************************************************
  private static void deleteFile() {
    mLog.logI("deleteFile", "SpecialResolutionFileManager.deleteFile");
    File specialResolutionFile = new File("/tmp/camhal/specialresolution.txt");
    // Only the file is removed; the directory is left behind.
    if (specialResolutionFile.exists()) {
      specialResolutionFile.delete();
    }
    
  }
}
