/*
 * Tracks the display rotation and passes it on to listeners. The single instance is built when the
 * class loads. Its constructor reaches the window manager service through reflection and registers
 * a watcher whose callbacks arrive on a binder thread and go to dispatchRotationChanged. Each new
 * rotation value is stored and passed to every registered listener, and a newly added listener
 * gets the current value at once. If registration fails, the rotation stays at ROTATION_0 and no
 * updates arrive.
 */
package com.jaltatia.clientservices.media.capture;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.IRotationWatcher;
import android.view.Surface;

import com.jaltatia.clientservices.media.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RotationEventDispatcher {
  private static final Logger mLog = Logger.getInstance(RotationEventDispatcher.class);
  /**
   * Eager creation means the reflective registration runs on whichever thread first touches this
   * class.
   */
  private static RotationEventDispatcher s_singleton = new RotationEventDispatcher();
  /**
   * Holds a Surface.ROTATION_* constant, not degrees; getRotationDegrees converts it.
   */
  private int m_displayRotationEnum = Surface.ROTATION_0;
  private List<RotationEventListener> m_listeners = new ArrayList<>();

  //***************************************************************************
  private RotationEventDispatcher() {
    try {
      ClassLoader classLoader = ClassLoader.getSystemClassLoader();

      Class ServiceManager = classLoader.loadClass("android.os.ServiceManager");
      Method getService = ServiceManager.getDeclaredMethod("getService", String.class);
      // Gets the window service's binder by invoking the static getService of the class loaded
      // above by name.
      IBinder binder = (IBinder) getService.invoke(null, Context.WINDOW_SERVICE);


      Class IWindowManagerStub = classLoader.loadClass("android.view.IWindowManager$Stub");
      Method windowManagerGetService = IWindowManagerStub.getDeclaredMethod("asInterface", IBinder.class);
      // asInterface wraps the binder in a window manager object whose methods are then looked up
      // by name.
      final IInterface windowManager = (IInterface) windowManagerGetService.invoke(null, binder);


      IRotationWatcher.Stub onRotationChanged = new IRotationWatcher.Stub() {
        @Override
        public void onRotationChanged(int rotation) throws RemoteException {
          dispatchRotationChanged(rotation);  // on binder thread
        }
      };

      try {
        Method watchRotation = windowManager.getClass().getMethod("watchRotation", IRotationWatcher.class);
        // watchRotation both registers the watcher and returns the current rotation, which seeds
        // the stored value.
        m_displayRotationEnum = (Integer) watchRotation.invoke(windowManager, onRotationChanged);
        mLog.logW("RotationEventDispatcher", "watchRotation(listener) = enum: {0}", m_displayRotationEnum);

      } catch (NoSuchMethodException notFound) {
        // Fall back to the overload that also takes a display id
        final int DEFAULT_DISPLAY = 0;
        // Tried only when the one-argument method does not exist; display id 0 is passed as the
        // extra argument.
        Method watchRotation = windowManager.getClass().getMethod("watchRotation", IRotationWatcher.class, Integer.TYPE);
        m_displayRotationEnum = (Integer) watchRotation.invoke(windowManager, onRotationChanged, DEFAULT_DISPLAY);
        mLog.logW("RotationEventDispatcher", "watchRotation(listener, DEFAULT_DISPLAY) = enum: {0}", m_displayRotationEnum);
      }

      mLog.logW("RotationEventDispatcher", "{0} degrees", getRotationDegrees(m_displayRotationEnum));

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  //***************************************************************************
  public static RotationEventDispatcher getSharedInstance() {
    return (s_singleton);
  }

  //***************************************************************************
  public synchronized void addListener(RotationEventListener listener) {
    // The listener is called under the lock right after it is added, so it starts from a known
    // rotation without waiting for a change.
    m_listeners.add(listener);
    // send the current value
    listener.onRotationChanged(m_displayRotationEnum);

  }

  //***************************************************************************
  public synchronized void removeListener(RotationEventListener listener) {
    m_listeners.remove(listener);
  }

  //***************************************************************************
  protected synchronized void dispatchRotationChanged(int newRotationEnum) {
    m_displayRotationEnum = newRotationEnum;

    mLog.logW("dispatchRotationChanged", "{0} degrees", getRotationDegrees(m_displayRotationEnum));

    // Listeners are called while the lock is held and during iteration, so a callback must not add
    // or remove listeners. A slow callback also holds up the binder thread and every other caller.
    for (RotationEventListener listener : m_listeners) {
      listener.onRotationChanged(newRotationEnum);
    }
  }

  //***************************************************************************
  public static int getRotationDegrees(int rotationEnum) {
    // Values outside the four Surface constants fall through the switch and map to 0.
    int rotationDegrees = 0;
    switch (rotationEnum) {
      case Surface.ROTATION_0:
        rotationDegrees = 0;
        break;

      case Surface.ROTATION_90:
        rotationDegrees = 90;
        break;

      case Surface.ROTATION_180:
        rotationDegrees = 180;
        break;

      case Surface.ROTATION_270:
        rotationDegrees = 270;
        break;
    }
    return rotationDegrees;
  }
}
