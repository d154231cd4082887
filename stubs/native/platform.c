/*
 * Stand-in for the engine's native library: the platform calls (configuration initialisers, the
 * download cancel, the system-event notifications). The engine would read the configuration
 * objects and act on the events; this stand-in keeps a record of each call it receives, one line
 * each, which a test reads and empties through PlatformNativeLog.take().
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t record_lock = PTHREAD_MUTEX_INITIALIZER;
static char *record;
static size_t record_length;

static void keep(const char *entry)
{
    size_t n = strlen(entry);
    pthread_mutex_lock(&record_lock);
    char *grown = realloc(record, record_length + n + 2);
    if (grown != NULL) {
        record = grown;
        memcpy(record + record_length, entry, n);
        record_length += n;
        record[record_length++] = '\n';
        record[record_length] = '\0';
    }
    pthread_mutex_unlock(&record_lock);
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_user_UserConfiguration_initializeWithNativeConfiguration(JNIEnv *env, jobject self)
{
    keep("UserConfiguration");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_common_SecurityPolicyConfiguration_initializeWithNativeConfiguration(JNIEnv *env, jobject self)
{
    keep("SecurityPolicyConfiguration");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_provider_unifiedportal_UnifiedPortalConfiguration_initializeWithNativeConfiguration(JNIEnv *env, jobject self)
{
    keep("UnifiedPortalConfiguration");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_common_ConnectionPolicy_initializeWithNativeConnectionPolicy(JNIEnv *env, jobject self)
{
    keep("ConnectionPolicy");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_downloadservice_DownloadWatcherImpl_nativeCancel(JNIEnv *env, jobject self,
        jlong watcher, jstring url, jlong request_id)
{
    const char *chars = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    const char *text = chars != NULL ? chars : "null";
    size_t size = strlen(text) + 64;
    char *entry = malloc(size);
    if (entry != NULL) {
        snprintf(entry, size, "cancel %lld %s %lld", (long long) watcher, text, (long long) request_id);
        keep(entry);
        free(entry);
    }
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_provider_systemeventsmonitor_SystemEventsMonitorImpl_nativeNotifyApplicationVisible(JNIEnv *env, jobject self)
{
    keep("visible");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_provider_systemeventsmonitor_SystemEventsMonitorImpl_nativeNotifyApplicationNotVisible(JNIEnv *env, jobject self)
{
    keep("notVisible");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_provider_systemeventsmonitor_SystemEventsMonitorImpl_nativeNotifyUserActive(JNIEnv *env, jobject self)
{
    keep("userActive");
}

JNIEXPORT void JNICALL
Java_com_jaltatia_clientservices_provider_systemeventsmonitor_SystemEventsMonitorImpl_nativeNotifyDevicePowerOff(JNIEnv *env, jobject self)
{
    keep("powerOff");
}

/* Test-only: the calls received since the last take, one line each; the record is emptied. */
JNIEXPORT jstring JNICALL
Java_com_jaltatia_clientservices_PlatformNativeLog_take(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&record_lock);
    jstring taken = (*env)->NewStringUTF(env, record != NULL ? record : "");
    free(record);
    record = NULL;
    record_length = 0;
    pthread_mutex_unlock(&record_lock);
    return taken;
}
