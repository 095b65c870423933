/*
 * Stand-in for the game's native engine (libDeliciousWorld.so), which this build leaves out. It
 * implements each native method that the Java side calls, logs each call with its arguments
 * through android.util.Log under the tag "Engine", reports ready through
 * GF2Activity.engineReadyStatic() when it is created, answers key events with false and renders
 * nothing.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring msg = (*env)->NewStringUTF(env, text);

    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void logString(JNIEnv *env, const char *name, jstring value)
{
    char text[1024];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;

    snprintf(text, sizeof text, "%s %s", name, chars ? chars : "null");
    if(chars)
        (*env)->ReleaseStringUTFChars(env, value, chars);
    logCall(env, text);
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeOnCreate(JNIEnv *env, jclass cls, jobject assets, jobject context)
{
    logCall(env, "nativeOnCreate");

    jmethodID ready = (*env)->GetStaticMethodID(env, cls, "engineReadyStatic", "()V");
    (*env)->CallStaticVoidMethod(env, cls, ready);
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeSetPaths(JNIEnv *env, jclass cls, jstring apkDir)
{
    logString(env, "nativeSetPaths", apkDir);
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeOnResume(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnResume");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeOnPause(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnPause");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeOnFocusChanged(JNIEnv *env, jclass cls, jboolean hasFocus)
{
    logCall(env, hasFocus ? "nativeOnFocusChanged true" : "nativeOnFocusChanged false");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface)
{
    logCall(env, surface ? "nativeSetSurface surface" : "nativeSetSurface null");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeDestroySurface(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeDestroySurface");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeRenderOneFrame(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeRenderOneFrame");
}

JNIEXPORT jboolean JNICALL Java_org_bradero_lib_GF2Activity_nativeDispatchKeyEvent(JNIEnv *env, jclass cls, jint action, jint code)
{
    char text[64];

    snprintf(text, sizeof text, "nativeDispatchKeyEvent %d %d", action, code);
    logCall(env, text);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeHardMemoryWarning(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeHardMemoryWarning");
}

JNIEXPORT void JNICALL Java_org_bradero_lib_GF2Activity_nativeProcessPlayfabHardcodedData(JNIEnv *env, jclass cls, jstring extra)
{
    logString(env, "nativeProcessPlayfabHardcodedData", extra);
}

JNIEXPORT void JNICALL Java_org_bradero_lib_TouchListener_nativeOnTouch(JNIEnv *env, jclass cls, jint action, jint pointerId, jfloat x, jfloat y)
{
    char text[128];

    snprintf(text, sizeof text, "nativeOnTouch %d %d %.1f %.1f", action, pointerId, x, y);
    logCall(env, text);
}
