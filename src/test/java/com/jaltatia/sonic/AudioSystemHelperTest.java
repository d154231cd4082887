/*
 * Plays generated WAV data through the private playSonicSignal method and checks what it does to
 * the device's audio settings. A good clip sets the ringer to normal, turns on the speakerphone
 * and sets the ring volume from the requested level. When the main looper reaches the clip's end,
 * it puts back the silent ringer, speaker state and volume set in setUp. Bad headers and bad
 * tracks must fail and leave those settings as the user had them.
 */
package com.jaltatia.sonic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

/** The sonic signal, played the way the engine asks for it. */
@RunWith(RobolectricTestRunner.class)
public class AudioSystemHelperTest {

    /** Read-backs of the native stand-in: the engine's finish calls. */
    private static native int finishedCalls();

    private static native boolean lastFinishedByCallback();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private Client client;

    @Before
    public void setUp() {
        client = new Client(app);
        // A silent ringer and a ring volume of 2 are the user settings each test expects to see
        // unchanged or restored.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
    }

    @After
    public void tearDown() {
        client.shutdown();
        // shutdown releases App once. The loop keeps releasing until App.get() returns null, so no
        // application is left set for the next test.
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void playsAtTheAskedLevelOnTheSpeakerAndRestoresWhenDone() {
        int calls = finishedCalls();
        assertEquals(SonicResult.SUCCESS.ordinal(), play(wav(16000, 8000), 50f));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertTrue(am.isSpeakerphoneOn());
        // Level 50 maps to half the ring stream's maximum, rounded. For example, a maximum of 7
        // gives 3.5, which rounds to 4.
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.5), am.getStreamVolume(AudioManager.STREAM_RING));

        // 8000 samples at 16000 Hz last 500 ms, so nothing has finished at 499 ms and the finish
        // comes on the last millisecond.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(calls, finishedCalls());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(calls + 1, finishedCalls());
        assertTrue(lastFinishedByCallback());
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void malformedHeaderFailsWithoutTouchingTheVolume() {
        byte[] wav = wav(16000, 8000);
        // Byte 32 is the block-align field. A value of 4 contradicts the mono 16-bit format, whose
        // frames are 2 bytes.
        wav[32] = 4;
        assertEquals(SonicResult.FAILED.ordinal(), play(wav, 0f));
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void aFailedTrackRestoresTheUsersSettings() {
        // The track can't be made (no such rate), or can't take the data the header announces.
        for (byte[] wav : new byte[][] {wav(1, 8000), Arrays.copyOf(wav(16000, 8000), 100)}) {
            assertEquals(SonicResult.FAILED.ordinal(), play(wav, 50f));
            assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
            assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
            assertFalse(am.isSpeakerphoneOn());
        }
    }

    /**
     * Calls the private static method by reflection, passing the whole array length as the length
     * and false as the last flag. The returned int is compared with SonicResult ordinals.
     */
    private static int play(byte[] wav, float level) {
        return ReflectionHelpers.callStaticMethod(AudioSystemHelper.class, "playSonicSignal",
                ClassParameter.from(byte[].class, wav), ClassParameter.from(int.class, wav.length),
                ClassParameter.from(float.class, level), ClassParameter.from(boolean.class, false));
    }

    /** A mono 16-bit WAV file of the given rate and length. */
    private static byte[] wav(int sampleRate, int samples) {
        // A 44-byte header followed by two bytes per sample. For example, 8000 samples make 16044
        // bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 plus the data), a 16-byte fmt chunk, format 1
        // (PCM), 1 channel, the rate, a byte rate of twice the rate, block align 2, 16 bits, then
        // the data size.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(2 * sampleRate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        return wav.array();
    }
}
