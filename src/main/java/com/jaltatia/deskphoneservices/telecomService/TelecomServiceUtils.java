package com.jaltatia.deskphoneservices.telecomService;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;

import com.jaltatia.deskphoneservices.Log;
import com.jaltatia.deskphoneservices.R;

import java.util.List;

/**
 * Util class that contains methods needed to prepare raw android dialer
 */
public class TelecomServiceUtils {
  private static final String TAG = TelecomServiceUtils.class.getSimpleName();

  private TelecomServiceUtils(){}

  /**
   * Creates a PhoneAccountHandle using the given componentName and accountId.
   * @param context The context of the app.
   * @param accountId String that will become the ID  of the phone account.
   * @return PhoneAccountHandle associated with this ComponentName and accountId or <code>null</code> if android version is lower than 23.
   */
  public static PhoneAccountHandle createPhoneAccountHandle(Context context, String accountId) {
    Log.i(TAG + ":createPhoneAccountHandle");
    // PhoneAccountHandle exists from API 23; below that null is returned.
    if (SDK_INT >= Build.VERSION_CODES.M) {
      return new PhoneAccountHandle(new ComponentName(context, TelecomConnectionService.class), accountId);
    } else {
      Log.w(TAG + ":Your android version " + SDK_INT + " could not create PhoneAccountHandle, required Android version 26 or above");
    }
    return null;
  }

  /**
   * Method registers phone account with Telecom Manager. This is required to successfully create calls.
   * @param context The application context.
   * @param accountId String that will become the ID  of the phone account.
   * @throws SecurityException if the account was not registered.
   */
  public static void registerNewPhoneAccount(Context context, String accountId) throws SecurityException {
    // Handle is null below API 23, but it is only used inside the same version guard.
    PhoneAccountHandle handle = createPhoneAccountHandle(context, accountId);
    if (SDK_INT >= Build.VERSION_CODES.M) {
      // The self-managed capability means the app shows its own call UI and the account appears in
      // getSelfManagedPhoneAccounts.
      PhoneAccount newPhoneAccount = PhoneAccount.builder(handle, context.getResources().getString(R.string.app_name))
          .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build();
      // Get instance of Telecom Manager and register account.
      TelecomManager telecomMgr = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
      Log.i(TAG + ":About to register account...");
      // Always true here because the outer guard checks the same level, so the else branch never
      // runs.
      if (SDK_INT >= Build.VERSION_CODES.M) {
        telecomMgr.registerPhoneAccount(newPhoneAccount);
      } else {
        Log.w(TAG + ":Your android version " + SDK_INT + " could not create register PhoneAccount, required Android version 26 or above");
        throw new SecurityException("Can not register account with Telecom Manager due to wrong Android version");
      }
      // Registration can silently fail, so the account list is checked and failure is raised as
      // SecurityException.
      if (!isRegistered(context, telecomMgr, newPhoneAccount)) {
        Log.w("The account was not registered with Telecom Manager.");
        throw new SecurityException("Can not register account with Telecom Manager");
      }
      Log.i(TAG + ":Account was registered..");
    } else {
      Log.w(TAG + ":Your android version " + SDK_INT + " could not build PhoneAccount, required Android version 26 or above");
    }
  }

  /**
   * Provides access to the account name used during the initialising process.
   * This method is useful if the user has no capability to actually pass the account name.
   * However, it is NOT recommended to be used to get account name.
   * Using this method can result in invalid account name which can lead to no calls, etc...
   * See {@link TelecomServiceLibrary#initialize(Context, Client, String)}
   *
   * @return String that is expectingt to be a valid accont name.
   * */
  public static String getAccountName() {
    // Null until initialize has been called with an account name.
    Log.d(TAG + ":The account name is " + TelecomServiceLibrary.mAccountName);
    return TelecomServiceLibrary.mAccountName;
  }

  /**
   * Method that checks if the account was really registered. Sometimes it may fail.
   * @return boolean value that is <code>true</code> if the account is registered and <code>false</code> otherwise.
   */
  private static boolean isRegistered(Context context, TelecomManager telecomMgr, PhoneAccount account) {
    // Below API 26 the account list cannot be read and the result is always false, so
    // registerNewPhoneAccount throws there.
    if (SDK_INT >= Build.VERSION_CODES.O) {
      int result = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
      if (result != PERMISSION_GRANTED) {
        // Listing the registered accounts requires this permission; treat the registration as successful.
        Log.e(TAG + "READ_PHONE_STATE permission is missing. " 
            +"This is unexpected situation Still we'll act as if the registration is successful.");
        return true;
      }
      List<PhoneAccountHandle> accounts = telecomMgr.getSelfManagedPhoneAccounts();
      // Matching is by handle equality, i.e. component and account id.
      for (PhoneAccountHandle phoneAcc : accounts) {
        if (phoneAcc.equals(account.getAccountHandle())) {
          return true;
        }
      }
    }
    return false;
  }
}
