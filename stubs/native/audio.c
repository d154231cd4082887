/*
 * Stand-in for the engine's native audio: the JNI functions of AndroidAudioInterface,
 * AudioEffectSoftware, AndroidMediaDriver and the sonic AudioSystemHelper.
 * They keep what is set and give it back, and count the frames and calls the engine receives.
 * Per-object state lives in one malloc'd block held in the object's mNativeStorage field
 * (AndroidAudioInterface's is NativeObject's, freed by its destroy); a zero handle is a no-op.
 * The functions named after test classes are test-only read-backs of what the engine received.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>

static jfieldID storage_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeStorage", "J");
}

static void *storage(JNIEnv *env, jobject self)
{
    return (void *) (intptr_t) (*env)->GetLongField(env, self, storage_field(env, self));
}

static void set_storage(JNIEnv *env, jobject self, void *peer)
{
    (*env)->SetLongField(env, self, storage_field(env, self), (jlong) (intptr_t) peer);
}

/* ---- AndroidAudioInterface: the engine's audio controls ---- */

struct audio_interface {
    jlong engine;
    jboolean audio_mute;
    jboolean speaker_mute;
    jint dscp;
};

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_createNativeObject(JNIEnv *env, jobject self, jlong engine)
{
    struct audio_interface *peer = calloc(1, sizeof *peer);
    peer->engine = engine;
    set_storage(env, self, peer);
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_setAudioMute(JNIEnv *env, jobject self, jboolean muted)
{
    struct audio_interface *peer = storage(env, self);
    if (peer) {
        peer->audio_mute = muted;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_getAudioMute(JNIEnv *env, jobject self)
{
    struct audio_interface *peer = storage(env, self);
    return peer ? peer->audio_mute : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_setSpeakerMute(JNIEnv *env, jobject self, jboolean muted)
{
    struct audio_interface *peer = storage(env, self);
    if (peer) {
        peer->speaker_mute = muted;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_getSpeakerMute(JNIEnv *env, jobject self)
{
    struct audio_interface *peer = storage(env, self);
    return peer ? peer->speaker_mute : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_jaltatia_clientservices_media_AndroidAudioInterface_setDscp(JNIEnv *env, jobject self, jint dscp)
{
    struct audio_interface *peer = storage(env, self);
    if (!peer) {
        return JNI_FALSE;
    }
    peer->dscp = dscp;
    return JNI_TRUE;
}

/* ---- AudioEffectSoftware: the engine's software voice processing ---- */

struct software_effects {
    jlong engine;
    jint agc_mode;
    jboolean agc_limiter;
    jint agc_target_level;
    jint agc_compression_gain;
    jint ec_mode;
    jint ec_mobile_mode;
    jint ns_mode;
    jint acoustic_profile_mode;
};

#define EFFECT_NO_STORAGE (-1)

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeInit(JNIEnv *env, jobject self, jlong engine)
{
    struct software_effects *peer = calloc(1, sizeof *peer);
    peer->engine = engine;
    set_storage(env, self, peer);
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeClose(JNIEnv *env, jobject self)
{
    free(storage(env, self));
    set_storage(env, self, NULL);
}

static jint set_mode(JNIEnv *env, jobject self, size_t offset, jint mode)
{
    char *peer = storage(env, self);
    if (!peer) {
        return EFFECT_NO_STORAGE;
    }
    *(jint *) (peer + offset) = mode;
    return 0;
}

static jint get_mode(JNIEnv *env, jobject self, size_t offset, jintArray out)
{
    char *peer = storage(env, self);
    if (!peer) {
        return EFFECT_NO_STORAGE;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 1, (jint *) (peer + offset));
    return 0;
}

#define MODE_PAIR(Name, field) \
    JNIEXPORT jint JNICALL \
    Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeSet##Name(JNIEnv *env, jobject self, jint mode) \
    { \
        return set_mode(env, self, offsetof(struct software_effects, field), mode); \
    } \
    JNIEXPORT jint JNICALL \
    Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeGet##Name(JNIEnv *env, jobject self, jintArray mode) \
    { \
        return get_mode(env, self, offsetof(struct software_effects, field), mode); \
    }

MODE_PAIR(AutomaticGainControlMode, agc_mode)
MODE_PAIR(EchoCancellationMode, ec_mode)
MODE_PAIR(EchoCancellationMobileMode, ec_mobile_mode)
MODE_PAIR(NoiseSuppressionMode, ns_mode)
MODE_PAIR(AcousticProfileMode, acoustic_profile_mode)

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeSetAutomaticGainControlConfiguration(
        JNIEnv *env, jobject self, jboolean limiter, jint target_level, jint compression_gain)
{
    struct software_effects *peer = storage(env, self);
    if (!peer) {
        return EFFECT_NO_STORAGE;
    }
    peer->agc_limiter = limiter;
    peer->agc_target_level = target_level;
    peer->agc_compression_gain = compression_gain;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_AudioEffectSoftware_nativeGetAutomaticGainControlConfiguration(
        JNIEnv *env, jobject self, jbooleanArray limiter, jintArray target_level, jintArray compression_gain)
{
    struct software_effects *peer = storage(env, self);
    if (!peer) {
        return EFFECT_NO_STORAGE;
    }
    (*env)->SetBooleanArrayRegion(env, limiter, 0, 1, &peer->agc_limiter);
    (*env)->SetIntArrayRegion(env, target_level, 0, 1, &peer->agc_target_level);
    (*env)->SetIntArrayRegion(env, compression_gain, 0, 1, &peer->agc_compression_gain);
    return 0;
}

/* ---- AndroidMediaDriver: recorded frames handed to the engine ---- */

static jint recorded_frames;
static jlong recorded_byte_sum;

/*
 * The driver never sets its storage, so the engine counts frames for the process. Each frame is
 * read from the driver's direct buffer _recBuffer, as the engine reads it.
 */
JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_AndroidMediaDriver_nativeRecordBufferReady(JNIEnv *env, jobject self, jlong storage)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_recBuffer", "Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->GetObjectField(env, self, field);
    const unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
    jlong length = (*env)->GetDirectBufferCapacity(env, buffer);
    for (jlong i = 0; bytes && i < length; i++) {
        recorded_byte_sum += bytes[i];
    }
    recorded_frames++;
    return 0;
}

/* Test-only read-backs of the recorded frames. */
JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_AndroidMediaDriverTest_recordedFrames(JNIEnv *env, jclass cls)
{
    return recorded_frames;
}

JNIEXPORT jlong JNICALL
Java_com_jaltatia_clientservices_media_AndroidMediaDriverTest_recordedByteSum(JNIEnv *env, jclass cls)
{
    return recorded_byte_sum;
}

/* ---- AudioSystemHelper: the end of a sonic signal ---- */

static jint sonic_finished_calls;
static jboolean sonic_finished_last;

JNIEXPORT void JNICALL
Java_com_jaltatia_sonic_AudioSystemHelper_onPlaySonicSignalFinishedJNI(JNIEnv *env, jclass cls, jboolean by_callback)
{
    sonic_finished_calls++;
    sonic_finished_last = by_callback;
}

/* Test-only read-backs of the finish calls. */
JNIEXPORT jint JNICALL
Java_com_jaltatia_sonic_AudioSystemHelperTest_finishedCalls(JNIEnv *env, jclass cls)
{
    return sonic_finished_calls;
}

JNIEXPORT jboolean JNICALL
Java_com_jaltatia_sonic_AudioSystemHelperTest_lastFinishedByCallback(JNIEnv *env, jclass cls)
{
    return sonic_finished_last;
}
