/*
 * Stand-in for the engine's native video side: the capture source the cameras feed, the desk
 * phone's own camera (VantageCapturer), and the engine's end of the hardware encoder and decoder.
 * Each object's peer is one calloc'd block of named values kept in its mNativeStorage field
 * (freed by NativeObject.destroyNativeObject in common.c); a call on a 0 peer does nothing.
 * It keeps formats, rotations, sink and parameters, counts frames and keeps the last timestamp;
 * it writes one raw frame into an encoder input buffer (no more than the buffer holds), gives the
 * decoder one access unit per input buffer, and consumes the codecs' output.
 * VideoProbe_value is test-only: it reads a named value of a peer.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum {
    IN_FOURCC, IN_WIDTH, IN_HEIGHT, OUT_FOURCC, OUT_WIDTH, OUT_HEIGHT, OUT_ROTATE,
    DEVICE_ROTATION, SENSOR_ROTATION, FRAMES, LAST_TIMESTAMP, PLANE_BYTES,
    FPS, RUNNING, CODEC_TYPE, WIDTH, HEIGHT, BIT_RATE, PROFILE, LEVEL, COLOR,
    LEFT, TOP, RIGHT, BOTTOM, IN_UNITS, OUT_FRAMES, OUT_BYTES,
    SLOT_COUNT
};

static const char *slot_names[SLOT_COUNT] = {
    "inFourcc", "inWidth", "inHeight", "outFourcc", "outWidth", "outHeight", "outRotate",
    "deviceRotation", "sensorRotation", "frames", "lastTimestamp", "planeBytes",
    "fps", "running", "codecType", "width", "height", "bitRate", "profile", "level", "color",
    "left", "top", "right", "bottom", "inUnits", "outFrames", "outBytes"
};

struct peer {
    jlong slot[SLOT_COUNT];
    jobject ref;   /* global ref: the capture source's sink, the capturer's source, the encoder's decoder */
};

static jboolean has_lib_media_ndk;

static jfieldID storage_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeStorage", "J");
}

static struct peer *peer_of(JNIEnv *env, jobject self)
{
    return (struct peer *) (intptr_t) (*env)->GetLongField(env, self, storage_field(env, self));
}

static void create_peer(JNIEnv *env, jobject self)
{
    struct peer *p = calloc(1, sizeof(struct peer));
    (*env)->SetLongField(env, self, storage_field(env, self), (jlong) (intptr_t) p);
}

static void set_ref(JNIEnv *env, struct peer *p, jobject obj)
{
    if (p->ref != NULL) {
        (*env)->DeleteGlobalRef(env, p->ref);
    }
    p->ref = (obj != NULL) ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void set_buffer_info(JNIEnv *env, jobject info, jint offset, jint size, jlong timeUs, jint flags)
{
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), "set", "(IIJI)V");
    (*env)->CallVoidMethod(env, info, set, offset, size, timeUs, flags);
}

static jint buffer_info_size(JNIEnv *env, jobject info)
{
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "size", "I"));
}

