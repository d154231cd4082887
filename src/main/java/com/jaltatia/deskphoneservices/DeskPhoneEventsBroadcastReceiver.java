/*
 * Receives deskphone platform broadcasts and turns each into a call on the service object from
 * DeskPhoneServiceLibrary. onReceive logs the intent first. It then stops unless the device is a
 * deskphone model and a service object exists. Next it maps the action string to a small int and
 * hands off to one process method per action. Media-button intents carry a KeyEvent, whose key
 * code is tried in order: as a hard button, as a hook key, then as mute or reject. Anything left
 * over is only logged.
 */
package com.jaltatia.deskphoneservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;

/**
 * {@link BroadcastReceiver} to receive intents from the deskphone platform.
 */
public class DeskPhoneEventsBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Only ACTION_MEDIA_BUTTON is added here, so through this registration the receiver gets only
     * media-button intents. Each call registers a new receiver instance, so calling this twice
     * makes every matching intent get handled twice.
     */
    public static void registerIntentFilters(Context appContext)
    {
        // Create an intent filter for all desired Intent types.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        appContext.registerReceiver(new DeskPhoneEventsBroadcastReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            Log.i("Broadcast Intent received " + action);
        }
        else
        {
            // reading from the bundle unparcels it, so its contents show up in the log
            extras.getString(null);
            Log.i("Broadcast Intent received " + action + " with " + extras);
        }

        // guard current working intents match the running platform
        if (!DeskPhonePlatformUtils.isDeskPhoneModel())
        {
            Log.e("Deskphone intent received in non-deskphone environment\u2026");
            return;
        }

        // Intents that arrive before the service object exists, or after it is gone, are dropped
        // with a warning rather than queued.
        DeskPhoneServiceInternal deskPhoneServiceInternal = DeskPhoneServiceLibrary.getDeskPhoneServiceInternal();
        if (null == deskPhoneServiceInternal)
        {
            Log.w("Intent received with no deskphone service object");
            return;
        }

        // The action string is mapped to an int first; a null action is switched on as "", since a
        // switch on a null String throws. A null or unknown action keeps -1 and falls through to
        // the default case, which does nothing.
        int actionKind = -1;
        switch(action == null ? "" : action)
        {
            case DeskPhoneIntentConstants.ACTION_CONFIG_CHANGED  : actionKind = 0; break;
            case DeskPhoneIntentConstants.ACTION_LOGIN_SIGNAL    : actionKind = 1; break;
            case DeskPhoneIntentConstants.ACTION_LOGOUT_SIGNAL   : actionKind = 2; break;
            case Intent.ACTION_MEDIA_BUTTON                      : actionKind = 3; break;
            case DeskPhoneIntentConstants.ACTION_RESTART         : actionKind = 4; break;
        }
        switch (actionKind)
        {
            case  0 : // ACTION_CONFIG_CHANGED
                processConfigChangeIntent(deskPhoneServiceInternal);
                break;
            case  1 : // ACTION_LOGIN_SIGNAL
                processLoginIntent(deskPhoneServiceInternal);
                break;
            case  2 : // ACTION_LOGOUT_SIGNAL
                processLogoutIntent(deskPhoneServiceInternal);
                break;
            case  3 : // ACTION_MEDIA_BUTTON
                processMediaButtonIntent(deskPhoneServiceInternal, extras);
                break;
            case  4 : // ACTION_RESTART
                processRestartIntent(deskPhoneServiceInternal);
                break;
            default :
                break;
        }
    }

    /**
     * A restart is handled as a configuration change followed by a login, in that order, on the
     * same command handler.
     */
    private static void processRestartIntent(DeskPhoneServiceInternal deskPhoneServiceInternal)
    {
        Log.i("Processing restart intent.");
        DeskPhoneCommandHandler deskPhoneCommandHandler = deskPhoneServiceInternal.getDeskPhoneCommandHandler();
        deskPhoneCommandHandler.onConfigurationChange();
        deskPhoneCommandHandler.onLogin();
    }

    private static void processConfigChangeIntent(DeskPhoneServiceInternal deskPhoneServiceInternal)
    {
        deskPhoneServiceInternal.getDeskPhoneCommandHandler().onConfigurationChange();
    }

    private static void processLoginIntent(DeskPhoneServiceInternal deskPhoneServiceInternal)
    {
        deskPhoneServiceInternal.getDeskPhoneCommandHandler().onLogin();
    }

    private void processLogoutIntent(DeskPhoneServiceInternal deskPhoneServiceInternal)
    {
        deskPhoneServiceInternal.getDeskPhoneCommandHandler().onLogout();
    }

    /**
     * The checks run in a fixed order: hard-button mapping, then hook mapping, then mute, then
     * reject. So a key code that HardButtonType.fromInt accepts never reaches the hook or mute
     * handling.
     */
    private static void processMediaButtonIntent(DeskPhoneServiceInternal deskPhoneServiceInternal,
                                                 Bundle extras)
    {
        // guard we have the data we need
        if (null == extras)
        {
            Log.w("Intent had null extras");
            return;
        }
        KeyEvent keyCodeEvent = extras.getParcelable(Intent.EXTRA_KEY_EVENT);
        if (null == keyCodeEvent)
        {
            Log.w("Intent missing KeyEvent");
            return;
        }

        // handle handset specific commands
        int keyCode = keyCodeEvent.getKeyCode();
        // A non-null result passes the raw KeyEvent action straight through, so both key-down and
        // key-up reach handleHardButtonEvent.
        HardButtonType hardButtonType = HardButtonType.fromInt(keyCode);
        if (null != hardButtonType)
        {
            deskPhoneServiceInternal.handleHardButtonEvent(hardButtonType, keyCodeEvent.getAction());
            return;
        }

        // handle Handset OffHook/OnHook Events
        HandsetType handsetType = getHandsetTypeFromKeyCode(keyCode);
        if (null == handsetType)
        {
            // Mute is forwarded for any key action. Reject is forwarded only on ACTION_DOWN; a
            // reject key-up falls through to the unexpected-keycode warning below.
            if (KeyEvent.KEYCODE_MUTE == keyCode)
            {
                deskPhoneServiceInternal.handleMuteUsbEvent();
                return;
            }
            else if (KEYCODE_REJECT == keyCode)
            {
                int action = keyCodeEvent.getAction();

                // handle REJECT key as REJECT action
                if (KeyEvent.ACTION_DOWN == action)
                {
                    deskPhoneServiceInternal.handleRejectEvent();
                    return;
                }
            }
            Log.w("Unexpected KeyEvent keycode " + keyCode);
            return;
        }
        // The USB headset maps key-down to off-hook and key-up to on-hook, and only while the
        // telecom service is in use. Other handsets map key-down to on-hook and key-up to
        // off-hook, whatever the telecom state. For example, key code 1001 with ACTION_UP gives
        // WIRED_HANDSET and then handleOffHookEvent.
        int action = keyCodeEvent.getAction();
        switch (action)
        {
            case KeyEvent.ACTION_DOWN :
                if(handsetType == HandsetType.WIRED_USB_HEADSET)
                {
                    if(TelecomServiceLibrary.isTelecomServiceInUse())
                    {
                        deskPhoneServiceInternal.handleOffHookEvent(handsetType);
                    }
                }
                else
                {
                    deskPhoneServiceInternal.handleOnHookEvent(handsetType);
                }
                break;
            case KeyEvent.ACTION_UP   :
                if(handsetType == HandsetType.WIRED_USB_HEADSET)
                {
                    if(TelecomServiceLibrary.isTelecomServiceInUse())
                    {
                        deskPhoneServiceInternal.handleOnHookEvent(handsetType);
                    }
                }
                else
                {
                    deskPhoneServiceInternal.handleOffHookEvent(handsetType);
                    // A cordless handset going off-hook also tells the telecom library, but only
                    // while that service is in use.
                    if (handsetType == HandsetType.CORDLESS_HANDSET)
                    {
                        if (TelecomServiceLibrary.isTelecomServiceInUse())
                        {
                            TelecomServiceLibrary.handleAudioDeviceOffHook();
                        }
                    }
                }

                break;
            default : Log.w("Unexpected KeyEvent action " + action); break;
        }
    }

    /**
     * Returns null for any key code outside the four platform hook codes. The caller treats null
     * as "not a hook key".
     */
    private static HandsetType getHandsetTypeFromKeyCode(int keyCode)
    {
        HandsetType handsetType;
        switch(keyCode)
        {
            case KEYCODE_WIRED_HANDSET_HOOK  : handsetType = HandsetType.WIRED_HANDSET;     break;
            case KEYCODE_WIRED_HEADSET_HOOK  : handsetType = HandsetType.WIRED_HEADSET;     break;
            case KEYCODE_USB_HEADSET_HOOK    : handsetType = HandsetType.WIRED_USB_HEADSET; break;
            case KEYCODE_CORDLESS_HANDSET_HOOK: handsetType = HandsetType.CORDLESS_HANDSET; break;
            default                                  : handsetType                        = null;                  break;
        }
        return handsetType;
    }

    // Platform specific hook key codes
    private static final int KEYCODE_CORDLESS_HANDSET_HOOK = 1000;
    private static final int KEYCODE_WIRED_HANDSET_HOOK = 1001;
    private static final int KEYCODE_WIRED_HEADSET_HOOK = 1002;
    private static final int KEYCODE_USB_HEADSET_HOOK = 1007;

    /**
     * Checked only after the key code has matched neither a hard button nor a hook key.
     */
    private static final int KEYCODE_REJECT = 287;
}
