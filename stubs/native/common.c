/*
 * Stand-in for the engine's native library: what the media objects share.
 * A NativeObject keeps its native peer, a block from malloc, in its long field mNativeStorage;
 * destroy frees it and sets the field to 0, so later native calls on the object are no-ops.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_media_gui_NativeObject_destroyNativeObject(JNIEnv *env, jobject self)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeStorage", "J");
    void *peer = (void *) (intptr_t) (*env)->GetLongField(env, self, field);
    free(peer);
    (*env)->SetLongField(env, self, field, 0);
}
