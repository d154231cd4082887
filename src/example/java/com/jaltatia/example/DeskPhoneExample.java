package com.jaltatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.jaltatia.clientservices.call.CallImpl;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.user.UserImpl;
import com.jaltatia.deskphoneservices.CompletionHandler;
import com.jaltatia.deskphoneservices.DeskPhoneEventListener;
import com.jaltatia.deskphoneservices.DeskPhoneIntentConstants;
import com.jaltatia.deskphoneservices.DeskPhoneService;
import com.jaltatia.deskphoneservices.DeskPhoneServiceLibrary;
import com.jaltatia.deskphoneservices.HandsetType;
import com.jaltatia.deskphoneservices.HardButtonType;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketServerListener;
import com.jaltatia.deskphoneservices.telecomService.TelecomConnectionService;
import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The library's example, run under Robolectric (mvn -B -Pexample test). It plays the desk phone
 * platform (identity, configuration server, broadcasts, LEDs), the Telecom system, the engine with
 * a far end that calls, and an app that starts desk-phone services and Telecom and prints what it
 * is told.
 */
@RunWith(RobolectricTestRunner.class)
public class DeskPhoneExample {

    /** What the platform's settings URLs (http://config.example/..., pointed at 127.0.0.1) serve. */
    private static final Map<String, String> SETTINGS = Map.of(
            "/settings", "SET SIP_USER 2001\nSET PKCS12PASSWORD secret\nSET SIP_DOMAIN example.org\n",
            "/credentials", "SET SIP_PASSWORD 1234\n");

    /**
     * Kept by onConfigurationChange and finished by the test, so the test decides when the
     * configuration counts as applied and the login may follow.
     */
    private CompletionHandler pending;
    /**
     * Set by onLogin; await polls it, so it only has to become true once.
     */
    private boolean loggedIn;

    /** The app's listener: prints each event and applies configuration and login at once. */
    private final DeskPhoneEventListener app = new DeskPhoneEventListener() {
        @Override public void onInitialised() { print("initialised"); }
        // The handler is kept, not finished here, so the login waits until the test calls
        // pending.onFinish().
        @Override public void onConfigurationChange(String configuration, CompletionHandler done) {
            print("configuration:\n" + configuration);
            pending = done;
        }
        // Finished at once, so the login needs no further step from the test.
        @Override public void onLogin(String credentials, CompletionHandler done) {
            print("login:\n" + credentials);
            loggedIn = true;
            done.onFinish();
        }
        @Override public void onLogout() { print("logout"); }
        @Override public void offHook(HandsetType type) { print("off hook: " + type); }
        @Override public void onHook(HandsetType type) { print("on hook: " + type); }
        @Override public void onKeyDown(HardButtonType type) { print("key down: " + type); }
        @Override public void onKeyUp(HardButtonType type) { print("key up: " + type); }
        @Override public void onRejectEvent() { print("reject"); }
    };

