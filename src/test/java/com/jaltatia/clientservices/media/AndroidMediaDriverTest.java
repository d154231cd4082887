/*
 * Calls the driver's engine-facing methods by name through reflection (InitRecording,
 * StartRecording, PlayAudio and so on) while a status listener logs each callback and forwards it
 * to the audio interface. Recorded audio comes from a shadowed AudioRecord source, played audio is
 * captured through ShadowAudioTrack, and two native read-backs count the frames and bytes the
 * engine received. The started and stopped latches let the test thread wait for the record task,
 * which runs on its own thread.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jaltatia.clientservices.base.App;
import com.jaltatia.clientservices.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The PCM driver, driven the way the engine drives it, with the audio interface as its listener. */
@RunWith(RobolectricTestRunner.class)
public class AndroidMediaDriverTest {

    /** Read-backs of the native stand-in: frames the engine received and the sum of their bytes. */
    private static native int recordedFrames();

    private static native long recordedByteSum();

    private final List<String> events = new ArrayList<>();
    /**
     * Counted down in onStopRecording, so the test can wait for the record task to finish.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Counted down when a record task reports its start, before it waits on startHeld.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /** A record task waits on this, up to 300 ms, after it reports its start. */
    private CountDownLatch startHeld = new CountDownLatch(0);
    private final List<byte[]> played = new ArrayList<>();
    /**
     * Keeps every buffer written to an AudioTrack, in write order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.add(data);
    private Client client;
    private AndroidAudioInterface audio;
    private AndroidMediaDriver driver;

    @Before
    public void setUp() {
        client = new Client(RuntimeEnvironment.getApplication());
        audio = (AndroidAudioInterface) client.getMediaEngine().getAudioInterface();
        driver = ReflectionHelpers.getField(audio, "mDriver");
        // Each callback is logged, then forwarded to the interface; onStartRecording can also be
        // held by hold.
        driver.setStatusListener(new AudioStateListener() {
            public void onInitRecording() { event("initRecording"); audio.onInitRecording(); }
            public void onStartRecording(int id) { event("startRecording " + id); audio.onStartRecording(id); hold(); }
            public void onStopRecording(int id) { event("stopRecording " + id); audio.onStopRecording(id); stopped.countDown(); }
            public void onInitPlayback() { event("initPlayback"); audio.onInitPlayback(); }
            public void onStartPlayback(int id) { event("startPlayback " + id); audio.onStartPlayback(id); }
            public void onStopPlayback(int id) { event("stopPlayback " + id); audio.onStopPlayback(id); }
        });
        // Removed again in tearDown, so buffers from one test do not land in another.
        ShadowAudioTrack.addAudioDataListener(player);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(player);
        client.shutdown();
        while (App.get() != null) {
            App.release();
        }
    }

    @Test
    public void recordedFramesReachTheEngineOneByOne() throws InterruptedException {
        CountDownLatch threeFrames = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int frame;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // After three frames the source returns 0 and signals that all frames were
                // delivered.
                if (frame == 3) {
                    threeFrames.countDown();
                    return 0;
                }
                frame++;
                for (int i = 0; i < size; i++) {
                    // Every byte of a frame holds its number, 1, 2 or 3, so the byte sum shows
                    // which frames arrived.
                    buffer.put(i, (byte) frame);
                }
                return size;
            }
        });
        // The native counters accumulate across calls, so the test compares differences against
        // these starting values.
        int frames = recordedFrames();
        long byteSum = recordedByteSum();
        driver.setDefaultAudioSource(MediaRecorder.AudioSource.MIC);

        // Returns 320, the number of bytes per frame, as the byte sum below confirms.
        assertEquals(320, (int) call("InitRecording", 16000));
        AudioRecord recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(driver, "_audioRecord"), "m_AudioRecord");
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(0, (int) call("StartRecording"));
        assertTrue(threeFrames.await(10, TimeUnit.SECONDS));
        // While recording, the interface holds session 0; after stop it is reset to -1.
        assertEquals(0, (int) ReflectionHelpers.getField(audio, "mSessionId"));
        assertEquals(0, (int) call("StopRecording"));
        assertTrue(stopped.await(10, TimeUnit.SECONDS));

        assertEquals(3, recordedFrames() - frames);
        // Three frames of 320 bytes valued 1, 2 and 3 add up to 320 × 6 = 1920.
        assertEquals(320L * (1 + 2 + 3), recordedByteSum() - byteSum);
        assertEquals(-1, (int) ReflectionHelpers.getField(audio, "mSessionId"));
        assertEquals(Arrays.asList("initRecording", "startRecording 0", "stopRecording 0"), events);
    }

    @Test
    public void releasingTheRecorderWaitsForTheRecordTaskToEnd() throws InterruptedException {
        // One count makes onStartRecording wait up to 300 ms, keeping the record task busy while
        // the recorder is released.
        startHeld = new CountDownLatch(1);
        assertEquals(320, (int) call("InitRecording", 16000));
        assertEquals(0, (int) call("StartRecording"));
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Release is called while the record task is still in its start callback and returns 0
        // once that task has ended.
        assertEquals(0, (int) call("ReleaseRecordingObjects"));
        assertFalse((Boolean) ReflectionHelpers.getField(driver, "_isRecording"));
        // Lets the held callback return if it is still waiting.
        startHeld.countDown();
    }

    @Test
    public void playoutWritesTheEngineBufferOrSilenceWhenMuted() {
        // Returns -2 because playback has not been initialised.
        assertEquals(-2, (int) call("PlayAudio", 640));
        assertEquals(0, (int) call("InitPlayback", 16000));
        assertEquals(0, (int) call("StartPlayback"));
        // The engine's buffer that PlayAudio writes out; it is filled with 7s.
        ByteBuffer engine = ReflectionHelpers.getField(driver, "_playBuffer");
        for (int i = 0; i < 640; i++) {
            engine.put(i, (byte) 7);
        }
        assertEquals(0, (int) call("PlayAudio", 640));
        driver.setPlaybackMute(true);
        // Muted, the same call writes 640 bytes of silence instead of the buffer.
        assertEquals(0, (int) call("PlayAudio", 640));
        // A length of 961 is refused with -1 and writes nothing.
        assertEquals(-1, (int) call("PlayAudio", 961));
        assertEquals(0, (int) call("StopPlayback"));
        assertEquals(0, (int) call("ReleasePlaybackObjects"));
        // After release PlayAudio returns -2 again, as before initialisation.
        assertEquals(-2, (int) call("PlayAudio", 640));

        byte[] sevens = new byte[640];
        Arrays.fill(sevens, (byte) 7);
        // Two writes reached the track: the 7s first, then the zeros written while muted.
        assertEquals(2, played.size());
        assertTrue(Arrays.equals(sevens, played.get(0)));
        assertTrue(Arrays.equals(new byte[640], played.get(1)));
        assertEquals(Arrays.asList("initPlayback", "startPlayback 0", "stopPlayback 0"), events);
    }

    /**
     * Signals the start, then waits up to 300 ms; an interrupt is kept by setting the thread's
     * flag again.
     */
    private void hold() {
        started.countDown();
        try {
            startHeld.await(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Synchronized because record callbacks run on the record task's thread while the test thread
     * also reads the list.
     */
    private synchronized void event(String event) {
        events.add(event);
    }

    /**
     * Calls a driver method by name with one int argument and returns its Integer result.
     */
    private Integer call(String method, int value) {
        return ReflectionHelpers.callInstanceMethod(driver, method, ClassParameter.from(int.class, value));
    }

    private Integer call(String method) {
        return ReflectionHelpers.callInstanceMethod(driver, method);
    }
}
