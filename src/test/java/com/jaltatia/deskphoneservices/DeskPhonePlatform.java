/*
 * Stands in for the desk phone platform in Robolectric tests, and all test classes share its
 * static state. start() sets the build identity and makes AsyncTasks run inline. On its first call
 * it also starts a loopback HTTP server that answers from SERVED and the library's configuration
 * socket server, waiting until the socket accepts. Tests then call initialize, broadcast and idle,
 * which drive the main looper so the library's receivers and timers run. reset() must follow each
 * test, because the library's statics, the App instance and SERVED would otherwise carry into the
 * next one.
 */
package com.jaltatia.deskphoneservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.LogLevel;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketServerListener;
import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the desk phone platform for the tests: its identity, its configuration socket server (the
 * library's own, behind a local HTTP server for its settings URLs) and its broadcasts; and an app
 * listener that records what it is told.
 */
public final class DeskPhonePlatform {

    /** What the settings URLs serve, by path ("/settings", "/credentials"). */
    public static final Map<String, String> SERVED = new ConcurrentHashMap<>();

    /**
     * Static and never stopped, so the HTTP and socket servers are started once per JVM and reused
     * by every later test; start() checks it for null.
     */
    private static HttpServer httpServer;

    private DeskPhonePlatform() {
    }

    /**
     * A desk phone: its identity, the servers started once, AsyncTasks run on the calling thread.
     */
    public static void start() throws Exception {
        // These build values are what the platform check reads; without start(), initialize throws
        // InvalidPlatformException.
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        // Work the library hands to AsyncTask runs inside the call that starts it, so socket reads
        // finish before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (httpServer == null) {
            // A backlog of 0 lets the JDK server pick its default.
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            httpServer.createContext("/", exchange -> {
                // Unknown paths are answered with an empty body, still with status 200.
                byte[] body = SERVED.getOrDefault(exchange.getRequestURI().getPath(), "")
                        .getBytes(StandardCharsets.UTF_8);
                // For an empty body the length is 0, which makes the JDK server use chunked
                // encoding; nothing is written, so the reply body is empty.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            httpServer.start();
            // A daemon thread, so the listener's accept loop does not keep the JVM alive after the
            // tests.
            Thread socketServer = new Thread(new DeskPhoneSocketServerListener());
            socketServer.setDaemon(true);
            socketServer.start();
            // Blocks until the socket accepts, so the first test does not race the listener's
            // start-up.
            awaitSocketServer();
        }
    }

    private static void awaitSocketServer() throws Exception {
        // Gives up after 500 tries of about 10 ms each, roughly 5 seconds of sleeping.
        for (int i = 0; i < 500; i++) {
            LocalSocket socket = new LocalSocket();
            try {
                // A successful connect proves the listener is accepting; the probe is closed at
                // once without sending a request.
                socket.connect(new LocalSocketAddress("/data/cp/config_sock", LocalSocketAddress.Namespace.FILESYSTEM));
                return;
            } catch (IOException notYet) {
                Thread.sleep(10);
            } finally {
                // Closes every probe, whether or not it connected.
                socket.close();
            }
        }
        throw new IllegalStateException("configuration socket server did not start");
    }

    /** Resets what the library keeps in statics, which Robolectric keeps between tests. */
    public static void reset() throws Exception {
        // Fields are set by name through reflection, so renaming one of them in the library makes
        // reset() fail with NoSuchFieldException.
        setStatic(DeskPhoneServiceLibrary.class, "deskPhoneService", null);
        setStatic(DeskPhoneIdentityCredentialHandler.class, "certificateHolderPersisted", null);
        setStatic(TelecomServiceLibrary.class, "mIsInitialized", false);
        setStatic(TelecomServiceLibrary.class, "mTelecomService", null);
        // Undoes setLogListener and setLogLevel calls made by tests such as the WARNING filter
        // test.
        Log.setLogListener(null);
        Log.setLogLevel(LogLevel.DEBUG);
        SERVED.clear();
        // Calls App.release until App.get() returns null.
        while (App.get() != null) {
            App.release();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts desk-phone services with a new client, as an app does. */
    static DeskPhoneServiceInternal initialize(AppListener listener) throws Exception {
        // The cast relies on the service returned by the library being a DeskPhoneServiceInternal.
        return (DeskPhoneServiceInternal) DeskPhoneServiceLibrary.initialize(app(), listener, new Client(app()), null);
    }

    /** Lets the 3 s start-up delay pass, so the configuration arrives. */
    static void passStartupDelay() {
        // Runs main-looper tasks due within 3 seconds; DeskPhoneServiceLibraryTest shows nothing
        // is delivered at 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void broadcast(String action) {
        broadcast(new Intent(action));
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling after sending makes registered receivers run before the method returns.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the events as text; keeps the last completion handler. */
    static class AppListener implements DeskPhoneEventListener {
        final List<String> events = new ArrayList<>();
        /**
         * Overwritten by every configuration or login event, so it always holds the latest
         * handler.
         */
        CompletionHandler completion;

        @Override
        public void onInitialised() {
            events.add("initialised");
        }

        @Override
        public void onConfigurationChange(String configuration, CompletionHandler completionHandler) {
            events.add("configuration " + configuration);
            completion = completionHandler;
        }

        @Override
        public void onLogin(String credentials, CompletionHandler completionHandler) {
            events.add("login " + credentials);
            completion = completionHandler;
        }

        @Override
        public void onLogout() {
            events.add("logout");
        }

        @Override
        public void offHook(HandsetType type) {
            events.add("offHook " + type);
        }

        @Override
        public void onHook(HandsetType type) {
            events.add("onHook " + type);
        }

        @Override
        public void onKeyDown(HardButtonType type) {
            events.add("keyDown " + type);
        }

        @Override
        public void onKeyUp(HardButtonType type) {
            events.add("keyUp " + type);
        }

        @Override
        public void onRejectEvent() {
            events.add("reject");
        }
    }
}