    /**
     * Indexed by the LED id extra, which defaults to 0; an id above 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] LEDS = {"message waiting", "headset", "speaker", "audio mute", "video mute",
            "USB mute", "USB hook", "USB ring", "USB hold"};

    /** The platform: prints the LED changes and service states it is sent. */
    private final BroadcastReceiver platformReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for two actions only, so anything other than
            // ACTION_SET_LED is a service-state change.
            if (DeskPhoneIntentConstants.ACTION_SET_LED.equals(intent.getAction())) {
                int on = intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_ON_TIME_INTERVAL, 0);
                int off = intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_OFF_TIME_INTERVAL, 0);
                // An off time of 0 means steady on and is checked first; otherwise an on time of 0
                // means off. Example: on 500, off 500 prints "blink"; on 0, off 0 prints "on".
                print("LED " + LEDS[intent.getIntExtra(DeskPhoneIntentConstants.KEY_LED_ID, 0)] + ": "
                        + (off == 0 ? "on" : on == 0 ? "off" : "blink"));
            } else {
                // Extras that were not sent print as "null".
                print("service state: " + intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_TYPE_EXTRA)
                        + " " + intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_STATUS_EXTRA)
                        + " " + intent.getStringExtra(DeskPhoneIntentConstants.KEY_SERVICE_REASON_EXTRA));
            }
        }
    };

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        startPlatform(application);

        // The app: the engine's client, then desk-phone services.
        Client client = new Client(application);
        DeskPhoneService service = DeskPhoneServiceLibrary.initialize(application, app, client, null);
        print("active phone app: " + service.isActiveSdkPhoneApp());

        // 3 s later the configuration arrives; once the app has applied it, the login follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // await also sleeps in real time between idles, for work that does not run on the main
        // looper.
        await(() -> pending != null);
        pending.onFinish();
        await(() -> loggedIn);

        // The user lifts the wired handset.
        application.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 1001)));
        // Broadcasts are delivered on the main looper, so it is idled before the hook state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        print("wired handset off hook: " + service.getHandsetManager().isOffHook(HandsetType.WIRED_HANDSET));

        // The app, granted its phone permissions, turns Telecom on; the platform prints the LED and
        // service-state broadcasts it gets.
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        TelecomServiceLibrary.initialize(application, client, "2001");
        // Registered only now, so LED and state broadcasts sent earlier are not printed. Android
        // requires RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED for receivers registered at runtime
        // when targeting API 34 and later.
        application.registerReceiver(platformReceiver, new IntentFilter(DeskPhoneIntentConstants.ACTION_SET_LED),
                Context.RECEIVER_EXPORTED);
        application.registerReceiver(platformReceiver,
                new IntentFilter(DeskPhoneIntentConstants.ACTION_SERVICE_STATE_CHANGE), Context.RECEIVER_EXPORTED);

        // The engine creates the user, who registers on the SIP server.
        UserImpl user = new UserImpl("2001");
        client.addUser(user);
        user.registrationSuccessful(new SignalingServer("sip.example.org"));
        shadowOf(Looper.getMainLooper()).idle();

        // The far end rings; Telecom asks the app's ConnectionService for the call's connection.
        print("call rings");
        CallImpl call = user.getCallService().receiveCall("sip:2002@example.org", false);
        shadowOf(Looper.getMainLooper()).idle();
        TelecomManager telecomManager = application.getSystemService(TelecomManager.class);
        // The test plays Telecom: it takes the account from the last incoming-call request the
        // shadow recorded and asks the service for the connection itself.
        PhoneAccountHandle account = shadowOf(telecomManager).getLastIncomingCall().phoneAccount;
        Connection connection = Robolectric.setupService(TelecomConnectionService.class)
                .onCreateIncomingConnection(account, new ConnectionRequest(account, null, new Bundle()));
        // CallAudioState(muted, route, supported routes): unmuted, on the speaker, with the
        // speaker as the only supported route.
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_SPEAKER));

        // The user answers in the system's call UI.
        print("call answered through Telecom");
        // This is what Telecom calls when the user answers in the system UI.
        connection.onAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        print("call " + call.getState() + ", Telecom connection " + Connection.stateToString(connection.getState()));

        // The far end hangs up.
        print("call ends");
        call.end();
        shadowOf(Looper.getMainLooper()).idle();
        print("call " + call.getState() + ", Telecom connection " + Connection.stateToString(connection.getState()));

        // The platform logs the user out.
        application.sendBroadcast(new Intent(DeskPhoneIntentConstants.ACTION_LOGOUT_SIGNAL));
        shadowOf(Looper.getMainLooper()).idle();
        // Shut down only after the idle above has delivered the logout broadcast.
        client.shutdown();
    }

    /** The desk phone: its identity, this app as its phone app, its configuration socket server. */
    private static void startPlatform(Application application) throws Exception {
        // Set inside startPlatform, before run() initialises the library.
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        Settings.Global.putString(application.getContentResolver(), "ActiveCsdkBasedPhoneApp",
                application.getPackageName());

        // Port 80 because the settings URLs are plain http with no port. A backlog of 0 means the
        // system default.
        HttpServer settings = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        settings.createContext("/", exchange -> {
            // Any other path gets 200 with an empty body, not 404.
            byte[] body = SETTINGS.getOrDefault(exchange.getRequestURI().getPath(), "")
                    .getBytes(StandardCharsets.UTF_8);
            // HttpServer takes a length of 0 as a chunked body of any size; closing the stream
            // ends it.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        settings.start();

        Thread socketServer = new Thread(new DeskPhoneSocketServerListener(), "platform configuration socket");
        // A daemon thread does not keep the JVM alive after the test.
        socketServer.setDaemon(true);
        socketServer.start();
        // Waits until the socket accepts connections, so nothing connects before the server
        // listens.
        await(DeskPhoneExample::socketServerListens);
    }

    private static boolean socketServerListens() {
        LocalSocket socket = new LocalSocket();
        try {
            // A refused connect means the server is not listening yet; on success the probe socket
            // is closed again at once.
            socket.connect(new LocalSocketAddress("/data/cp/config_sock", LocalSocketAddress.Namespace.FILESYSTEM));
            socket.close();
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms sleep, about 10 s plus idle time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop; the message is the same whatever the condition.
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("the platform did not answer");
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
