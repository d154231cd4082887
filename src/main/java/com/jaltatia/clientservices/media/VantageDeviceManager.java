package com.jaltatia.clientservices.media;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.jaltatia.clientservices.media.AudioDevice.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides device/user interaction support for Vantage builds of the SDK. It assigns
 * active audio devices, coordinating interactions between multiple simultaneously connected audio
 * sources.
 */
class VantageDeviceManager extends AndroidDeviceManager {
    private final static Logger mLog = Logger.getInstance(VantageDeviceManager.class);
    private static final AudioDevice mRJ9Headset = new AudioDevice(Type.RJ9_HEADSET, "",
            "RJ9 Headset");
    private static final AudioDevice mWirelessHeadset = new AudioDevice(Type.WIRELESS_HANDSET, "",
            "J100");

    private final static String PROPERTY_CRADLE_TYPE = "jaltatia.audio.cradle.type";
    private final static String PROPERTY_BT_HANDSET_STATE = "jaltatia.audio.bt.handset.state";
    private final static String CRADLE_DETECT_INTENT = "com.jaltatia.endpoint.platform.CRADLE_DETECT";
    private final static String CRADLE_TYPE_EXTRA = "com.jaltatia.endpoint.platform.extra.CRADLE_TYPE";
    private final static int CRADLE_TYPE_NONE = 0;
    private final static int CRADLE_TYPE_WIRED_HS = 1;
    private final static int CRADLE_TYPE_BT_HS = 2;
    private int mVantageCradleType = CRADLE_TYPE_NONE;
    // Content for subclass of USB devices with USB Audio Class
    private final static int USB_AUDIO_INTERFACE_SUBCLASS_STREAMING = 2;
    private final static String JALTATIA_HANDSET_NAME = "Jaltatia J100";
    private AudioDevice mCurrentWirelessHandset = null;
    private AudioDevice mCurrentUsbHeadset = null;

    /**
     * Broadcast action reporting a change in the Bluetooth handset connection state.
     */
    private final static String BT_HANDSET_CONNECTION_STATE =
        "com.jaltatia.endpoint.platform.BT_HANDSET_CONNECTION_STATE";

