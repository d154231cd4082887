/*
 * Checks that a configuration change carrying a base64 PKCS#12 identity installs the identity
 * certificate on the communications client only when the store opens with the given password and
 * holds a key. Each step goes through configure(), which serves new settings, broadcasts the
 * change and then finishes the app's handler. The test then swaps in a second client through
 * updateCommunicationsClient, which must receive the same identity. Finally it sends a
 * configuration with no identity line, which must clear the certificate.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaltatia.clientservices.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneIdentityCredentialHandlerTest {

    /**
     * Keeps the completion handler from the last configuration event, which configure() finishes
     * after each broadcast.
     */
    private final DeskPhonePlatform.AppListener listener = new DeskPhonePlatform.AppListener();

    @Before
    public void setUp() throws Exception {
        DeskPhonePlatform.start();
    }

    @After
    public void tearDown() throws Exception {
        DeskPhonePlatform.reset();
    }

    /** A base64 PKCS#12 store with one EC key and its self-signed certificate, CN=phone. */
    private static String identity(String password) throws Exception {
        // createTempFile makes an empty file; deleting it leaves a free path, so keytool creates a
        // new store there rather than trying to load an empty file as a keystore.
        File store = File.createTempFile("identity", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "phone", "-keyalg", "EC", "-dname", "CN=phone", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 60 seconds for keytool; the store is read from the path afterwards.
        keytool.waitFor(60, TimeUnit.SECONDS);
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(store.toPath()));
        } finally {
            // Runs in finally, so the temporary store is removed even when reading it fails.
            store.delete();
        }
    }

    /** The platform changes its configuration; the app applies it. */
    private void configure(String settings) {
        DeskPhonePlatform.SERVED.put("/settings", settings);
        // broadcast() idles the main looper, so the app has received the change by the time it
        // returns.
        DeskPhonePlatform.broadcast(DeskPhoneIntentConstants.ACTION_CONFIG_CHANGED);
        // Finishing the handler lets the next configure() call be delivered rather than queued
        // behind this one, since configuration events run one at a time.
        listener.completion.onFinish();
    }

    @Test
    public void configurationInstallsTheIdentityForEachClientUntilOneCarriesNone() throws Exception {
        String identity = identity("secret");
        Client client = new Client(app());
        DeskPhoneService service = DeskPhoneServiceLibrary.initialize(app(), listener, client, null);

        // Lines are separated by "\r\n"; with the password wrong the store cannot be opened, so no
        // certificate is set.
        configure("SET PKCS12_IDENTITY_CERT " + identity + "\r\nSET PKCS12PASSWORD wrong\r\n");
        assertNull(client.getCertificateManager().getClientIdentityCertificate());
        // With no PKCS12PASSWORD line the same store is not installed either.
        configure("SET PKCS12_IDENTITY_CERT " + identity + "\r\n");
        assertNull(client.getCertificateManager().getClientIdentityCertificate());
        // A store that loads with the right password but holds no key still leaves the certificate
        // unset.
        KeyStore empty = KeyStore.getInstance("pkcs12");
        empty.load(null, null);
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        empty.store(store, "secret".toCharArray());
        configure("SET PKCS12_IDENTITY_CERT " + Base64.getEncoder().encodeToString(store.toByteArray())
                + "\r\nSET PKCS12PASSWORD secret\r\n");
        assertNull(client.getCertificateManager().getClientIdentityCertificate());
        configure("SET PKCS12_IDENTITY_CERT " + identity + "\r\nSET PKCS12PASSWORD secret\r\n");
        assertEquals("CN=phone", client.getCertificateManager().getClientIdentityCertificate()
                .getSubjectX500Principal().getName());

        Client next = new Client(app());
        // The replacement client gets the identity that the service already holds, without a new
        // configuration.
        service.updateCommunicationsClient(next);
        assertEquals("CN=phone", next.getCertificateManager().getClientIdentityCertificate()
                .getSubjectX500Principal().getName());

        // A configuration without PKCS12_IDENTITY_CERT removes the identity from the current
        // client.
        configure("SET SIP_USER 2001\r\n");
        assertNull(next.getCertificateManager().getClientIdentityCertificate());
    }
}
