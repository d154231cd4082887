package com.jaltatia.deskphoneservices.telecomService;

import static android.os.Build.VERSION.SDK_INT;

import android.content.Context;
import android.os.Build;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.deskphoneservices.Log;

/**
 * The TelecomServiceLibrary is an util class for user to simplify initialization of telecom service.
 */
public final class TelecomServiceLibrary {
  private static final String TAG = TelecomServiceLibrary.class.getSimpleName();
  /**
   * Left at the previous instance when a later construction fails, so initialize can return it.
   */
  protected static TelecomService mTelecomService;
  protected static String mAccountName;
  private static boolean mIsInitialized = false;

  /**
   * Factory method that is used to create the {@link TelecomService}.
   * @param applicationContext The {@link Context} instance of the application.
   * @param clientService The {@link Client} object to be associated with the {@link TelecomService}.
   * @param accountName The name of the phone account.
   * @return TelecomService object, or <code>null</code> if android version is lower than 26.
   *          If creation fails, the previously created instance (possibly <code>null</code>) is returned.
   * @throws NullPointerException if applicationContext, clientService or accountName is <code>null</code>
   */
  public static TelecomService initialize(Context applicationContext, Client clientService, String accountName) throws NullPointerException {
    if (applicationContext == null) {
      throw new NullPointerException("Attempted initializing TelecomService with null Context");
    }
    if (clientService == null) {
      throw new NullPointerException("Attempted initializing DeskPhoneService with null Client");
    }
    if (accountName == null) {
      throw new NullPointerException("Attempted initializing TelecomService with null account name");
    }
    // Stored before the version check, so getAccountName works even on versions where null is
    // returned.
    mAccountName = accountName;
    // Below API 26 no service is created and mIsInitialized stays false.
    if (SDK_INT < Build.VERSION_CODES.O) {
      Log.w(TAG + ":Your android version " + SDK_INT + " could not use telecom service, required Android 8.0 or above (26)");
      return null;
    }
    Log.d(TAG + ":initializing ");
    try {
      mTelecomService = new TelecomService(applicationContext, clientService);
      mIsInitialized = true;
      return mTelecomService;
    } catch (Throwable t) {
      return mTelecomService;
    }
  }

  /**
   * @return <code>true</code> if telecom service has been initialised and <code>false</code> otherwise.
   */
  public static boolean isTelecomServiceInUse(){
    return mIsInitialized;
  }

  /**
   * Notification to the underlying TelecomService that the audio device has offhook.
   * See {@link TelecomService#handleAudioDeviceOffHook()}
   */
  public static void handleAudioDeviceOffHook(){
    // Throws NullPointerException if initialize never created a service.
    mTelecomService.handleAudioDeviceOffHook();
  }
}