/* ---- capture/VideoCaptureSource ---- */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_initIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_createNativeObject(JNIEnv *env, jobject self)
{
    create_peer(env, self);
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_setLocalVideoSink(JNIEnv *env, jobject self, jobject sink)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        set_ref(env, p, sink);
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_setVideoDeviceRotation(JNIEnv *env, jobject self, jint deviceRotation, jint sensorRotation)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[DEVICE_ROTATION] = deviceRotation;
        p->slot[SENSOR_ROTATION] = sensorRotation;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_setVideoInputFormat(JNIEnv *env, jobject self, jint fourcc, jint width, jint height)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[IN_FOURCC] = fourcc;
        p->slot[IN_WIDTH] = width;
        p->slot[IN_HEIGHT] = height;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_setVideoOutputFormat(JNIEnv *env, jobject self, jint fourcc, jint width, jint height, jboolean rotate)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[OUT_FOURCC] = fourcc;
        p->slot[OUT_WIDTH] = width;
        p->slot[OUT_HEIGHT] = height;
        p->slot[OUT_ROTATE] = rotate;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_handleVideoFrame(JNIEnv *env, jobject self, jbyteArray bytes, jlong timestamp)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[FRAMES]++;
        p->slot[LAST_TIMESTAMP] = timestamp;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VideoCaptureSource_handleVideoFramePlanes(JNIEnv *env, jobject self,
        jobject plane0, jint rowStride0, jint colStride0, jobject plane1, jint rowStride1, jint colStride1,
        jobject plane2, jint rowStride2, jint colStride2, jlong timestamp)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        /* The planes are direct buffers valid during this call only; their capacity is what arrived. */
        p->slot[PLANE_BYTES] = (*env)->GetDirectBufferCapacity(env, plane0)
                + (*env)->GetDirectBufferCapacity(env, plane1) + (*env)->GetDirectBufferCapacity(env, plane2);
        p->slot[FRAMES]++;
        p->slot[LAST_TIMESTAMP] = timestamp;
    }
}

/* ---- capture/VantageCapturer: the desk phone's own camera ---- */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_initIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_createNativeObject(JNIEnv *env, jobject self)
{
    create_peer(env, self);
}

