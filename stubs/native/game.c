/*
 * Stand-in for the native game, libgame.so (an engine that is not rebuilt here). It logs what the
 * Java side hands it through android.util.Log, under the tag "game", and keeps no state: each
 * Robolectric test loads its own copy into the one JVM, and a native method may bind to any copy.
 */
#include <jni.h>
#include <stdio.h>

static void logd(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, message));
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)";
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_meldalia_client_GameActivity_setDeviceConfiguration(
        JNIEnv *env, jclass cls, jstring os_ver, jstring dev_name, jstring uuid, jint disp_px_width,
        jint disp_px_height, jfloat disp_inch_width, jfloat disp_inch_height, jstring user_agent, jlong ram) {
    const char *os = chars(env, os_ver), *dev = chars(env, dev_name), *id = chars(env, uuid), *ua = chars(env, user_agent);
    char message[2048];
    snprintf(message, sizeof message,
             "setDeviceConfiguration os=%s device=%s uuid=%s pixels=%dx%d inches=%.2fx%.2f user_agent=%s ram=%lld",
             os, dev, id, (int) disp_px_width, (int) disp_px_height, disp_inch_width, disp_inch_height, ua, (long long) ram);
    logd(env, message);
    release(env, os_ver, os);
    release(env, dev_name, dev);
    release(env, uuid, id);
    release(env, user_agent, ua);
}

JNIEXPORT void JNICALL Java_com_meldalia_client_GameWebView_initModalFormFieldJNI(JNIEnv *env, jclass cls, jobject web_view) {
    logd(env, web_view ? "initModalFormFieldJNI: web form received" : "initModalFormFieldJNI: no web form");
}

JNIEXPORT void JNICALL Java_com_meldalia_client_GameWebView_WebFormCallback(JNIEnv *env, jclass cls, jstring url) {
    const char *u = chars(env, url);
    char message[2048];
    snprintf(message, sizeof message, "WebFormCallback %s", u);
    logd(env, message);
    release(env, url, u);
}
