package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.jaltatia.clientservices.call.CallCompletionHandler;
import com.jaltatia.clientservices.call.CallException;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.UserImpl;
import com.jaltatia.deskphoneservices.telecomService.TelecomConnection;
import com.jaltatia.deskphoneservices.telecomService.TelecomConnectionService;
import com.jaltatia.deskphoneservices.telecomService.TelecomService;
import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The calls side of the played desk phone: an app that starts desk-phone services and Telecom on
 * the engine's client stand-in, the engine's user, the platform's LEDs and broadcasts as the
 * platform receives them.
 */
public final class DeskPhoneCalls {

    public static final String ACCOUNT = "2001";

    /** A call operation the test expects to succeed. */
    public static final CallCompletionHandler DONE = new CallCompletionHandler() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(CallException exception) {
            throw new AssertionError(exception);
        }
    };

    private DeskPhoneCalls() {
    }

    /** A desk phone and its app: desk-phone services started on a new client. */
    public static Client startDeskPhoneServices(DeskPhoneEventListener listener) throws Exception {
        DeskPhonePlatform.start();
        Client client = new Client(app());
        DeskPhoneServiceLibrary.initialize(app(), listener, client, null);
        return client;
    }

    /** A desk phone and its app, which records what it is told. */
    public static Client startDeskPhoneServices() throws Exception {
        return startDeskPhoneServices(new DeskPhonePlatform.AppListener());
    }

    /** Telecom started by the app, with the permissions the user granted it. */
    public static TelecomService startTelecom(Client client) {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        return TelecomServiceLibrary.initialize(app(), client, ACCOUNT);
    }

    /** The engine creates the user. */
    public static UserImpl createUser(Client client) {
        UserImpl user = new UserImpl(ACCOUNT);
        client.addUser(user);
        DeskPhonePlatform.idle();
        return user;
    }

    /** A sink of this type plugged in; the audio interface's device of that type. */
    public static AudioDevice plugIn(AudioInterface audio, int sinkType, AudioDevice.Type type) {
        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo sink = AudioDeviceInfoBuilder.newBuilder().setType(sinkType).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(sink, "mPort"), "mRole", AudioPort.ROLE_SINK);
        shadowOf(audioManager).addOutputDevice(sink, false);
        for (AudioDevice device : audio.getDevices()) {
            if (device.getType() == type) {
                return device;
            }
        }
        throw new IllegalStateException(type + " not listed");
    }

    public static void mediaButton(int action, int keyCode) {
        DeskPhonePlatform.broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    /** The broadcasts the platform has received with this action. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The LED changes since the broadcasts were last cleared, as id=on, id=off or id=500/500 (blink). */
    public static List<String> ledChanges() {
        List<String> changes = new ArrayList<>();
        for (Intent intent : broadcasts(DeskPhoneIntentConstants.ACTION_SET_LED)) {
            int on = intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_ON_TIME_INTERVAL, -1);
            int off = intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_OFF_TIME_INTERVAL, -1);
            changes.add(intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_ID, -1) + "="
                    + (on == 1 && off == 0 ? "on" : on == 0 && off == 1 ? "off" : on + "/" + off));
        }
        return changes;
    }

    /** Each LED changed since the broadcasts were last cleared, with its last state. */
    public static String leds() {
        Map<Integer, String> leds = new TreeMap<>();
        for (String change : ledChanges()) {
            String[] idState = change.split("=");
            leds.put(Integer.valueOf(idState[0]), idState[1]);
        }
        return leds.toString();
    }

    /** Telecom has recorded the incoming call; as the system does, it asks the app's ConnectionService for its connection. */
    public static Connection incomingConnection() {
        PhoneAccountHandle account = shadowOf(telecomManager()).getLastIncomingCall().phoneAccount;
        TelecomConnectionService service = Robolectric.setupService(TelecomConnectionService.class);
        return service.onCreateIncomingConnection(account, new ConnectionRequest(account, null, new Bundle()));
    }

    public static TelecomManager telecomManager() {
        return app().getSystemService(TelecomManager.class);
    }

    /** The app's phone account. */
    public static PhoneAccountHandle account() {
        return new PhoneAccountHandle(new ComponentName(app(), TelecomConnectionService.class), ACCOUNT);
    }

    public static void clearBroadcasts() {
        shadowOf(app()).clearBroadcastIntents();
    }

    /** Resets the statics the library keeps, which Robolectric keeps between tests. */
    public static void reset() throws Exception {
        DeskPhonePlatform.reset();
        TelecomConnection.mLastIncomingCall = null;
        TelecomConnectionService.mPrevOutgoingCallConnection = null;
        Field incoming = TelecomConnectionService.class.getDeclaredField("mPrevIncomingCall");
        incoming.setAccessible(true);
        incoming.set(null, null);
    }
}
