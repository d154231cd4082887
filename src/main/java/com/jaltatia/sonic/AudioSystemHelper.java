package com.jaltatia.sonic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

class AudioSystemHelper {

  /*
   * SonicVolumeValue is a percentage value of maximum volume.
   * Value range is from 1 to 100.
   */
  private static final int SONIC_VOLUME_VALUE = 100;
  /**
   * Saved device state captured before playback and written back by restoreVolumeLevel.
   */
  private static int ringerMode = AudioManager.RINGER_MODE_NORMAL;
  private static int vibrateRinger;
  private static int vibrateNotification;
  private static int currentVolume;
  private static boolean volumeNeedsRestore;
  private static boolean isSpeakerphoneOn;
  /**
   * Guards the restore so playback start and the finish callback do not restore twice.
   */
  private static ReentrantLock lock = new ReentrantLock();
  private static AudioTrack player = null;
  private static Handler playFinishedHandler = new Handler(Looper.getMainLooper());
  private static float durationSeconds = 0;
  private static boolean bPlayInLoop = false;
  // Stream type used for the Sonic signal playback and its volume
  private static final int STREAM_TYPE = AudioManager.STREAM_RING;
  private static HashMap<UUID,Boolean> effectsMap = new HashMap<>();

  // Length of the WAV header preceding the sample data.
  private static final int WAV_HEADER_LENGTH = 44;
  
  // A callback called when the time of the Wave-form playing elapsed.
  private static Runnable playFinishedCallback = new Runnable() {
    public void run() {
      // In loop mode the track is rewound and replayed, and the callback re-posts itself with the
      // same duration until stopPlaySonicSignal clears the flag.
      if(!bPlayInLoop){
        restoreVolumeLevel();
        onPlaySonicSignalFinishedJNI(true);
      }
      else {
        player.pause();
        player.reloadStaticData();
        player.play();
        playFinishedHandler.postDelayed(playFinishedCallback, (long) (durationSeconds * 1000));
      }
    }
  };

