package com.jaltatia.clientservices.provider.certificate.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidCertificateProviderTest {

    private static final String HOST = "server.test";
    private static final String USER = "alice@example.test";
    private static KeyPair sCaKeys;
    private static KeyPair sLeafKeys;
    private static String sCa;
    private static String sLeaf;
    private static String sExpiredLeaf;
    private static String sUnknownCa;
    private static String sUnknownLeaf;

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        new Client(RuntimeEnvironment.getApplication());
        mContext = App.getContext();
        if (sCa == null) {
            sCaKeys = TestCertificates.keyPair();
            sLeafKeys = TestCertificates.keyPair();
            KeyPair otherKeys = TestCertificates.keyPair();
            sCa = TestCertificates.pem(TestCertificates.certificate("Test CA", sCaKeys, "Test CA", sCaKeys.getPrivate(), true, -1, 30, null, null));
            sLeaf = TestCertificates.pem(TestCertificates.certificate(HOST, sLeafKeys, "Test CA", sCaKeys.getPrivate(), false, -1, 30, HOST, USER));
            sExpiredLeaf = TestCertificates.pem(TestCertificates.certificate(HOST, sLeafKeys, "Test CA", sCaKeys.getPrivate(), false, -30, -1, HOST, USER));
            sUnknownCa = TestCertificates.pem(TestCertificates.certificate("Other CA", otherKeys, "Other CA", otherKeys.getPrivate(), true, -1, 30, null, null));
            sUnknownLeaf = TestCertificates.pem(TestCertificates.certificate(HOST, sLeafKeys, "Other CA", otherKeys.getPrivate(), false, -1, 30, HOST, USER));
        }
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    private static AndroidCertificateProvider provider(final TrustStoreMode mode) {
        return new AndroidCertificateProvider(new AndroidCertificateProviderSecurityPolicy() {
            @Override
            public TrustStoreMode getTrustStoreMode() {
                return mode;
            }
        });
    }

    private static void assertRefused(AndroidCertificateProvider provider, String[] chain, String host, String user,
            boolean systemOnly, Class<? extends CertificateException> expected) {
        try {
            provider.validateCertificates(chain, host, user, 443, systemOnly, 1);
            fail("chain accepted");
        } catch (CertificateException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void privateTrustStoreIsSavedReloadedUsedAndDeleted() throws Exception {
        AndroidCertificateProvider provider = provider(TrustStoreMode.PRIVATE_ONLY);
        provider.createStore();
        assertFalse(provider.isCertificateStoreInUse());

        provider.setCertificates(new String[] {sCa});

        AndroidCertificateProvider reloaded = provider(TrustStoreMode.PRIVATE_ONLY);
        reloaded.createStore();
        assertTrue(reloaded.isCertificateStoreInUse());
        assertArrayEquals(new String[] {sCa}, reloaded.getCertificates());
        String[] chain = {sLeaf, sCa};
        reloaded.validateCertificates(chain, HOST, USER, 443, false, 1);
        assertRefused(reloaded, chain, "other.test", USER, false, CertificateException.class);
        assertRefused(reloaded, chain, HOST, "bob@example.test", false, CertificateException.class);
        assertRefused(reloaded, chain, HOST, USER, true, CertificateException.class);
        assertRefused(reloaded, new String[] {sExpiredLeaf, sCa}, HOST, USER, false, CertificateExpiredException.class);
        assertRefused(reloaded, new String[] {sUnknownLeaf, sUnknownCa}, HOST, USER, false, CertificateException.class);

        reloaded.deleteCertStore();
        assertFalse(reloaded.isCertificateStoreInUse());
        AndroidCertificateProvider afterDelete = provider(TrustStoreMode.PRIVATE_ONLY);
        afterDelete.createStore();
        assertFalse(afterDelete.isCertificateStoreInUse());
        assertRefused(afterDelete, chain, HOST, USER, false, CertificateException.class);
        try {
            afterDelete.getCertificates();
            fail("certificates of a store not in use");
        } catch (AppCertificateStoreNotInUseException expected) {
        }
    }

    @Test
    public void privateAndSystemModeAcceptsPrivateAnchorsAndABadCertificateKeepsTheStore() throws Exception {
        AndroidCertificateProvider provider = provider(TrustStoreMode.PRIVATE_AND_SYSTEM);
        provider.setCertificates(new String[] {sCa});
        provider.validateCertificates(new String[] {sLeaf, sCa}, HOST, null, 443, false, 2);

        try {
            provider.setCertificates(new String[] {sUnknownCa, "not a certificate"});
            fail("bad certificate accepted");
        } catch (CertificateException expected) {
        }

        AndroidCertificateProvider reloaded = provider(TrustStoreMode.PRIVATE_AND_SYSTEM);
        reloaded.createStore();
        assertArrayEquals(new String[] {sCa}, reloaded.getCertificates());
    }

    @Test
    public void failedSaveGivesTheCertificateError() throws Exception {
        // A folder where the trust store file goes makes opening the file fail.
        assertTrue(mContext.getFileStreamPath("JaltatiaTrust").mkdirs());
        try {
            provider(TrustStoreMode.PRIVATE_ONLY).setCertificates(new String[] {sCa});
            fail("saved");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void clientIdentityIsStoredEncryptedReloadedAndDeleted() throws Exception {
        AndroidCertificateProvider provider = provider(TrustStoreMode.PRIVATE_ONLY);
        assertEquals(0, provider.getClientIdentityCertificateChain().length);
        try {
            provider.setClientIdentityCertificateChain(new String[] {sLeaf, sCa}, "secret");
            fail("identity without a key");
        } catch (CertificateException expected) {
        }

        provider.setClientIdentityCertificateChain(new String[] {sLeaf, sCa, TestCertificates.pem(sLeafKeys.getPrivate())}, "secret");

        AndroidCertificateProvider reloaded = provider(TrustStoreMode.PRIVATE_ONLY);
        assertArrayEquals(new String[] {sLeaf, sCa}, reloaded.getClientIdentityCertificateChain());
        String key = reloaded.getClientPrivateKey().replaceAll("-----[A-Z ]+-----", "");
        assertArrayEquals(sLeafKeys.getPrivate().getEncoded(), java.util.Base64.getMimeDecoder().decode(key.trim()));

        // Without the AES key the stored identity cannot be read.
        mContext.deleteFile(AESKeyManager.CRYPTO_KEY_STORE_FILE_NAME);
        assertEquals(0, provider(TrustStoreMode.PRIVATE_ONLY).getClientIdentityCertificateChain().length);

        reloaded.deleteClientIdentityCertificateChain();
        assertEquals(0, reloaded.getClientIdentityCertificateChain().length);
        assertNull(reloaded.getClientPrivateKey());
    }
}