    /**
     * Tracks wired and USB audio sinks being added to or removed from the system.
     */
    AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        // Only output sinks of the wired or USB types trigger handling. Several of them in one
        // batch give a single handleDeviceConnection() call.
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedInfo) {
            boolean deviceAdded = false;

            for (AudioDeviceInfo info : addedInfo) {
                if (!info.isSink()) {
                    continue;
                }

                int type = info.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    deviceAdded = true;
                }
            }
            if (deviceAdded) {
                handleDeviceConnection(false);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedInfo) {
            boolean deviceRemoved = false;

            for (AudioDeviceInfo info : removedInfo) {
                mLog.logI("onAudioDevicesRemoved", "type: {0}", info.getType());
                if (!info.isSink()) {
                    continue;
                }

                switch (info.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                        deviceRemoved = true;
                        mLog.logD("onAudioDeviceRemoved", "removed wired headset");
                        break;
                    }

                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET: {
                        deviceRemoved = true;
                        // Any USB sink being removed drops the cached USB headset, even if it is
                        // not the cached one. The next getDevices() rebuilds it from whichever USB
                        // sink is still present.
                        mCurrentUsbHeadset = null;
                        mLog.logD("onAudioDeviceRemoved", "removed USB headset");
                        break;
                    }
                    default: {
                        mLog.logD("onAudioDeviceRemoved", "unknown device type: {0}", info.getType());
                        break;
                    }
                }
            }
            if (deviceRemoved) {
                handleDeviceDisconnection();
            }
        }
    };

    VantageDeviceManager(Context applicationContext, AudioDeviceManagerListener listener) {
        super(applicationContext, listener);
        // The RJ9 headset is the default requested and configured device until something else is
        // chosen.
        mRequestedDevice = mRJ9Headset;
        mConfiguredDevice = mRequestedDevice;
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(CRADLE_DETECT_INTENT));
        mContext.registerReceiver(mBroadcastReceiver,
                new IntentFilter(BT_HANDSET_CONNECTION_STATE));
        // The cradle state is read once here. After that it is updated only by CRADLE_DETECT
        // broadcasts.
        mVantageCradleType = getIntProperty(PROPERTY_CRADLE_TYPE);

        // A null handler delivers the callbacks on the main looper. This is paired with
        // unregisterAudioDeviceCallback() in shutdown().
        mAudioManager.registerAudioDeviceCallback(deviceCallback, null);
    }

    /**
     * Called to release any resources held by the AudioDeviceManager.
     *
     * @return True if successful, false if there are errors.
     */
    @Override
    boolean shutdown() {
        mAudioManager.unregisterAudioDeviceCallback(deviceCallback);
        return super.shutdown();
    }

    /**
     * Function used to check if the APP is using MAESTRO feature by looking into AndroidManifest
     * metadata. Meta data entry - (android:name="telecom.routing.behavior"
     * android:value="override")
     *
     * @return boolean true if override Bluetooth profile is set else false
     */
    private boolean checkTelecomMetaData() {
        ApplicationInfo appInfo;
        boolean isMetaPresent = false;
        String name;

        PackageManager packageManager = mContext.getPackageManager();
        try {
            appInfo = packageManager.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (appInfo != null && appInfo.metaData != null) {
                // Only the exact value "override" enables telecom mode. A missing key, missing
                // metadata or any other value means false.
                name = appInfo.metaData.getString("telecom.routing.behavior");
                if (name != null) {
                    isMetaPresent = name.equals("override");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            mLog.logE("checkTelecomMetaData", "Exception when checking meta data! {0}", e);
            isMetaPresent = false;
        }

        if (isMetaPresent) {
            mLog.logI("checkTelecomMetaData", "telecom mode");
        }

        return isMetaPresent;
    }

    /**
     * Sets current audio mode.
     *
     * @param mode New audio mode.
     */
    @Override
    void setMode(AudioMode mode) {
        // This logs mAudioMode, which is still the previous mode at this point, not the requested
        // mode.
        mLog.logI("setMode", "mode = {0}, mCurrentWirelessHandset = ''{1}''", mAudioMode,
                mCurrentWirelessHandset);

        // The SCO and routing steps run only for a wireless handset when no Bluetooth headset is
        // connected. A headset takes precedence and leaves routing to the superclass.
        if (mCurrentWirelessHandset != null && mCurrentBluetoothHeadset == null) {
            if (mode == AudioMode.RINGING) {
                mLog.logI("setMode", "starting SCO");
                /*
                 * SCO path is initiated only if the APP is not using Maestro as otherwise SCO will
                 * initiate conversion which is not desired in Maestro context as we are sending all
                 * signaling messages to be handled by Maestro without knowledge of the APP
                 *
                 * Please note settings are applied as meta data in the APP AndroidManifest
                 */

                if (!checkTelecomMetaData()) {
                    // SCO starts at RINGING, before super.setMode(). This way the Bluetooth audio
                    // link is being set up while the call is still ringing.
                    mAudioManager.startBluetoothSco();
                }
            } else if (mode == AudioMode.IN_COMMUNICATION) {
                // This re-applies the requested device before the superclass changes mode. The
                // check below then tests mAudioMode after super.setMode() has updated it.
                setActiveDevice(mRequestedDevice);
            }
        }

        super.setMode(mode);

        if (AudioMode.IN_COMMUNICATION == mAudioMode) {
            // when ending sco call need to reset configured device or audio does not
            // get turned on correctly
            updateConfiguredDevice();
        }
    }

    /**
     * Called to determine the current set of available audio devices.
     *
     * @return A list of AudioDevices available for use.
     */
    @Override
    List<AudioDevice> getDevices() {
        AudioDeviceInfo[] audioDevices = null;
        List<AudioDevice> devices = new ArrayList<AudioDevice>();

        // The RJ9 headset and the speaker are always listed, whatever the platform reports, so the
        // list is never empty.
        devices.add(mRJ9Headset);
        devices.add(mSpeaker);

        audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo info : audioDevices) {
            if (!info.isSink()) {
                continue;
            }

            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                    devices.add(mWiredHeadset);
                    break;
                }

                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    // The first USB sink seen is cached, and its id and name are kept until a USB
                    // removal clears the cache. Any later USB sink is listed as that same cached
                    // device.
                    if (mCurrentUsbHeadset == null) {
                        mCurrentUsbHeadset = new AudioDevice(Type.USB_HEADSET, Integer.toString(info
                                .getId()), info.getProductName().toString());
                    }
                    devices.add(mCurrentUsbHeadset);
                    break;
                default: {
                    break;
                }
            }
        }

        // The wired handset is listed only while the cradle reports a wired handset, not from what
        // AudioManager reports.
        if (this.mVantageCradleType == CRADLE_TYPE_WIRED_HS) {
            devices.add(mHandset);
        }

        if (mCurrentBluetoothHeadset != null) {
            devices.add(mCurrentBluetoothHeadset);
        }

        // If we have a second bluetooth device, it will be a wireless 'handset'
        if (mCurrentWirelessHandset != null && this.mVantageCradleType == CRADLE_TYPE_BT_HS) {
            devices.add(mCurrentWirelessHandset);
        }

        return devices;
    }

    private AudioDevice getVantageActiveDevice() {
        AudioDevice retVal = mRJ9Headset;

        // The reply is expected to look like "active_device=<Name>". Only the text after the first
        // '=' is matched against the names used by vantageDeviceString(). Any reply with no '='
        // falls back to the RJ9 headset.
        String retGetString = mAudioManager.getParameters("active_device");

        String[] strArray = retGetString.split("=");
        if (strArray.length > 1) {
            // The names here have to stay in step with vantageDeviceString(). A name added there
            // but not here reads back as an invalid string.
            switch (strArray[1]) {
                case "WiredHeadset": {
                    retVal = mWiredHeadset;
                    break;
                }
                case "WirelessHandset": {
                    // A platform-reported device that has no matching tracked AudioDevice also
                    // falls back to the RJ9 headset, so the caller always gets a non-null device.
                    if (mCurrentWirelessHandset != null) {
                        retVal = mCurrentWirelessHandset;
                    }
                    else {
                        mLog.logW("getVantageActiveDevice",
                                "No active WirelessHandset, so returning ''RJ9Headset''");
                    }
                    break;
                }
                case "UsbHeadset": {
                    if (mCurrentUsbHeadset != null) {
                        retVal = mCurrentUsbHeadset;
                    }
                    else {
                        mLog.logW("getVantageActiveDevice",
                                "No  active UsbHeadset, so returning 'RJ9Headset'");
                    }
                    break;
                }
                case "Speaker": {
                    retVal = mSpeaker;
                    break;
                }
                case "BluetoothHeadset": {
                    if (mCurrentBluetoothHeadset != null) {
                        retVal = mCurrentBluetoothHeadset;
                    }
                    else {
                        mLog.logW("getVantageActiveDevice",
                                "No active BluetoothHeadset, so returning ''RJ9Headset''");
                    }
                    break;
                }
                case "WiredHandset": {
                    retVal = mHandset;
                    break;
                }
                case "RJ9Headset": {
                    retVal = mRJ9Headset;
                    break;
                }
                default: {
                    mLog.logE("getVantageActiveDevice",
                            " invalid String ({0}), so returning 'RJ9Headset'", strArray[1]);
                    break;
                }
            }
        }
        else {
            mLog.logE("getVantageActiveDevice",
                    " getParamenters did not return valid value ({0}), so returning 'RJ9Headset'",
                    retGetString);
        }
        return retVal;
    }

    /**
     * Determine the current device.
     *
     * @return Returns current selected device.
     */
    @Override
    AudioDevice getActiveDevice() {
        return getVantageActiveDevice();
    }


    /**
     * Maps a device type to the name the audio HAL uses in "voice_device=" parameters. Any type
     * not listed, RJ9_HEADSET included, maps to "RJ9Headset".
     */
    private String vantageDeviceString(Type deviceType) {
        String retString;
        switch (deviceType) {
            case WIRED_HEADSET: {
                retString = "WiredHeadset";
                break;
            }
            case WIRELESS_HANDSET: {
                retString = "WirelessHandset";
                break;
            }
            case USB_HEADSET: {
                retString = "UsbHeadset";
                break;
            }
            case SPEAKER: {
                retString = "Speaker";
                break;
            }
            case HANDSET: {
                retString = "WiredHandset";
                break;
            }
            case BLUETOOTH_HEADSET: {
                retString = "BluetoothHeadset";
                break;
            }
            default: {
                retString = "RJ9Headset";
            }
        }
        return retString;
    }

    /**
     * Sets the active audio device.
     *
     * @param device The audio device to be selected.
     *
     * @return True if successful, false if there are errors.
     */
    @Override
    protected boolean setActiveDevice(AudioDevice device) {

        // This is read only for logging. The switch is made whatever the current device is, even
        // when it is already active.
        AudioDevice activeDevice = getActiveDevice();
        mLog.logI("setActiveDevice", "from ''{0}'' to ''{1}''", activeDevice, device);

        mLog.logI("setActiveDevice",
                "pre audio_mode = {0}, pre active_device = ''{1}'', pre voice_device = ''{2}''",
                AudioMode.fromInt(mAudioManager.getMode()),
                mAudioManager.getParameters("active_device"),
                mAudioManager.getParameters("voice_device"));

        // The device is chosen only by its type, never by its id. With two USB headsets, either
        // one would produce the same "UsbHeadset" string.
        String s = "voice_device=" + vantageDeviceString(device.getType());

        mLog.logI("setActiveDevice", "setParameters({0})", s);
        mAudioManager.setParameters(s);

        if (AudioMode.IN_COMMUNICATION == mAudioMode) {
            // when ending sco call need to reset configured device or audio does not
            // get turned on correctly
            updateConfiguredDevice();
        } else {
            setSafeMute(false);
        }

        mLog.logI("setActiveDevice",
                "post audio_mode = {0}, post active_device = ''{1}'', post voice_device = ''{2}''",
                AudioMode.fromInt(mAudioManager.getMode()),
                mAudioManager.getParameters("active_device"),
                mAudioManager.getParameters("voice_device"));

        return true;
    }

    /**
     * Determines if we have newly gained or lost access to a BT head or 'handset'
     *
     * @return True if the bluetooth device has changed.
     */
    @Override
    protected boolean didBluetoothDeviceChange() {
        boolean retVal = super.didBluetoothDeviceChange();

        // If super did not identify a BT Headset, then lets see if this
        // BT device is a handset instead.
        AudioDevice lastDevice = mCurrentWirelessHandset;
        // This is cleared before the lookup, so any failure below, reflection included, leaves no
        // wireless handset and counts as a change if one was present before.
        mCurrentWirelessHandset = null;

        if (mBluetoothHeadset != null) {
            try {
                // getConnectedBTHandsetDevice is looked up by name on the runtime class of the
                // headset proxy. On platforms without it, the exception is logged and no handset
                // is set.
                Class<?> JaltatiaBluetoothHeadsetClass = mBluetoothHeadset.getClass();
                Method methodGetConnectedBTHandsetDevice =
                        JaltatiaBluetoothHeadsetClass.getMethod("getConnectedBTHandsetDevice");
                BluetoothDevice connectedBluetoothHandset =
                        (BluetoothDevice) methodGetConnectedBTHandsetDevice
                                .invoke(mBluetoothHeadset);
                // The reflected call has to return a device and the platform property has to
                // report STATE_CONNECTED. If either is missing, no wireless handset is recorded.
                if (connectedBluetoothHandset != null
                        && (getIntProperty(PROPERTY_BT_HANDSET_STATE) == BluetoothProfile.STATE_CONNECTED)) {
                    mCurrentWirelessHandset = new AudioDevice(Type.WIRELESS_HANDSET,
                            connectedBluetoothHandset.getAddress(),
                            connectedBluetoothHandset.getName());
                }
            } catch (Exception e) {
                mLog.logE("didBluetoothDeviceChange",
                        "Exception calling getConnectedBTHandsetDevice {0}", e);
            }
        }

        // This compares references, and the field holds a freshly created AudioDevice on every
        // successful lookup. So an unchanged handset still reports a change each time.
        if (lastDevice != mCurrentWirelessHandset) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Sets the audio codec mode. And takes appropriate actions. Vantage does not need
     * super implementation
     *
     * @param widebandCodec {@code true} if the new mode is wideband and {@code false} otherwise.
     */
    @Override
    void onCodecTypeChanged(boolean widebandCodec) {

        mLog.logI("onCodecTypeChanged", "Wideband codec = {0}", widebandCodec);
        // Every call pushes the parameter to the audio HAL. The superclass handling is not run.
        if (widebandCodec == true) {
            mAudioManager.setParameters("AudioCodecType=Wideband");
        } else {
            mAudioManager.setParameters("AudioCodecType=Narrowband");
        }
    }


    /**
     * Determine when a device has become active or inactive if device handling is to be done in the
     * plugin.
     *
     * @param intent The intent associated with the event.
     */
    @Override
    protected void onReceiveEvent(Intent intent) {
        String action = intent.getAction();
        mLog.logI("onReceiveEvent", "Action: {0}", action);

        if (CRADLE_DETECT_INTENT.equals(action)) {
            int prevCradleType = mVantageCradleType;
            // A missing extra yields -1, which matches no cradle constant. After that the wired
            // handset and the wireless handset are both left out of getDevices().
            mVantageCradleType = intent.getIntExtra(CRADLE_TYPE_EXTRA, -1);

            // Switch away from the handset if it has been removed from the cradle.
            if ((mVantageCradleType == CRADLE_TYPE_NONE) &&
                    (prevCradleType == CRADLE_TYPE_WIRED_HS)) {
                handleDeviceDisconnection();
            }
        } else if (BT_HANDSET_CONNECTION_STATE.equals(action)) {
            onBluetoothHandsetConnectionStateChanged(intent);
        } else {
            super.onReceiveEvent(intent);
        }
    }

    /**
     * Called to determine when a bluetooth service has been disconnected.
     *
     * @param profile The bluetooth profile that was disconnected.
     */
    @Override
    public void onServiceDisconnected(int profile) {
        // Losing the headset profile proxy also drops the wireless handset, because the handset is
        // found through that proxy.
        if (profile == BluetoothProfile.HEADSET) {
            mCurrentWirelessHandset = null;
        }
        super.onServiceDisconnected(profile);
    }

    /**
     * Called when the audio manager change event monitor detects bluetooth off if device handling
     * is to be done base in the plugin.
     */
    @Override
    protected void clearActiveBluetoothDevice() {
        mCurrentWirelessHandset = null;
        super.clearActiveBluetoothDevice();
    }

    /**
     * Receive notification when the one of two scenarios happen.
     *
     * (a) A paired device is now connected. (b) A paired device is now disconnected.
     *
     * @param intent the intent
     */
    private void onBluetoothHandsetConnectionStateChanged(Intent intent) {

        int newState =
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                -1);
        BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        mLog.logI("onBluetoothHandsetConnectionStateChanged", " ({0}) from {1} to {2}",
                connectedDevice != null ? connectedDevice.getName() : null,
                bluetoothAdapterConnectionStateString(prevState),
                bluetoothAdapterConnectionStateString(newState));

        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED: {
                /* Handset disconnected * */
                mCurrentWirelessHandset = null;
                // The field is cleared first so that handling the disconnection no longer sees the
                // handset.
                handleDeviceDisconnection();
                break;
            }

            case BluetoothProfile.STATE_CONNECTED: {
                /* Handset connected * */
                if (connectedDevice == null) {
                    mLog.logW("onBluetoothHandsetConnectionStateChanged",
                            "connected state reported without a device");
                    break;
                }
                mCurrentWirelessHandset = new AudioDevice(AudioDevice.Type.WIRELESS_HANDSET,
                        connectedDevice.getAddress(), connectedDevice.getName());

                // A handset that connects while it is out of the Bluetooth cradle is recorded but
                // not acted on. getDevices() keeps hiding it until the cradle type becomes
                // Bluetooth.
                if (this.mVantageCradleType == CRADLE_TYPE_BT_HS) {
                    handleDeviceConnection(false);
                }
                break;
            }

            case BluetoothProfile.STATE_CONNECTING:
                /* Fall through */
            case BluetoothProfile.STATE_DISCONNECTING:
                /* Fall through */
            default:
                break;
        }
    }

    private int getIntProperty(String propertyName) {
        int nRetVal = 0;
        try {
            // Read the system property via reflection; any failure leaves the result at 0.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", new Class[] {
                    String.class
            });
            nRetVal = Integer
                    .parseInt((String) getMethod.invoke(systemProperties, propertyName));
        } catch (Exception e) {
            // Need to be tolerant of failure here.
            // Jaltatia Vantage values may not be valid on other Android platforms.
        }
        return nRetVal;
    }

}
