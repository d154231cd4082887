/*
 * Checks that creating a SecurityPolicyConfiguration makes exactly one call into its native
 * initialiser, that defaults set there (best-effort revocation checking, a renewal value of 90)
 * are readable at once, and that setters round-trip. A Client is built first so the App exists,
 * and the PlatformNativeLog is drained so only calls made by the test are counted.
 */
package com.jaltatia.clientservices.common;

import static org.junit.Assert.assertEquals;

import com.jaltatia.clientservices.PlatformNativeLog;
import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyConfigurationTest {

    @Before
    public void setUp() {
        new Client(RuntimeEnvironment.getApplication());
        // Drains whatever Client construction logged, so the assertion below sees only the
        // configuration's own call.
        PlatformNativeLog.take();
    }

    @After
    public void tearDown() {
        // Releases until App.get returns null, so no App is left over for the next test even if
        // one release does not clear it.
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void nativeInitialiserRunsOnceAfterTheDefaults() {
        SecurityPolicyConfiguration configuration = new SecurityPolicyConfiguration();
        // A single newline-ended entry shows the initialiser ran exactly once.
        assertEquals("SecurityPolicyConfiguration\n", PlatformNativeLog.take());
        assertEquals(SecurityPolicy.BEST_EFFORT, configuration.getRevocationCheckPolicy());
        assertEquals(90, configuration.getCertificateRenewalValue());

        // The protocol version is built from its string name before being set.
        configuration.setMinimumPermittedTLSProtocolVersion(TLSProtocolVersion.convert("TLSv1.2"));
        configuration.setTrustStoreMode(TrustStoreMode.PRIVATE_ONLY);
        assertEquals(TLSProtocolVersion.TLS_1_2, configuration.getMinimumPermittedTLSProtocolVersion());
        assertEquals(TrustStoreMode.PRIVATE_ONLY, configuration.getTrustStoreMode());
    }
}
