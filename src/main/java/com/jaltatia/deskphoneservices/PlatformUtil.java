package com.jaltatia.deskphoneservices;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Access to the desk phone platform: its parameters, its service-state broadcast and its files.
 */
final class PlatformUtil {

    private PlatformUtil() {
    }

    /**
     * @return the platform parameter of this name from the global settings, or null if it is not
     * set.
     */
    static String getParameter(ContentResolver contentResolver, String name) {
        return Settings.Global.getString(contentResolver, name);
    }

    /**
     * Broadcasts the state of a service to the platform.
     */
    static void sendServiceStateChangeIntent(Context context, DeskPhoneServiceType serviceType,
                                             ServiceStatus status, String reason, boolean retry) {
        Intent intent = new Intent(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE);
        // Enums are sent by their constant names, e.g. "SIP" and "FAIL", since these enums do not
        // override toString.
        intent.putExtra(DeskPhoneIntentConstants.KEY_SERVICE_TYPE_EXTRA, serviceType.toString());
        intent.putExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA, status.toString());
        intent.putExtra(DeskPhoneIntentConstants.KEY_SERVICE_REASON_EXTRA, reason);
        intent.putExtra(DeskPhoneIntentConstants.KEY_SERVICE_RETRY_EXTRA, retry);
        // Logged before the broadcast goes out.
        Log.i("Service state change " + serviceType + " " + status + " " + reason + " retry=" + retry);
        context.sendBroadcast(intent);
    }

    /**
     * @return the whole content of the file.
     */
    static String slurpFile(File file) throws IOException {
        // The whole file is read into memory. Bytes that are not valid UTF-8 become replacement
        // characters rather than an error.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
