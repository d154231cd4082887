package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.deskphoneservices.telecomService.TelecomServiceLibrary;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneEventsBroadcastReceiverTest {

    private final DeskPhonePlatform.AppListener listener = new DeskPhonePlatform.AppListener();
    private DeskPhoneService service;

    @Before
    public void setUp() throws Exception {
        DeskPhonePlatform.start();
        DeskPhonePlatform.SERVED.put("/settings", "SET SIP_USER 2001\n");
        DeskPhonePlatform.SERVED.put("/credentials", "SET PASSWORD 1234\n");
        service = DeskPhonePlatform.initialize(listener);
    }

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    @Test
    public void logoutSignalTellsTheApp() {
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_LOGOUT_SIGNAL);
        assertEquals(List.of("logout"), listener.events);
    }

    @Test
    public void restartRunsConfigurationThenLogin() {
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_RESTART);
        listener.completion.onFinish();
        DeskPhonePlatform.idle();
        assertEquals(List.of("initialised", "configuration SET SIP_USER 2001", "login SET PASSWORD 1234"),
                listener.events);
    }

    @Test
    public void hookKeysGiveHookEventsAndTheHandsetState() {
        HandsetManager handsets = service.getHandsetManager();
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1001);
        assertTrue(handsets.isOffHook(HandsetType.WIRED_HANDSET));
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, 1001);
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1002);
        assertFalse(handsets.isOffHook(HandsetType.WIRED_HANDSET));
        // no wireless handset device: the cordless handset's event is kept from the app
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1000);
        assertTrue(handsets.isOffHook(HandsetType.CORDLESS_HANDSET));
        // the USB headset counts only while Telecom is in use, with the mapping reversed
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, 1007);
        TelecomServiceLibrary.initialize(app(), new Client(app()), "desk");
        assertTrue(TelecomServiceLibrary.isTelecomServiceInUse());
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, 1007);
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1007);
        assertEquals(List.of("offHook WIRED_HANDSET", "onHook WIRED_HANDSET", "offHook WIRED_HEADSET",
                "offHook WIRED_USB_HEADSET", "onHook WIRED_USB_HEADSET"), listener.events);
    }

    @Test
    public void hardButtonsGiveKeyDownAndUp() {
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, 1004);
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 1004);
        assertEquals(List.of("keyDown SPEAKER", "keyUp SPEAKER"), listener.events);
    }

    @Test
    public void rejectKeyPressRejects() {
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_DOWN, 287);
        DeskPhoneCalls.mediaButton(KeyEvent.ACTION_UP, 287);
        assertEquals(List.of("reject"), listener.events);
    }

    @Test
    public void intentWithNoActionIsIgnored() {
        new DeskPhoneEventsBroadcastReceiver().onReceive(app(), new Intent());
        assertTrue(listener.events.isEmpty());
    }
}
