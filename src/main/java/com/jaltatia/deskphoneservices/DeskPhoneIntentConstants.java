package com.jaltatia.deskphoneservices;

import android.content.ComponentName;

/**
 * Intent actions and extra keys used with the deskphone platform.
 */
public final class DeskPhoneIntentConstants
{
    /**
     * Broadcast intent action message to signal platform Administrator config change.
     */
    public static final String ACTION_CONFIG_CHANGED = "com.jaltatia.endpoint.action.CONFIG_CHANGED";

    /**
     * Broadcast intent action message to signal platform Administrator config reload.
     */
    public static final String ACTION_RELOAD_CONFIG  = "com.jaltatia.endpoint.action.RELOAD_CONFIG";

    /**
     * Broadcast intent action message to signal that a remote reboot is imminent.
     */
    public static final String ACTION_REMOTE_REBOOT = "com.jaltatia.endpoint.REMOTE_REBOOT";

    /**
    * Receiver component for the remote reboot message.
    */
    static final ComponentName REMOTE_REBOOT_COMPONENT = new ComponentName("com.jaltatia.endpoint.upgrade", "com.jaltatia.endpoint.upgrade.RemoteRebootReceiver");

    /**
     * Broadcast intent action message to signal deskphone environment has switched from inactive to active
     */
    public static final String ACTION_LOGIN_SIGNAL = "com.jaltatia.endpoint.action.LOGIN_SIGNAL";
    /**
     * Broadcast intent action message to signal deskphone environment has switched from active to inactive
     */
    public static final String ACTION_LOGOUT_SIGNAL = "com.jaltatia.endpoint.action.LOGOUT_SIGNAL";

    /**
     * Broadcast intent action message to signal a platform restart.
     */
    public static final String ACTION_RESTART = "com.jaltatia.endpoint.action.RESTART";

    // Intent actions for LED control
    public static final String ACTION_SET_LED = "com.jaltatia.endpoint.platform.LED_CONTROL";
    /**
     * Unlike the other LED keys, this extra key has no package prefix.
     */
    public static final String KEY_LED_ID = "id";
    public static final String KEY_LED_ON_TIME_INTERVAL = "com.jaltatia.endpoint.platform.status_on_time_interval";
    public static final String KEY_LED_OFF_TIME_INTERVAL = "com.jaltatia.endpoint.platform.status_off_time_interval";

    // Intent for microphone on and off
    /**
     * Broadcast intent action message to signal microphone is needed
     */
    public static final String ACTION_MICROPHONE_NEEDED = "com.jaltatia.android.deskphoneservices.action.MICROPHONE_NEEDED";

    /**
     * Broadcast intent action message to signal microphone is not needed anymore
     */
    public static final String ACTION_MICROPHONE_NOT_NEEDED = "com.jaltatia.android.deskphoneservices.action.MICROPHONE_NOT_NEEDED";

    /**
     * Intent action for applications to register with the watchdog
     */
    public final static String ACTION_WATCHDOG_REGISTER = "jaltatia.intent.action.WATCHDOG_REGISTER";

    /**
     * Intent action for applications to unregister from the watchdog
     */
    public final static String ACTION_WATCHDOG_UNREGISTER = "jaltatia.intent.action.WATCHDOG_UNREGISTER";
    /**
     * Components Package Name for Watchdog
     */
    public static final String KEY_WATCHDOG_PACKAGE_NAME = "watchdog_package_name";
    /**
     * Action for Watchdog to restart the components
     */
    public static final String KEY_WATCHDOG_RESTART_ACTION = "watchdog_restart_action";

    /**
     * Broadcast intent action message with state change info of a particular service in platform.
     */
    public static final String ACTION_SERVICE_STATE_CHANGE = "com.jaltatia.endpoint.SERVICE_STATE_CHANGE";

    /**
     * "code"
     */
    public static final String KEY_ADMIN_CHANGE_TYPE      = "code";

    /**
     * "serviceType"
     */
    public static final String KEY_SERVICE_TYPE_EXTRA        = "serviceType";

    /**
     * "status"
     */
    public static final String KEY_SERVICE_STATUS_EXTRA      = "status";

    /**
     * "data"
     */
    public static final String KEY_SERVICE_DATA_EXTRA        = "data";

    /**
     * "retry"
     */
    public static final String KEY_SERVICE_RETRY_EXTRA       = "retry";

    /**
     * "reason"
     */
    public static final String KEY_SERVICE_REASON_EXTRA      = "reason";

    /**
     * Disallow constructor invocation, since this class is only meant to provide constants.
     */
    private DeskPhoneIntentConstants()
    {
    }

    // Common constants
    public static final String KEY_SERVICE_REASON_MISSING_CONFIG = "MISSING_CONFIGURATION";
    public static final String KEY_SERVICE_REASON_MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
}
