/*
 * Stand-in for the engine's native library: the HTTP session's cookie jar and the request bodies
 * the engine hands to the HTTP layer.
 * - HttpSession.setCookie keeps each cookie the session receives in the engine's session, a
 *   malloc'd text of "uri<TAB>cookie" lines whose address is the session's httpSessionPtr; a
 *   session with no engine session (httpSessionPtr 0, e.g. after cleanUp) keeps nothing.
 * - NativeRequestInputStream serves a body the engine holds: its requestWrapperPtr is a malloc'd
 *   block of the body's length followed by its bytes; reads start at the stream's currentPos.
 * The engine creates those blocks; the functions at the end let the tests do that in its place
 * and read what a session received.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct body {
    jlong size;
    jbyte data[];
};

static jfieldID session_field(JNIEnv *env, jobject session)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, session), "httpSessionPtr", "J");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_network_http_HttpSession_setCookie(JNIEnv *env, jobject self, jstring cookie, jstring uri)
{
    if (cookie == NULL || uri == NULL) {
        return;
    }
    (*env)->MonitorEnter(env, self);
    jfieldID field = session_field(env, self);
    char *jar = (char *) (intptr_t) (*env)->GetLongField(env, self, field);
    if (jar != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, cookie, NULL);
        const char *u = (*env)->GetStringUTFChars(env, uri, NULL);
        size_t length = strlen(jar);
        char *grown = realloc(jar, length + strlen(u) + strlen(c) + 3);
        if (grown != NULL) {
            strcat(strcat(strcat(strcat(grown + length, u), "\t"), c), "\n");
            (*env)->SetLongField(env, self, field, (jlong) (intptr_t) grown);
        }
        (*env)->ReleaseStringUTFChars(env, uri, u);
        (*env)->ReleaseStringUTFChars(env, cookie, c);
    }
    (*env)->MonitorExit(env, self);
}

static struct body *body_of(JNIEnv *env, jobject self)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "requestWrapperPtr", "J");
    return (struct body *) (intptr_t) (*env)->GetLongField(env, self, field);
}

JNIEXPORT jlong JNICALL
Java_com_jaltatia_clientservices_network_http_NativeRequestInputStream_getSize(JNIEnv *env, jobject self)
{
    struct body *b = body_of(env, self);
    return b == NULL ? 0 : b->size;
}

JNIEXPORT jint JNICALL
Java_com_jaltatia_clientservices_network_http_NativeRequestInputStream_readNative(JNIEnv *env, jobject self,
        jbyteArray buffer, jint off, jint len)
{
    struct body *b = body_of(env, self);
    jfieldID pos_field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "currentPos", "J");
    jlong pos = (*env)->GetLongField(env, self, pos_field);
    if (b == NULL || pos >= b->size) {
        return -1;
    }
    jlong count = b->size - pos < len ? b->size - pos : len;
    (*env)->SetByteArrayRegion(env, buffer, off, (jsize) count, b->data + pos);
    return (jint) count;
}

/* For the tests, in the engine's place. */

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_network_http_HttpSessionTest_attachEngineSession(JNIEnv *env, jclass cls, jobject session)
{
    (*env)->SetLongField(env, session, session_field(env, session), (jlong) (intptr_t) calloc(1, 1));
}

JNIEXPORT jstring JNICALL
Java_com_jaltatia_clientservices_network_http_HttpSessionTest_engineCookies(JNIEnv *env, jclass cls, jobject session)
{
    (*env)->MonitorEnter(env, session);
    char *jar = (char *) (intptr_t) (*env)->GetLongField(env, session, session_field(env, session));
    jstring text = jar == NULL ? NULL : (*env)->NewStringUTF(env, jar);
    (*env)->MonitorExit(env, session);
    return text;
}

JNIEXPORT jlong JNICALL
Java_com_jaltatia_clientservices_network_http_HttpSessionTest_engineBody(JNIEnv *env, jclass cls, jbyteArray data)
{
    jsize size = (*env)->GetArrayLength(env, data);
    struct body *b = malloc(sizeof(struct body) + size);
    if (b == NULL) {
        return 0;
    }
    b->size = size;
    (*env)->GetByteArrayRegion(env, data, 0, size, b->data);
    return (jlong) (intptr_t) b;
}
