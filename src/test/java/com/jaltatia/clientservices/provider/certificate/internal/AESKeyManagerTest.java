package com.jaltatia.clientservices.provider.certificate.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AESKeyManagerTest {

    private Context mContext;

    @Before
    public void setUp() {
        new Client(RuntimeEnvironment.getApplication());
        mContext = App.getContext();
    }

    @After
    public void tearDown() {
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void createsOneAes256KeyAndGivesItBackFromItsFile() {
        byte[] key = new AESKeyManager(mContext).getKey().getEncoded();

        assertEquals(32, key.length);
        assertTrue(mContext.getFileStreamPath(AESKeyManager.CRYPTO_KEY_STORE_FILE_NAME).exists());
        assertArrayEquals(key, new AESKeyManager(mContext).getKey().getEncoded());
    }

    @Test
    public void damagedFileGivesANewKeyThatIsKept() throws Exception {
        byte[] first = new AESKeyManager(mContext).getKey().getEncoded();
        try (FileOutputStream out = mContext.openFileOutput(AESKeyManager.CRYPTO_KEY_STORE_FILE_NAME, Context.MODE_PRIVATE)) {
            out.write("not a key store".getBytes());
        }

        byte[] second = new AESKeyManager(mContext).getKey().getEncoded();

        assertEquals(32, second.length);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(second, new AESKeyManager(mContext).getKey().getEncoded());
    }
}