  private static void restoreVolumeLevel() {
    lock.lock();
    try {
      // Runs once per playback; the flag is cleared first so a repeated call does nothing.
      if (volumeNeedsRestore) {
        volumeNeedsRestore = false;
        Context context = SonicApp.getContext();

        // Effects are re-enabled with the states recorded when playback started.
        if (null != player) {
          disableAllEffects(player.getAudioSessionId(), true);
          player.release();
          player = null;
        }

        AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioMgr.setStreamVolume(STREAM_TYPE, currentVolume, 0);
        audioMgr.setSpeakerphoneOn(isSpeakerphoneOn);
        // Ringer and vibrate settings are written back only when playback had switched them away
        // from normal.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
          audioMgr.setRingerMode(ringerMode);
          audioMgr.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateRinger);
          audioMgr
            .setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateNotification);
        }
      }
    }
    catch(Exception e) {
      Log.LOGE("restoreVolumeLevel() " + e.getMessage());
    }
    finally {
      lock.unlock();
    }
  }

  private static void disableAllEffects(int sessionId, boolean restore) {
    /*
     * Effects that cannot be created on the given session are retried
     * on the session of a temporary recording instance.
     */
    // Create AudioRecord to get a recording capable session id
    int bufSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // Fallback session for effects that cannot be attached to the player session.
    AudioRecord tempAR = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);

    AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
    for (AudioEffect.Descriptor effect : effects) {
      Constructor<AudioEffect> cons = null;

      try {
        cons = AudioEffect.class.getConstructor(
          new Class[] {UUID.class, UUID.class, int.class, int.class});
        AudioEffect audio = cons.newInstance(
          effect.type, effect.uuid, 0 /*priority*/, sessionId);
        if (restore) {
          Boolean enabled = effectsMap.get(effect.uuid);
          audio.setEnabled(enabled != null ? enabled : false);
        } else {
          // Records each effect's prior state so the restore pass can re-enable it; unrecorded
          // effects are left disabled on restore.
          effectsMap.put(effect.uuid, audio.getEnabled());
          audio.setEnabled(false);
        }
        audio.release();
      } catch (Exception e) {
        try {
          AudioEffect audio = cons.newInstance(
            effect.type, effect.uuid, 0 /*priority*/, tempAR.getAudioSessionId());
          if (restore) {
            Boolean enabled = effectsMap.get(effect.uuid);
            audio.setEnabled(enabled != null ? enabled : false);
          } else {
            effectsMap.put(effect.uuid, audio.getEnabled());
            audio.setEnabled(false);
          }
          audio.release();
        } catch (Exception e1) {
          // effect is not available on either session; skip it
        }
      }
    }
    tempAR.release();
  }

  /**
   * Plays the sonic signal specified by the arbitrary wave-form data
   * retrieved from the Sonic signal file
   *
   * @param waveform byte array that contains arbitrary wave-form data retrieved from the Sonic signal file.
   * @param byte_count number of bytes in byte array.
   * @param volumeLevel volume level in percent of the maximum volume; zero selects the default.
   * @param bPlayInLoop Indicates that the playing sonic signal should be looped.
   *
   * @return The result of the operation,
   */
  private static int playSonicSignal(
    byte[] waveform,
    int byte_count,
    float volumeLevel,
    boolean bPlayInLoop)
  {
    Log.LOGI(
      "AudioSystemHelper::playSonicSignal(" +
        "byte[] data = " + waveform + ", int length = " + byte_count +
        ", float volumeLevel = " + volumeLevel +
        ", boolean playInLoop = " + bPlayInLoop + ")");

    // Set with volumeNeedsRestore: a failure after it restores this playback's changes, and
    // one before it leaves an earlier signal playing.
    boolean changedSettings = false;
    try {
      Context app = SonicApp.getContext();
      if (null == app) {
        throw new IOException("there is no SonicApp.context");
      }

      // Read by the finish callback to choose between replaying and finishing.
      AudioSystemHelper.bPlayInLoop = bPlayInLoop;

      BufferedInputStream bis = new BufferedInputStream(
        new ByteArrayInputStream(waveform, 0 /* offset */, byte_count));
      // Parses a canonical 44-byte WAV header in order; any tag mismatch aborts with IOException.
      readId(bis, "RIFF");
      readInt(bis); // total chunk size

      readId(bis, "WAVE");

      readId(bis, "fmt ");
      if (0x10 != readInt(bis)) // fmt chunk length
        throw new IOException("fmt chunk length not 16");
      readShort(bis); // audio encoding type
      int channels = readShort(bis);
      int sample_rate = readInt(bis);

      //calculate bytes per second for wave data
      int bytes_s = readInt(bis);

      short num_bytes = readShort(bis);
      short bits_per_sample = readShort(bis);

      // Byte rate must equal channels*rate*bits/8, e.g. 1*48000*16/8 = 96000.
      if (0 != (bytes_s - (channels * sample_rate * bits_per_sample / 8)))
        throw new IOException("fmt.ByteRate field inconsistent");
      if (0 != (num_bytes - (channels * bits_per_sample / 8)))
        throw new IOException("fmt.BlockAlign field inconsistent");
      readId(bis, "data");
      // From here byte_count is the data chunk size, not the array length passed in.
      byte_count = readInt(bis);

      // Cancels a pending finish of an earlier signal before replacing its player.
      playFinishedHandler.removeCallbacks(playFinishedCallback);

      if (null != player) {
        player.stop();
        player.release();
      }
      // Restores settings from any earlier playback before capturing the current ones, so the
      // saved values are the user's.
      restoreVolumeLevel();

      AudioManager audioMgr = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
      ringerMode = audioMgr.getRingerMode();
      vibrateRinger = audioMgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
      vibrateNotification = audioMgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
      if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
        audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      }
      isSpeakerphoneOn = audioMgr.isSpeakerphoneOn();
      audioMgr.setSpeakerphoneOn(true);

      currentVolume = audioMgr.getStreamVolume(STREAM_TYPE);
      float volumeLevelPercent = volumeLevel;
      // If no volume level was provided, use default SONIC_VOLUME_VALUE
      if(Math.abs(volumeLevelPercent) < Float.MIN_NORMAL){
        volumeLevelPercent = SONIC_VOLUME_VALUE;
      }
      // Scaled to the stream's steps, e.g. 50 percent of max 7 rounds to 4.
      int playVolume = (int)Math.round(audioMgr.getStreamMaxVolume(STREAM_TYPE) * volumeLevelPercent / 100.0);
      audioMgr.setStreamVolume(STREAM_TYPE, playVolume, 0);
      // Set only after the volume changes, so a failure before this point leaves nothing to
      // restore.
      volumeNeedsRestore = true;
      changedSettings = true;

      player = new AudioTrack(
        STREAM_TYPE,
        sample_rate,
        2 == channels ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        byte_count,
        AudioTrack.MODE_STATIC);
      disableAllEffects(player.getAudioSessionId(), false);
      // Sample data is assumed to start right after the 44-byte header.
      if (player.write(waveform, WAV_HEADER_LENGTH, byte_count) != byte_count) {
        throw new IOException("AudioTrack.write() did not write all buffer data");
      }

      player.play();

      // Duration = data bytes / (channels*bytes per sample) / rate, e.g. 96000/(1*2)/48000 = 1.0
      // s.
      durationSeconds = (float)(byte_count) / (channels * (bits_per_sample / 8)) / sample_rate;
      playFinishedHandler.postDelayed(playFinishedCallback, (long)(durationSeconds * 1000));

      return SonicResult.SUCCESS.ordinal();
    }
    catch(Exception e) {
      Log.LOGE("playSonicSignal() " + e.getMessage());
      if (changedSettings) {
        restoreVolumeLevel();
      }
      return SonicResult.FAILED.ordinal();
    }
  }

  /**
   * Stops playing sonic signal.
   */
  private static void stopPlaySonicSignal() {
    // Only stops looping; the current pass still plays to its end and the finish callback runs.
    bPlayInLoop = false;
  }


  private static void readId(InputStream str, String id)
    throws IOException
  {
    for (int i = 0; i < id.length(); ++i)
      if (id.charAt(i) != str.read())
        throw new IOException(id + " tag not present");
  }

  private static int readInt(InputStream str)
    throws IOException
  {
    int b1, b2;
    // Little-endian, as WAV fields are; read returns -1 at end of stream and corrupts the value
    // rather than throwing.
    b1 = str.read() | (str.read() << 8);
    b2 = str.read() | (str.read() << 8);
    return b1 | (b2 << 16);
  }

  private static short readShort(InputStream str)
    throws IOException
  {
    int b1 = str.read();
    int b2 = str.read();
    return (short)(b1 | (b2 << 8));
  }

  /**
   * This function is used for notification to core on Sonic Signal playing finished
   *
   * @param [in] bFinishedByCallback Defines what result was attended. Value can be:
   *                                 true   - post. The sonic signal playing was finished by time elapsed
   *                                 false - pre. The sonic signal playing was stopped explicitly by user.
   */
  private static native void    onPlaySonicSignalFinishedJNI(boolean bFinishedByCallback);
}
