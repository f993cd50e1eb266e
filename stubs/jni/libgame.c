/*
 * Stand-in for the game's native side (the game's library, here "game", loaded with
 * System.loadLibrary as the game loads its own): receives
 * CWebViewPluginInterfaceNative.callNativeCallback(long, String) and prints the function pointer
 * and the event on System.out. The pointer is not called: no game function lives at it here.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_calranor_webview_CWebViewPluginInterfaceNative_callNativeCallback(
        JNIEnv *env, jclass cls, jlong functionPointer, jstring event) {
    const char *text = event ? (*env)->GetStringUTFChars(env, event, NULL) : "null";
    size_t size = strlen(text) + 64;
    char *line = malloc(size);
    snprintf(line, size, "game native callback 0x%llx: %s", (unsigned long long) functionPointer, text);
    if (event) (*env)->ReleaseStringUTFChars(env, event, text);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
    free(line);
}