JNIEXPORT jboolean JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_initialize(JNIEnv *env, jobject self)
{
    return peer_of(env, self) != NULL;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_setVideoCaptureSource(JNIEnv *env, jobject self, jobject source)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        set_ref(env, p, source);
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_setVideoParams(JNIEnv *env, jobject self,
        jint fps, jint inWidth, jint inHeight, jint outWidth, jint outHeight, jboolean rotate)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[FPS] = fps;
        p->slot[IN_WIDTH] = inWidth;
        p->slot[IN_HEIGHT] = inHeight;
        p->slot[OUT_WIDTH] = outWidth;
        p->slot[OUT_HEIGHT] = outHeight;
        p->slot[OUT_ROTATE] = rotate;
    }
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_startCamera(JNIEnv *env, jobject self)
{
    struct peer *p = peer_of(env, self);
    if (p == NULL) {
        return -1;
    }
    p->slot[RUNNING] = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_stopCamera(JNIEnv *env, jobject self)
{
    struct peer *p = peer_of(env, self);
    if (p == NULL) {
        return -1;
    }
    p->slot[RUNNING] = 0;
    return 0;
}

/* The requested rates are the ones given while the camera runs; the stand-in makes no frames. */
static jint requested_rate(JNIEnv *env, jobject self)
{
    struct peer *p = peer_of(env, self);
    return (p != NULL && p->slot[RUNNING]) ? (jint) p->slot[FPS] : 0;
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_getRequestedCaptureFrameRate(JNIEnv *env, jobject self)
{
    return requested_rate(env, self);
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_getRequestedDeliverFrameRate(JNIEnv *env, jobject self)
{
    return requested_rate(env, self);
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_getMeasuredCaptureFrameRate(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_media_capture_VantageCapturer_getMeasuredDeliverFrameRate(JNIEnv *env, jobject self)
{
    return 0;
}

/* ---- codec/VideoCodecInfo ---- */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoCodecInfo_initIDs(JNIEnv *env, jclass cls, jboolean hasLibMediaNdk)
{
    has_lib_media_ndk = hasLibMediaNdk;
}

/* ---- codec/VideoEncoder: the engine hands raw frames in and takes the encoded output ---- */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_initIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_createNativeObject(JNIEnv *env, jobject self, jint type, jstring format, jstring driver)
{
    create_peer(env, self);
    peer_of(env, self)->slot[CODEC_TYPE] = type;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_setVideoDecoder(JNIEnv *env, jobject self, jobject decoder)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        set_ref(env, p, decoder);
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_handleFormatChange(JNIEnv *env, jobject self, jstring format,
        jint width, jint height, jint bitRate, jint fps, jint profile, jint level)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[WIDTH] = width;
        p->slot[HEIGHT] = height;
        p->slot[BIT_RATE] = bitRate;
        p->slot[FPS] = fps;
        p->slot[PROFILE] = profile;
        p->slot[LEVEL] = level;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_handleInputBuffer(JNIEnv *env, jobject self, jint colorFormat,
        jint width, jint height, jobject buffer, jobject info)
{
    struct peer *p = peer_of(env, self);
    if (p == NULL) {
        return;
    }
    /* One YUV 4:2:0 frame, clamped to what the buffer holds, filled with the frame number. */
    jlong frameSize = (jlong) width * height * 3 / 2;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    jint size = (jint) (frameSize < capacity ? frameSize : capacity);
    memset((*env)->GetDirectBufferAddress(env, buffer), (int) (p->slot[IN_UNITS] & 0xff), size);
    jlong fps = p->slot[FPS] > 0 ? p->slot[FPS] : 30;
    set_buffer_info(env, info, 0, size, p->slot[IN_UNITS] * 1000000 / fps, 0);
    p->slot[IN_UNITS]++;
    p->slot[COLOR] = colorFormat;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoEncoder_handleOutputBuffer(JNIEnv *env, jobject self, jobject buffer, jobject info)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[OUT_FRAMES]++;
        p->slot[OUT_BYTES] += buffer_info_size(env, info);
    }
}

/* ---- codec/VideoDecoder: the engine hands access units in and takes the decoded frames ---- */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoDecoder_initIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoDecoder_createNativeObject(JNIEnv *env, jobject self, jint type, jstring format, jstring driver)
{
    create_peer(env, self);
    peer_of(env, self)->slot[CODEC_TYPE] = type;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoDecoder_handleInputBuffer(JNIEnv *env, jobject self, jobject buffer, jobject info)
{
    struct peer *p = peer_of(env, self);
    if (p == NULL) {
        return;
    }
    /* One access unit: an Annex B start code and an IDR slice header byte, then the unit number. */
    unsigned char unit[] = { 0, 0, 0, 1, 0x65, (unsigned char) p->slot[IN_UNITS] };
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    jint size = (jint) (sizeof unit < capacity ? sizeof unit : capacity);
    memcpy((*env)->GetDirectBufferAddress(env, buffer), unit, size);
    set_buffer_info(env, info, 0, size, p->slot[IN_UNITS] * 1000000 / 30, 0);
    p->slot[IN_UNITS]++;
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoDecoder_handleOutputFormatChanged(JNIEnv *env, jobject self, jint color,
        jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[COLOR] = color;
        p->slot[WIDTH] = width;
        p->slot[HEIGHT] = height;
        p->slot[LEFT] = left;
        p->slot[TOP] = top;
        p->slot[RIGHT] = right;
        p->slot[BOTTOM] = bottom;
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_codec_VideoDecoder_handleOutputBuffer(JNIEnv *env, jobject self, jobject buffer, jobject info,
        jint color, jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    struct peer *p = peer_of(env, self);
    if (p != NULL) {
        p->slot[OUT_FRAMES]++;
        p->slot[OUT_BYTES] += buffer_info_size(env, info);
    }
}

/* ---- test-only: read a named value of a video object's peer (-1 for none) ---- */

JNIEXPORT jlong JNICALL
Java_com_jaltatia_clientservices_media_gui_VideoProbe_value(JNIEnv *env, jclass cls, jobject owner, jstring name)
{
    struct peer *p = peer_of(env, owner);
    const char *key = (*env)->GetStringUTFChars(env, name, NULL);
    jlong value = -1;
    for (int i = 0; p != NULL && i < SLOT_COUNT; i++) {
        if (strcmp(key, slot_names[i]) == 0) {
            value = p->slot[i];
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, key);
    return value;
}

JNIEXPORT jobject JNICALL
Java_com_jaltatia_clientservices_media_gui_VideoProbe_ref(JNIEnv *env, jclass cls, jobject owner)
{
    struct peer *p = peer_of(env, owner);
    return (p != NULL && p->ref != NULL) ? (*env)->NewLocalRef(env, p->ref) : NULL;
}
