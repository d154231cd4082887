package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 *  A utility class for determining presence of deskphone specific platform requirements
 */
@SuppressWarnings("WeakerAccess")
public final class DeskPhonePlatformUtils
{
    /**
     * Get if we are running on a Vantage deskphone model.
     * @return boolean
     */
    public static boolean isDeskPhoneModel()
    {
        // Match on the manufacturer and either the product or the device name
        return Build.MANUFACTURER.equals(JALTATIA_IDENTIFIER)
                && ( VANTAGE_IDENTIFIERS.contains(Build.PRODUCT) || VANTAGE_IDENTIFIERS.contains(Build.DEVICE));
    }

    /**
     * Compared exactly and case-sensitively against Build.MANUFACTURER.
     */
    private static final String JALTATIA_IDENTIFIER = "Jaltatia";
    private static final Set<String> VANTAGE_IDENTIFIERS;
    static
    {
        // The capacity of 4 is only an initial size; the set grows to hold all five entries. Each
        // entry is matched against both Build.PRODUCT and Build.DEVICE.
        Set<String> tempSet = new HashSet<String>(4);
        tempSet.add("Jaltatia Vantage");
        tempSet.add("Vantage");
        tempSet.add("K175");
        tempSet.add("K165");
        tempSet.add("K155");
        VANTAGE_IDENTIFIERS = Collections.unmodifiableSet(tempSet);
    }

    /**
     * Disallow constructor invocation, since this class is only meant to hold static utility
     * methods.
     */
    private DeskPhonePlatformUtils()
    {
    }

    /**
     * Get if we are running as the active deskphone application.
     * @return boolean
     */
    public static boolean isActiveSDKPhoneApp()
    {
        // Returns false while no deskphone service object exists.
        boolean isActiveSDKPhoneApp = false;
        DeskPhoneServiceInternal deskPhoneService = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
        if (null != deskPhoneService)
        {
            isActiveSDKPhoneApp = deskPhoneService.isActiveSdkPhoneApp();
        }
        return isActiveSDKPhoneApp;
    }

    /**
     * Both conditions must hold: the hardware model check and the active-app flag.
     */
    public static boolean isActiveSDKPhoneAppOnDeskPhone()
    {
        return isDeskPhoneModel() && isActiveSDKPhoneApp();
    }

    /**
     * Is any camera available.
     * @param appContext The application context.
     * @return <b>true</b> if any camera present, <b>false</b> otherwise.
     */
    public static boolean isCameraAvailable(Context appContext)
    {
        return isCameraAvailable(appContext.getPackageManager());
    }

    /**
     * Is any camera available.
     * @param packageManager The package manager.
     * @return <b>true</b> if any camera present, <b>false</b> otherwise.
     */
    public static boolean isCameraAvailable(PackageManager packageManager)
    {
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        Log.d("Is any camera available : " + hasCamera);
        return hasCamera;
    }

    /**
     * This method returns mac address for the platform
     *
     * @return mac address in string
     */
    @SuppressWarnings("WeakerAccess")
    public static String getDeviceMacAddress() {
        String interfaceStream;
        // The default is returned when the file is missing, unreadable or read as null, so callers
        // cannot tell a failed read from a real address by exception.
        String mac = DEFAULT_MAC_ADDRESS;
        try {
            interfaceStream =  PlatformUtil.slurpFile(new File("/sys/class/net/eth0/address"));
            if(interfaceStream == null) {
                return mac;
            }
            // The file content ends with a newline, so it is trimmed before being returned.
            mac = interfaceStream.trim();
        } catch (IOException ignored) {
        }
        return mac;
    }

    /**
     * Default MAC address, also returned when the platform address cannot be read.
      */
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
}
