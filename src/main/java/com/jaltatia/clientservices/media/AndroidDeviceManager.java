/*
 * Chooses which Android output carries call audio (earpiece handset, wired headset, speakerphone
 * or a Bluetooth headset over SCO) and reports device-list and active-device changes to a listener
 * and to the base class hooks. The constructor looks up AudioManager, asks for the Bluetooth
 * headset profile proxy, picks the TelephonyManager instances to watch and registers one receiver,
 * whose onReceiveEvent hands plug, call, adapter, headset and SCO broadcasts to their handlers. A
 * user choice goes through setUserRequestedDevice and setActiveDevice. Speaker and handset switch
 * at once, while Bluetooth starts SCO and is confirmed only by the SCO-connected broadcast or
 * abandoned by a timer on mTimerHandler. Handlers share mRequestedDevice, mConfiguredDevice and
 * mCurrentBluetoothHeadset, and updateConfiguredDevice is the step that unmutes and notifies;
 * during a watched off-hook call SCO routing is turned off and later restored. shutdown nulls
 * mAudioManager, so it has to be the last call.
 */
package com.jaltatia.clientservices.media;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AndroidDeviceManager extends AudioDeviceManager implements BluetoothProfile.ServiceListener {
    /**
     * Shared descriptors that every list and comparison in this class uses. Every connected
     * Bluetooth headset is represented by the single mBluetoothDevice entry, because
     * mCurrentBluetoothHeadset is only ever set to that object, restored to its old value or
     * cleared.
     */
    protected static final AudioDevice mHandset = new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");
    protected static final AudioDevice mSpeaker = new AudioDevice(AudioDevice.Type.SPEAKER, "", "Speaker");
    protected static final AudioDevice mWiredHeadset = new AudioDevice(AudioDevice.Type.WIRED_HEADSET, "", "3.5mm Headset");
    protected static final AudioDevice mBluetoothDevice = new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET, "", "Bluetooth");

    protected Context mContext = null;
    protected AudioDeviceManagerListener mListener = null;
    protected AudioManager mAudioManager = null;
    protected BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Headset profile proxy, assigned only in onServiceConnected and cleared on service disconnect
     * or shutdown. It stays null until the asynchronous proxy request completes, and the Bluetooth
     * helpers treat null as no connected devices.
     */
    protected BluetoothHeadset mBluetoothHeadset = null;
    private final static Logger mLog = Logger.getInstance(AndroidDeviceManager.class);
    protected BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Read by onPhoneStateChanged when a call goes off-hook; when false, SCO routing is left on
     * during the call, though audio is still muted.
     */
    protected boolean mYieldBluetoothOnPhoneCall = true;

    /**
     * mRequestedDevice is the user's last choice and starts as the handset. mConfiguredDevice is
     * the device for which the listener was last notified and mute lifted; it becomes null after
     * an unexpected change, which forces the next updateConfiguredDevice to notify.
     */
    protected AudioDevice mRequestedDevice = mHandset;
    protected AudioDevice mConfiguredDevice = mRequestedDevice;
    /**
     * Holds the request saved when a call goes off-hook, so unyieldBluetooth can restore it; null
     * outside a yield.
     */
    protected AudioDevice mYieldedDevice = null;
    /**
     * Non-null while a Bluetooth entry is offered by getDevices; getActiveDevice returns it while
     * SCO routing is on.
     */
    protected AudioDevice mCurrentBluetoothHeadset = null;
    protected AudioMode mAudioMode = AudioMode.NORMAL;

    /**
     * Keys and values of the extras carried by the ACTION_HEADSET_PLUG broadcast, read in
     * onAudioManagerHeadsetPlug.
     */
    protected static final int HEADSET_PLUG_STATE_UNPLUGGED = 0;
    protected static final int HEADSET_PLUG_STATE_PLUGGED = 1;
    protected static final String HEADSET_PLUG_STATE = "state";

    protected static final int HEADSET_PLUG_NO_MICROPHONE = 0;
    protected static final int HEADSET_PLUG_HAS_MICROPHONE = 1;
    protected static final String HEADSET_PLUG_MICROPHONE = "microphone";

    protected static final String HEADSET_PLUG_NAME = "name";

    /**
     * The flag makes scoTimeout act only while a wait started by scoTimer(true) is still pending.
     * SCO_TIMEOUT is passed to postDelayed, so it is 2000 ms. The no-argument Handler binds to the
     * Looper of the thread that builds this object, and both the SCO timeout and the post-call
     * restore run there.
     */
    protected boolean mTimerRunning = false;
    protected static final int SCO_TIMEOUT = 2000;
    protected Handler mTimerHandler = new Handler();

    @Override
    void setMode(AudioMode mode) {
        // The stored mode is reapplied later by connectBluetoothSCO and unyieldBluetooth, so it
        // must hold the mode wanted while Bluetooth is up.
        mAudioMode = mode;
        mAudioManager.setMode(mAudioMode.intValue());

        mLog.logI("setMode", "AndroidDeviceManager.setMode({0})", mAudioMode);
    }

    @Override
    AudioMode getMode() {
        // Reads the live system mode rather than mAudioMode, so the two differ when something else
        // changes the system mode.
        return AudioMode.fromInt(mAudioManager.getMode());
    }


    /**
     * The audio service in the application intializes this object.
     * This object expects valid parameters - i.e. non null.
     * @param context
     * @param listener
     */
    AndroidDeviceManager(Context context, AudioDeviceManagerListener listener) {
        mLog.logD("AndroidDeviceManager", "");
        mContext = context;
        mListener = listener;


        // Get an instance of the native audio manager
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // SCO availability gates all Bluetooth work. Without it the adapter stays null, no proxy
        // is requested and no Bluetooth broadcasts are registered further down. With SCO but the
        // adapter off, the proxy is requested later by the STATE_ON branch of
        // onBluetoothAdapterStateChanged.
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ((mBluetoothAdapter != null) &&
                (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
                // Request the headset profile proxy; the result arrives in onServiceConnected().
                mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
            }
            // Called even when getDefaultAdapter returned null; logBluetoothAdapter skips a null
            // adapter.
            logBluetoothAdapter(mBluetoothAdapter);
        } else {
            // Bluetooth SCO is not available off call, so Bluetooth audio is not handled.
            mLog.logI("AndroidDeviceManager", "Bluetooth Sco not available off call");
        }


        /**
         * Intents broadcasted by Android for which a broadcast receiver will be registered.
         */
        mBroadcastReceiver = new BroadcastReceiver() {
            // All registered broadcasts share this one receiver, so routing is done by action
            // string in onReceiveEvent.
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveEvent(intent);
            }
        };

        // Subscribe to TelephonyManager state changes
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // With Android O or later and READ_PHONE_STATE granted, one TelephonyManager per phone
        // account is watched; otherwise only the system-wide instance is. For example, a SIM
        // account plus another app's self-managed account gives two watched instances, while
        // accounts of this package are skipped.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                && (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            /*
             * Monitor the TelephonyManager of every call capable and self-managed phone account
             * belonging to other applications, so that audio can be coordinated with their calls.
             */
            TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> accountHandles = telecomManager.getCallCapablePhoneAccounts();
            // Call-capable and self-managed accounts are merged into one list; the set they feed
            // ignores duplicate managers.
            accountHandles.addAll(telecomManager.getSelfManagedPhoneAccounts());
            String packageName = mContext.getPackageName();
            for (PhoneAccountHandle account : accountHandles) {
                String accountPackageName = account.getComponentName().getPackageName();
                // This package's own accounts are not watched, so its own calls do not drive the
                // yield logic in onPhoneStateChanged.
                if (accountPackageName.equals(packageName)) {
                    mLog.logI("AndroidDeviceManager", " Skipping TelephonyManager for {0}", accountPackageName);
                } else {
                    TelephonyManager phoneAccountTelephonyManager = telephonyManager.createForPhoneAccountHandle(account);
                    // createForPhoneAccountHandle can return null for an account it cannot serve;
                    // such an account is only logged and its calls are not seen.
                    if (phoneAccountTelephonyManager != null) {
                        mLog.logI("AndroidDeviceManager", " Monitoring TelephonyManager for {0}", accountPackageName);
                        mTelephonyManagers.add(phoneAccountTelephonyManager);
                    } else {
                        mLog.logE("AndroidDeviceManager", " Unable to monitor TelephonyManager for {0}", accountPackageName);
                    }
                }
            }
        } else {
            // The warning appears only on M or later without the permission; older releases, and M
            // to N with the permission granted, fall back to the system instance silently.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                mLog.logW("AndroidDeviceManager", " Insufficient permissions to monitor individual TelephonyManagers - Proceeding with system TelephonyManager");
            }
            // getCallState then reflects only this one instance.
            mTelephonyManagers.add(telephonyManager);
        }



        /**
         * Subscribe to Android broadcasts Intents
         */
        // Wired Headset changes
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Subscribe to call state changes - e.g. RINGING / OFF-HOOK
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            // Bluetooth adapter state changes
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            // Bluetooth headset state changes
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));

            // Bluetooth Sco audio state changes
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        }
    }

    @Override
    synchronized boolean shutdown() {
        mLog.logD("shutdown", "");
        // Pending restore and timeout runnables are cancelled first, because both reach
        // mAudioManager and would run after it is nulled below.
        mTimerHandler.removeCallbacks(mYieldRunnable);
        scoTimer(false);

        // Clearing the field after unregistering keeps this step from running twice on the same
        // receiver.
        if (mBroadcastReceiver != null) {
            mLog.logD("shutdown", "");
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        if (mBluetoothHeadset != null) {
            // Releasing the proxy here means the Bluetooth helpers see no devices from now on.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }

        mLog.logD("shutdown", "calling stopBluetooth()");
        // stopBluetooth() only acts when isBluetoothScoOn() reports true, so it runs before SCO
        // routing is turned off here directly as well.
        stopBluetooth();

        mLog.logD("shutdown", "calling mAudioManager.setBluetoothScoOn(false)");
        mAudioManager.setBluetoothScoOn(false);

        // The listener is dropped as well, so setSafeMute and updateConfiguredDevice stop reaching
        // it.
        mAudioManager = null;
        mListener = null;

        return true;
    }

    /**
     * Returns a list of the available audio devices (e.g. {Handset, Speaker, Bluetooth}).
     */
    @Override
    List<AudioDevice> getDevices() {
        // The wired headset replaces the handset, so the two never appear together. For example, a
        // plugged headset and a connected Bluetooth headset give {3.5mm Headset, Speaker,
        // Bluetooth}; with nothing attached the list is {Handset, Speaker}.
        List<AudioDevice> deviceList = new ArrayList<AudioDevice>();
        if (mAudioManager.isWiredHeadsetOn()) {
            deviceList.add(mWiredHeadset);
        } else {
            deviceList.add(mHandset);
        }
        deviceList.add(mSpeaker);
        if (mCurrentBluetoothHeadset != null)
            deviceList.add(mCurrentBluetoothHeadset);

        mLog.logD("getDevices", "= {0}", TextUtils.join(", ", deviceList));
        return deviceList;
    }

    /**
     * Returns the current active audio device.
     */
    @Override
    AudioDevice getActiveDevice() {
        // Get the active device
        AudioDevice activeDevice = null;
        // Priority follows the system flags: speakerphone wins over SCO, SCO over wired headset,
        // and the handset is the fallback. So with the speaker on and a headset plugged, the
        // speaker is reported.
        if (mAudioManager.isSpeakerphoneOn()) {
            activeDevice = mSpeaker;
        } else if (mAudioManager.isBluetoothScoOn()) {
            activeDevice = mCurrentBluetoothHeadset;
            // In this case the method returns null. It may restore the Bluetooth entry for later
            // callers, but not for this call's result.
            if (activeDevice == null) {
                mLog.logE("updateActiveDevice", " Bluetooth SCO is on but there is no BluetoothHeadset");
                // See if we can continue on - Android may not remove BluetoothHeadset immediately when BT device is disconnected.
                if (isAnyBluetoothDeviceAvailable()) {
                    // We have a BT device but no headset - assume its a headset.
                    mCurrentBluetoothHeadset = mBluetoothDevice;
                }
            }
        } else if (mAudioManager.isWiredHeadsetOn()) {
            activeDevice = mWiredHeadset;
        } else {
            activeDevice = mHandset;
        }

        mLog.logI("getActiveDevice", "[speaker={0} sco={1} wired={2}] selected {3}",
                mAudioManager.isSpeakerphoneOn(),
                mAudioManager.isBluetoothScoOn(),
                mAudioManager.isWiredHeadsetOn(),
                activeDevice != null ? activeDevice.getName() : null);
        return activeDevice;
    }

    /**
     * Returns the audio device last requested by the user.
     */
    @Override
    AudioDevice getUserRequestedDevice() {
        // Returns the stored request as is, without checking whether that device is still
        // available.
        AudioDevice curDevice = mRequestedDevice;

        mLog.logD("getUserRequestedDevice", "= {0}", curDevice);
        return curDevice;
    }

    /**
     * Stores the audio device requested by the user and tries to make it the active device.
     */
    @Override
    synchronized boolean setUserRequestedDevice(AudioDevice device) {
        mLog.logI("setUserRequestedDevice", "from {0} to {1}", mRequestedDevice, device);
        // A null request is rejected before storing, so this path never leaves mRequestedDevice
        // null. The request is stored before activation because updateConfiguredDevice copies
        // mRequestedDevice, not its argument.
        if (device == null) {
            mLog.logE("setUserRequestedDevice", "null is not a valid device");
            return false;
        }
        mRequestedDevice = device;
        // The result is true when a switch was attempted and, for Bluetooth, when
        // startBluetoothSco did not throw; false also means the device was already configured and
        // active.
        return setActiveDevice(device);
    }

    protected boolean setActiveDevice(AudioDevice device) {
        AudioDevice activeDevice = getActiveDevice();

        mLog.logI("setActiveDevice", "active: {0}, configured: {1}, new: {2}", activeDevice, mConfiguredDevice, device);
        boolean audioDeviceChanged = false;
        boolean result = false;
        // Work is skipped only when the device is both configured and reported active. For
        // example, if speaker is configured but the system now reports the handset, the speaker is
        // applied again.
        if (!device.equals(mConfiguredDevice) || !device.equals(activeDevice)) {
            result = true;
            // if user pressed speaker button, go for it
            if (device.getType().equals(AudioDevice.Type.SPEAKER)) {
                // Bluetooth is not needed anymore.
                stopBluetooth();
                mAudioManager.setSpeakerphoneOn(true);
                audioDeviceChanged = true;
            } else if (device.getType().equals(AudioDevice.Type.BLUETOOTH_HEADSET)) {
                // if user pressed bluetooth button; the configured device is updated once SCO is connected
                result = connectBluetoothSCO();
            } else {
                // If user pressed handset or headset button, sco off, speaker off
                mAudioManager.setSpeakerphoneOn(false);
                // Handset and wired headset take the same path: speaker and SCO go off, and
                // getActiveDevice then reports wired if plugged, else handset.
                stopBluetooth();
                audioDeviceChanged = true;
            }

            // Only the speaker and handset paths reach this, since Bluetooth confirmation is
            // asynchronous.
            if (audioDeviceChanged) {
                // We have a new active device. Setup CAL for SafeMute
                updateConfiguredDevice();
            }
        }

        return result;
    }

    /**
     * Configure the new active device (SafeMute) and notify the UI of the new active device.
     */
    protected void updateConfiguredDevice() {
        mLog.logI("updateConfiguredDevice", ": from {0} to {1}. BT devices = [{2}]",
            mConfiguredDevice,
            mRequestedDevice,
            getAvailableBTDevices());

        // Notification happens when nothing is configured, when the request differs from the
        // configured device, or whenever the request is Bluetooth. For example, configured and
        // requested both Bluetooth still notifies, while configured and requested both speaker
        // does nothing.
        if (mConfiguredDevice == null ||
            /**
             * If request is to switch to the same BT device, send UI callbacks.
             */
            (!mConfiguredDevice.equals(mRequestedDevice) || mRequestedDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET)) {
            // The configured device becomes the user's request, not whatever device is currently
            // active.
            mConfiguredDevice = mRequestedDevice;

            // Remove the safe mute for the new device.
            setSafeMute(false);

            // Notify UI of the new active device.
            if (mListener != null) {
                mListener.onActiveDeviceChanged(mConfiguredDevice);
            }
            // The base-class hook is called whether or not a listener is still attached.
            onAudioDeviceChanged(mConfiguredDevice);
        }
    }

    /**
     * Sets the safe mute state through the listener.
     */
    synchronized void setSafeMute(boolean muteState) {
        mLog.logI("setSafeMute", "{0}", muteState);
        if (mListener != null) {
            mListener.setSafeMute(muteState);
        }
    }

    /**
     * A true argument means the active device is expected to change, so audio is muted before the
     * list callback carries the same flag.
     */
    protected final void handleDeviceConnection(boolean safeMute) {
        mLog.logD("handleDeviceConnection", "activeDeviceChanged: {0}", safeMute);
        if (safeMute) {
            setSafeMute(true);
        }
        sendCallbackOnAudioDeviceListChanged(safeMute);
    }

    /**
     * If the device still active matches the configured one, only the list is refreshed. Otherwise
     * audio is muted and the configured device cleared, so the next updateConfiguredDevice
     * notifies even for the same request. For example, unplugging a configured wired headset makes
     * the handset active, which differs, so the mute path runs; a null active device takes it as
     * well.
     */
    protected final void handleDeviceDisconnection() {
        AudioDevice activeDevice = getActiveDevice();

        mLog.logD("handleDeviceDisconnection", " configured: {0}, active: {1}", mConfiguredDevice, activeDevice);
        if (activeDevice != null && activeDevice.equals(mConfiguredDevice)) {
            // The device list changed but have same device as active.
            sendCallbackOnAudioDeviceListChanged(false);
        } else {
            setSafeMute(true);
            mConfiguredDevice = null;
            sendCallbackOnAudioDeviceListChanged(true);
        }
    }

    protected final void sendCallbackOnAudioDeviceListChanged(boolean activeDeviceChanged) {
        mLog.logI("sendCallbackOnAudioDeviceListChanged", "activeDeviceChanged={0}, BT devices=[{1}]", activeDeviceChanged,
            getAvailableBTDevices());
        // The list is rebuilt from getDevices on every callback, so it reflects the current flags
        // and Bluetooth entry.
        onAudioDeviceListChanged(getDevices(), activeDeviceChanged);
    }

    /**
     * Detect change in device availability after device connecting/disconnecting/state changes.
     */
    protected boolean didBluetoothDeviceChange() {
        // The entry is recomputed from the proxy. Finding no connected headset keeps the previous
        // entry rather than clearing it, so this never removes Bluetooth. The result is true only
        // when a new entry differs from the old one, which, given the single shared entry, means
        // going from none to one.
        AudioDevice oldBTDevice = mCurrentBluetoothHeadset;
        mCurrentBluetoothHeadset = null;

        if (mAudioManager.isBluetoothScoAvailableOffCall() &&
                mBluetoothAdapter != null && mBluetoothHeadset != null &&
                mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {

                mLog.logD("didBluetoothDeviceChange", "Bluetooth headset connected");

                if (isAnyBluetoothDeviceAvailable()) {
                    // Bluetooth headset is connected - assume it is a headset.
                    mCurrentBluetoothHeadset = mBluetoothDevice;
                }
        }

        // Return true if there is new device connected.
        if (mCurrentBluetoothHeadset == null) {
            mCurrentBluetoothHeadset = oldBTDevice;
            return false;
        }

        return oldBTDevice != mCurrentBluetoothHeadset;
    }

    protected boolean connectBluetoothSCO() {
        mLog.logD("connectBluetoothSCO", "");

        mLog.logD("connectBluetoothSCO", "calling AudioManager.setMode(AudioManager.MODE_NORMAL)");
        // Setting MODE_NORMAL first means mAudioMode is always applied as a change from normal,
        // even when the system was already in that mode.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mLog.logD("connectBluetoothSCO", "calling AudioManager.setMode({0})", mAudioMode);
        mAudioManager.setMode(mAudioMode.intValue());

        mAudioManager.setBluetoothScoOn(true);

        // Read the sticky SCO state; if SCO is not connected yet, wait for it with a timeout.
        Intent intent = mContext.registerReceiver(
                null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        // If SCO is not yet connected, a 2000 ms timer starts; the SCO-connected broadcast cancels
        // it, otherwise scoTimeout mutes, stops SCO and reports an error. If SCO is already
        // connected, no new broadcast may come, so the device is configured now.
        if (state != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            scoTimer(true);
        } else {
            // sometimes, it may be already connected.
            updateConfiguredDevice();
        }

        mLog.logD("connectBluetoothSCO", "calling AudioManager.startBluetoothSco()");
        boolean 	  verified = false;
        // Returns false only when startBluetoothSco throws NullPointerException; true means SCO
        // was requested, not that it connected.
        try {
            mAudioManager.startBluetoothSco();
            verified = true;
        } catch (NullPointerException npe) {
            mLog.logE("connectBluetoothSCO", "AudioManager.startBluetoothSco() NullPointerException: {0}", npe);
        }
        return verified;
    }

    protected boolean disconnectBluetoothSCO() {
        mLog.logD("disconnectBluetoothSCO", "");
        // Acts only while SCO routing is on and always returns true, so callers cannot tell
        // whether anything was stopped.
        if (mAudioManager.isBluetoothScoOn()) {
            mLog.logD("disconnectBluetoothSCO", "calling AudioManager.stopBluetoothSco()");
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }

        return true;
    }

    @Override
    public boolean yieldBluetooth() {
        boolean  yieldSuccess = false;
        mLog.logD("yieldBluetooth", "");
        // Only routing is turned off; stopBluetoothSco is not called, so the SCO link is left to
        // the system. Returns true only when routing had been on.
        if (mAudioManager.isBluetoothScoOn()) {
            mLog.logD("yieldBluetooth", "calling AudioManager.setBluetoothScoOn(false)");
            mAudioManager.setBluetoothScoOn(false);
            yieldSuccess = true;
        }
        return yieldSuccess;
    }
    public boolean stopBluetooth() {
        mLog.logI("stopBluetooth", "");
        return disconnectBluetoothSCO();
    }

    protected Runnable mScoRunnable = new Runnable() {
        @Override
        public void run() {
            scoTimeout();
        }
    };

    protected synchronized void scoTimer(boolean running) {
        if (running) {
            // A start while one is already running simply posts the timeout again.
            mTimerRunning = true;
            mTimerHandler.postDelayed(mScoRunnable, SCO_TIMEOUT);
        } else {
            mTimerRunning = false;
            mTimerHandler.removeCallbacks(mScoRunnable);
        }
    }

    /**
     * Synchronized with scoTimer, so a cancel and a firing timeout cannot interleave on the flag.
     * The error goes to the base-class hook after SCO is stopped and audio muted.
     */
    protected synchronized void scoTimeout() {
        if (mTimerRunning) {
            mTimerRunning = false;
            mLog.logE("scoTimeout", "startBluetoothSco() failed - setting SafeState");
            setSafeMute(true);
            stopBluetooth();
            onAudioDeviceError(AudioDeviceError.BLUETOOTH_SCO_FAILED);
        }
    }

    protected Runnable mYieldRunnable = new Runnable() {
        @Override
        public void run() {
            unyieldBluetooth();
        }
    };

    /**
     * INACTIVE means no watched call, ACTIVE means a call is off-hook and audio yielded, and
     * DEACTIVATING covers the 200 ms between call end and restore.
     */
    protected enum YieldState {
        INACTIVE, DEACTIVATING, ACTIVE
    }
    protected YieldState mYieldState = YieldState.INACTIVE;

    /**
     * A set of TelephonyManager instances to monitor. Unless configured otherwise, this set is populated with the single
     * 'main' TelephonyManager instance which monitors the call state of the 'primary' telephony app.
     * Where the call state of particular applications can be monitored, their TelephonyManager instances are used instead,
     * allowing coordination with calls from those applications.
     */
    private final Set<TelephonyManager> mTelephonyManagers = new CopyOnWriteArraySet<>();

    /**
     * Off-hook beats ringing and ringing beats idle across all watched instances. For example,
     * states [IDLE, RINGING, OFFHOOK] give RINGING after the second and OFFHOOK at the third,
     * where the loop stops; an empty set gives IDLE.
     */
    protected int getCallState() {
        int state = TelephonyManager.CALL_STATE_IDLE;
        for (TelephonyManager telephonyManager : mTelephonyManagers) {
            int callState = telephonyManager.getCallState();
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
                break; //Off-hook takes precedence over anything else
            }
            if (callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
        }
        return state;
    }

    protected synchronized void onPhoneStateChanged(Intent intent) {
        // The intent's extras are ignored; the combined state from getCallState decides, and
        // ringing counts as no call.
        if (TelephonyManager.CALL_STATE_OFFHOOK == getCallState()) {
            // Active phone call
            if (!mYieldState.equals(YieldState.ACTIVE)) {
                setSafeMute(true);
                mYieldedDevice = mRequestedDevice;
                // SCO routing is dropped only when yielding is enabled, routing is on and the
                // system is not already in MODE_IN_CALL.
                if (mYieldBluetoothOnPhoneCall && mAudioManager.isBluetoothScoOn() && mAudioManager.getMode() != AudioManager.MODE_IN_CALL) {
                    yieldBluetooth();
                }
                mYieldState = YieldState.ACTIVE;
            }
        } else {
            // No phone call
            if (mYieldState.equals(YieldState.ACTIVE)) {
                // State changed from ACTIVE to INACTIVE - start timer before restoring audio
                mYieldState = YieldState.DEACTIVATING;
                // Any earlier pending restore is removed before posting, so only one is scheduled.
                mTimerHandler.removeCallbacks(mYieldRunnable);
                // Wait for 200ms before unyielding bluetooth
                mTimerHandler.postDelayed(mYieldRunnable, 200);
            }
        }
    }

    protected synchronized void unyieldBluetooth() {
        // Runs only from DEACTIVATING, so a call that resumed before the delay leaves audio
        // yielded.
        if (mYieldState.equals(YieldState.DEACTIVATING)) {
            mAudioManager.setMode(mAudioMode.intValue());

            // yielded device may have disconnected, only connect Bluetooth when the yielded Bluetooth device is still current.
            if (mYieldedDevice != null && mYieldedDevice.equals(mCurrentBluetoothHeadset)) {
                if (getActiveDevice().equals(mYieldedDevice)) {
                    // Try to unyield Bluetooth by connecting SCO
                    connectBluetoothSCO();
                } else {
                    setActiveDevice(mYieldedDevice);
                }
            }
            // Audio is unmuted and the yield state reset whatever device was restored, including
            // when none was.
            setSafeMute(false);
            mYieldState = YieldState.INACTIVE;
            mYieldedDevice = null;
        }
    }

    /**
     * Codec changes need no routing work here, so this override does nothing; the playback and
     * recording overrides below are empty as well.
     */
    @Override
    void onCodecTypeChanged(boolean widebandCodec) {
    }


    /**
     * Detect audio devices be available when Android's headset state is connected, or the adapter's state changes.
     */
    @Override
    public void onServiceConnected(int profileType, BluetoothProfile bp) {
        // Only the headset profile is handled. Any held proxy is closed before being replaced, so
        // at most one is kept. A newly found headset is reported as a list change without muting.
        if (profileType == BluetoothProfile.HEADSET) {
            mLog.logI("onServiceConnected", "");
            if (mBluetoothHeadset != null) {
                mLog.logI("onServiceConnected", "calling mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET)");
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }

            mBluetoothHeadset = (BluetoothHeadset) bp;
            mLog.logI("onServiceConnected", "profile: {0}", logBluetoothProfile(bp));
            if (didBluetoothDeviceChange()) {
               handleDeviceConnection(false);
            }
        }
    }

    /**
     * Detect audio devices unavailable when the adapter's state changes.
     */
    @Override
    public void onServiceDisconnected(int profileType) {
        // The proxy is closed and cleared before handleDeviceDisconnection, so getDevices no
        // longer lists Bluetooth when the list is reported.
        if (profileType == BluetoothProfile.HEADSET) {
            mLog.logI("onServiceDisconnected", "");
            if (mBluetoothHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }
            mBluetoothHeadset = null;
            // Without the proxy no headset can be listed, so a listed one is dropped and reported.
            if (mCurrentBluetoothHeadset != null) {
                clearActiveBluetoothDevice();
                handleDeviceDisconnection();
            }
        }
    }

    protected void onReceiveEvent(Intent intent) {
        // Unknown actions are only logged.
        String action = intent.getAction();
        mLog.logD("onReceiveEvent", "Action: {0}", action);

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            onAudioManagerHeadsetPlug(intent);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Detects changes such as Bluetooth being turned on or off.
            onBluetoothAdapterStateChanged(intent);
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            onBluetoothHeadsetConnectionStateChanged(intent);
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            onAudioManagerScoAudioStateUpdated(intent);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            onPhoneStateChanged(intent);
        } else {
            mLog.logE("onReceiveEvent", "unexpected Action: {0}", action);
        }
    }


    /**
     * Handles Bluetooth adapter state changes.
     */
    protected void onBluetoothAdapterStateChanged(Intent intent) {
        // A missing extra reads as -1, which matches no case and is only logged.
        int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
        mLog.logD("onBluetoothAdapterStateChanged", "from {0} to {1}",
                      bluetoothAdapterStateString(prevState),
                      bluetoothAdapterStateString(newState)
                     );

        switch(newState) {
            case BluetoothAdapter.STATE_TURNING_ON: // 11
                break;
            // If a proxy is already held, onServiceConnected closes it when the new one arrives.
            case BluetoothAdapter.STATE_ON: // 12
                // Request the headset profile proxy; the result arrives in onServiceConnected().
                mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF: // 13
            case BluetoothAdapter.STATE_OFF: // 10
                // The entry is cleared before handleDeviceDisconnection, so with SCO still flagged
                // getActiveDevice returns null and the mute path runs.
                clearActiveBluetoothDevice();
                handleDeviceDisconnection();
                break;
        }
    }

    /**
     * Only the listed entry is cleared; the proxy and SCO state are untouched.
     */
    protected void clearActiveBluetoothDevice() {
       mCurrentBluetoothHeadset = null;
    }

    protected boolean isAnyBluetoothDeviceAvailable()
    {
        // Counts devices connected through the proxy; false while no proxy is held.
        return mBluetoothHeadset != null && mBluetoothHeadset.getConnectedDevices().size() > 0;
    }

    /**
     * Reads the proxy only when a headset entry exists and the proxy is held; a headset broadcast
     * can set the entry before the proxy arrives.
     */
    protected boolean isAnyBTAudioConnectionActive() {
        // Only checks once a Bluetooth entry exists and the proxy is held.
        if (mCurrentBluetoothHeadset != null && mBluetoothHeadset != null) {
            for (BluetoothDevice device : mBluetoothHeadset.getConnectedDevices()) {
                if (mBluetoothHeadset.isAudioConnected(device)) {
                    return true;
                }
            }
        }
        return false;
    }
    protected void onBluetoothHeadsetConnectionStateChanged(Intent intent) {
        int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
        int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
        // Connection states from the extras are matched against the BluetoothAdapter connection
        // constants; -1 from a missing extra matches none.
        BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        mLog.logI("onBluetoothHeadsetConnectionStateChanged", " Device={0} changed state from {1} to {2}. BT devices=[{3}]",
              bd.getName(),
              bluetoothAdapterConnectionStateString(prevState),
              bluetoothAdapterConnectionStateString(newState),
              getAvailableBTDevices());

        switch(newState) {
            case BluetoothAdapter.STATE_DISCONNECTING:
                // Do nothing.
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                boolean activeDeviceChanged;
                activeDeviceChanged = false;
                // getActiveDevice() returns null while SCO is on without a known headset.
                AudioDevice activeDevice = getActiveDevice();
                // With Bluetooth already active, the list callback carries a changed flag and
                // audio is muted, so the UI re-selects Bluetooth.
                if (activeDevice != null && activeDevice.getType() == AudioDevice.Type.BLUETOOTH_HEADSET) {
                    // if the current active device is Bluetooth, this means that Bluetooth was active
                    // before.  Need to reconnect Bluetooth, so notify whole UI with the same device to retry.
                    activeDeviceChanged = true;
                }
                // Any headset still carrying SCO audio is stopped before the new headset is
                // listed.
                if (isAnyBTAudioConnectionActive()) {
                    stopBluetooth();
                }

                // The entry is set from the broadcast alone, even if no proxy is held yet.
                mCurrentBluetoothHeadset = mBluetoothDevice;
                handleDeviceConnection(activeDeviceChanged);
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                // Do nothing.
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                // Another BT device may still be connected; keep a BT device in the list only if so.
                if (mCurrentBluetoothHeadset != null &&
                    mCurrentBluetoothHeadset != null &&
                    !isAnyBTAudioConnectionActive()) {
                    if (isAnyBluetoothDeviceAvailable()) {
                        mCurrentBluetoothHeadset = mBluetoothDevice;
                    } else {
                        mCurrentBluetoothHeadset = null;
                    }
                }
                // Runs for every disconnect broadcast, even when the entry was kept.
                handleDeviceDisconnection();
                break;
        }
    }

    protected void onAudioManagerHeadsetPlug(Intent intent) {
        int state = intent.getIntExtra(HEADSET_PLUG_STATE, -1);
        String headsetName = intent.getStringExtra(HEADSET_PLUG_NAME);
        // A missing microphone extra reads as -1 and so counts as having a microphone; the value
        // is only logged.
        boolean hasMic = (intent.getIntExtra(HEADSET_PLUG_MICROPHONE, -1) != HEADSET_PLUG_NO_MICROPHONE);

        mLog.logD("onAudioManagerHeadsetPlug", ": ''{0}'' plugged: {1} has-microphone: {2}", headsetName, state, hasMic);

        switch(state)
        {
            case HEADSET_PLUG_STATE_UNPLUGGED:
                // The list loses the wired headset and shows the handset; whether the configured
                // device changed decides the mute path.
                handleDeviceDisconnection();
                break;

            case HEADSET_PLUG_STATE_PLUGGED:
                // A plug only refreshes the list without muting; the configured device is left as
                // it was.
                handleDeviceConnection(false);
                break;

            default:
                mLog.logW("onAudioManagerHeadsetPlug", ": ''{0}'' unknown-state: {1}", headsetName, state);
                break;
        }
    }

    protected void onAudioManagerScoAudioStateUpdated(Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        final int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

        mLog.logI("onAudioManagerScoAudioStateUpdated", " Bluetooth SCO switched from {0} to {1}. BT devices=[{2}]", audioManagerScoAudioStateString(previousState),
            audioManagerScoAudioStateString(state), getAvailableBTDevices());

        switch(state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                // Do nothing.
                break;

            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                // The timer is cancelled before configuring, so a late timeout cannot mute the
                // device just confirmed.
                scoTimer(false);

                updateConfiguredDevice();
                // We turn off safe mute after SCO connected in updateConfiguredDevice();
                break;

            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                // Do not update the audio device list when switching from BT to another audio device.
                break;

            // An error only cancels the timer and stops SCO; unlike a timeout it neither mutes nor
            // reports through onAudioDeviceError.
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                scoTimer(false);

                mLog.logW("onAudioManagerScoAudioStateUpdated", ": {0}", audioManagerScoAudioStateString(state));
                stopBluetooth();
                break;

            default:
                mLog.logW("onAudioManagerScoAudioStateUpdated", ": {0}", audioManagerScoAudioStateString(state));
                break;
        }
    }

    @Override
    void setPlaybackStateOn(boolean onOff, int sessionId) {
    }

    @Override
    void setRecordingStateOn(boolean onOff, int sessionId) {
    }

    @Override
    public boolean setYieldBluetoothOnPhoneCall(boolean yield) {
        mLog.logD("setYieldBluetoothOnPhoneCall", ": {0}", yield);
        // Read at the next off-hook transition only; a call already yielded is unaffected. Always
        // returns true.
        mYieldBluetoothOnPhoneCall = yield;
        return true;
    }

    @Override
    public boolean isYieldBluetoothOnPhoneCall() {
        mLog.logD("isYieldBluetoothOnPhoneCall", "= {0}", mYieldBluetoothOnPhoneCall);
        return mYieldBluetoothOnPhoneCall;
    }

    /**
     * Builds a log string with one entry per connected headset, such as "#0 Name (STATE_CONNECTED,
     * audio_connected: yes); ", or an empty string when no proxy is held.
     */
    private String getAvailableBTDevices() {
        List<BluetoothDevice> btDeviceList;

        StringBuilder btDevicesStr = new StringBuilder(100);

        if (mBluetoothHeadset != null) {
            btDeviceList = mBluetoothHeadset.getConnectedDevices();

            for (int i = 0; i < btDeviceList.size(); i++) {
                BluetoothDevice device = btDeviceList.get(i);
                btDevicesStr.append(
                    String.format("#%d %s (%s, audio_connected: %s); ",
                        i, device.getName(),
                        bluetoothProfileConnectionStateString(mBluetoothHeadset.getConnectionState(device)),
                        mBluetoothHeadset.isAudioConnected(device) ? "yes" : "no"));
            }
        }
        return btDevicesStr.toString();
    }

    /**
     * Logs adapter identity, headset connection state and scan mode; a null adapter logs nothing.
     */
    protected void logBluetoothAdapter(BluetoothAdapter btAdapter) {
        if (btAdapter != null) {
            int scanMode = btAdapter.getScanMode();
            int connectionState = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

            mLog.logI("logBluetoothAdapter", "name: ''{0}'', address: {1}, headset-connection-state: {2}, " +
                "scan-mode: {3}, enabled: {4}, discovering: {5}",
                 btAdapter.getName(),
                 btAdapter.getAddress(),
                 bluetoothAdapterConnectionStateString(connectionState),
                 bluetoothAdapterScanModeString(scanMode),
                 btAdapter.isEnabled(),
                 btAdapter.isDiscovering()
                 );
        }
    }

    /**
     * The profile type is found by instanceof, and only a headset proxy is passed on, so
     * per-device connection state is logged for headsets alone. Other profiles are labelled
     * "<unknown>".
     */
    protected String logBluetoothProfile(BluetoothProfile profile) {
        String data = "";

        if (profile != null) {
            BluetoothHeadset headset = null;
            String profileType = "<unknown>";
            try {
                if (profile instanceof BluetoothA2dp) {
                    profileType = "BluetoothA2dp";
                }
                else
                if (profile instanceof BluetoothHeadset) {
                    profileType = "BluetoothHeadset";
                    headset = (BluetoothHeadset)profile;
                }
                else
                if (profile instanceof BluetoothHealth) {
                    profileType = "BluetoothHealth";
                }
            } catch (Exception e) {
            }

            data += "type: " + profileType;

            List<BluetoothDevice> connectedDevices = profile.getConnectedDevices();
            data += " connected-devices: " + connectedDevices.size();
            if (connectedDevices != null && connectedDevices.size() != 0) {
                for(BluetoothDevice connectedDevice : connectedDevices) {
                    // Each device entry ends with ", ", the last one included.
                    data += " " + logBluetoothDevice(connectedDevice, headset) + ", ";
                }
            }
        }

        return data;
    }

    /**
     * Returns an empty string for a null device; the connection-state part appears only when a
     * headset proxy is given.
     */
    protected String logBluetoothDevice(BluetoothDevice device, BluetoothHeadset headset) {
        String data = "";
        String connectionState = "";

        if (device != null) {
            if (headset != null) {
                connectionState = " connection-state: " + bluetoothAdapterConnectionStateString(headset.getConnectionState(device));
            }
            data = "name: '" + device.getName() + "'" +
               " address: " + device.getAddress() +
               " bond-state: " + device.getBondState() +
               connectionState;
        }

        return data;
    }

    /**
     * Each state-to-string helper below returns the constant's name, and its default includes the
     * raw number, so unexpected values still read clearly in logs.
     */
    protected static String bluetoothAdapterStateString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return "unknown BluetoothAdapter State " + state;
        }
    }

    protected static String bluetoothAdapterScanModeString(int scanMode) {
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_NONE: // 20
                return "SCAN_MODE_NONE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE: // 21
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: // 23
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            default:
                return "unknown BluetoothAdapter Scan mode " + scanMode;
        }
    }

    protected static String bluetoothAdapterConnectionStateString(int connectionState) {
        switch (connectionState) {
            case BluetoothAdapter.STATE_DISCONNECTED: // 0
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING: // 1
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED: // 2
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING: // 3
                return "STATE_DISCONNECTING";
            default:
                return "unknown BluetoothAdapter Connection state " + connectionState;
        }
    }

    protected static String bluetoothProfileConnectionStateString(int connectionState) {
        switch (connectionState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "unknown BluetoothProfile Connection state " + connectionState;
        }
    }

    protected static String audioManagerScoAudioStateString(int scoAudioState) {
        switch (scoAudioState) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "SCO_AUDIO_STATE_CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "SCO_AUDIO_STATE_CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "SCO_AUDIO_STATE_DISCONNECTED";
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "SCO_AUDIO_STATE_ERROR";
            default:
                return "unknown AudioManager SCO state " + scoAudioState;
        }
    }

    /**
     * Maps the values getCallState combines (idle, ringing, off-hook) to their names.
     */
    protected static String telephonyManagerCallStateString(int callState) {
        switch(callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "CALL_STATE_IDLE";

            case TelephonyManager.CALL_STATE_RINGING:
                return "CALL_STATE_RINGING";

            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "CALL_STATE_OFFHOOK";

            default:
                return "unknown TelephonyManager Call state " + callState;
        }
    }
}
