/*
 * Stand-in for the protection layer's native library "eWalQoFVhVbBV" that CustomTabsActivity
 * loads: it only serves unnamed.ContextNativeBridge.initialize(Context) and does nothing with it.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_unnamed_ContextNativeBridge_initialize(JNIEnv *env, jclass cls, jobject context) {
}
