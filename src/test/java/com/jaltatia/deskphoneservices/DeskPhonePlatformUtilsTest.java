/*
 * Checks the platform facts DeskPhonePlatformUtils reports, each against the source it reads. The
 * desk-phone model check reads the build manufacturer and device. The active-app check reads a
 * global setting and needs a service started with initialize. Camera availability comes from the
 * package manager's system features, and the MAC address from the host's eth0 address file,
 * falling back to a default.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeskPhonePlatformUtilsTest {

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    @Test
    public void platformFactsComeFromTheBuildThePlatformParameterAndTheHost() throws Exception {
        // Robolectric's default build is not a desk phone.
        assertFalse(DeskPhonePlatformUtils.isDeskPhoneModel());
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setDevice("Vantage");
        assertTrue(DeskPhonePlatformUtils.isDeskPhoneModel());
        // The lower-case manufacturer is rejected, so the comparison is case-sensitive.
        ShadowBuild.setManufacturer("jaltatia");
        assertFalse(DeskPhonePlatformUtils.isDeskPhoneModel());

        DeskPhonePlatform.start();
        // Before the setting names this package, the app is not the active one.
        assertFalse(DeskPhonePlatformUtils.isActiveSDKPhoneApp());
        Settings.Global.putString(app().getContentResolver(), "ActiveCsdkBasedPhoneApp", app().getPackageName());
        // isActiveSDKPhoneAppOnDeskPhone is checked only after desk-phone services have been
        // initialized.
        DeskPhonePlatform.initialize(new DeskPhonePlatform.AppListener());
        assertTrue(DeskPhonePlatformUtils.isActiveSDKPhoneAppOnDeskPhone());

        assertFalse(DeskPhonePlatformUtils.isCameraAvailable(app()));
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(DeskPhonePlatformUtils.isCameraAvailable(app()));

        File address = new File("/sys/class/net/eth0/address");
        // The expected value depends on the host: the trimmed contents of eth0's address file when
        // it is readable, else DEFAULT_MAC_ADDRESS.
        assertEquals(address.canRead() ? new String(Files.readAllBytes(address.toPath())).trim()
                : DeskPhonePlatformUtils.DEFAULT_MAC_ADDRESS, DeskPhonePlatformUtils.getDeviceMacAddress());
    }
}
