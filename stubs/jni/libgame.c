/*
 * Stand-in for the game's native side (the game's library, here "game", loaded with
 * System.loadLibrary as the game loads its own): receives
 * CWebViewPluginInterfaceNative.callNativeCallback(long, String) and prints the function pointer
 * and the event on System.out. The pointer is not called: no game function lives at it here.
 * It also receives the static native On* callbacks of Monetisation, PrivacyCore and
 * PlayAgeSignalsFacade (the routes taken with a null listener) and prints each one's name and
 * arguments in order, as "game native Class.Method(arg, arg, ...)".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdarg.h>
#include <string.h>

/* A Java string as a new C string ("null" for null); the caller frees it. */
static char *text(JNIEnv *env, jstring value) {
    if (!value) return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Prints one line, formatted as printf does, on System.out, so that what Java code captures there
 * holds it too. */
static void say(JNIEnv *env, const char *format, ...) {
    va_list args, again;
    va_start(args, format);
    va_copy(again, args);
    int size = vsnprintf(NULL, 0, format, args) + 1;
    va_end(args);
    char *line = malloc(size);
    vsnprintf(line, size, format, again);
    va_end(again);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
    free(line);
}

JNIEXPORT void JNICALL Java_com_calranor_webview_CWebViewPluginInterfaceNative_callNativeCallback(
        JNIEnv *env, jclass cls, jlong functionPointer, jstring event) {
    char *event_text = text(env, event);
    say(env, "game native callback 0x%llx: %s", (unsigned long long) functionPointer, event_text);
    free(event_text);
}

#define MONETISATION(name) Java_com_calranor_orion_monetisationcore_Monetisation_##name
#define PRIVACY(name) Java_com_calranor_orion_privacycore_PrivacyCore_##name

/* One macro per signature shape: (int, String, String), (int, String, String, String),
 * (boolean), (String, boolean), (String, String), (String, int). Each prints
 * "game native <callback>(<arguments>)". */
#define CALL(callback, arguments) "game native " callback "(" arguments ")"
#define ISS(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jint a, jstring b, jstring c) { \
    char *sb = text(env, b), *sc = text(env, c); \
    say(env, CALL(callback, "%d, %s, %s"), (int) a, sb, sc); free(sb); free(sc); }
#define ISSS(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jint a, jstring b, jstring c, jstring d) { \
    char *sb = text(env, b), *sc = text(env, c), *sd = text(env, d); \
    say(env, CALL(callback, "%d, %s, %s, %s"), (int) a, sb, sc, sd); free(sb); free(sc); free(sd); }
#define Z(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jboolean a) { \
    say(env, CALL(callback, "%s"), a ? "true" : "false"); }
#define SZ(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jstring a, jboolean b) { \
    char *sa = text(env, a); say(env, CALL(callback, "%s, %s"), sa, b ? "true" : "false"); free(sa); }
#define SS(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jstring a, jstring b) { \
    char *sa = text(env, a), *sb = text(env, b); say(env, CALL(callback, "%s, %s"), sa, sb); free(sa); free(sb); }
#define SI(function, callback) JNIEXPORT void JNICALL function(JNIEnv *env, jclass cls, jstring a, jint b) { \
    char *sa = text(env, a); say(env, CALL(callback, "%s, %d"), sa, (int) b); free(sa); }

ISS(MONETISATION(OnInitialised), "Monetisation.OnInitialised")
ISS(MONETISATION(OnInventoryReceived), "Monetisation.OnInventoryReceived")
ISS(MONETISATION(OnProductPurchased), "Monetisation.OnProductPurchased")
ISS(MONETISATION(OnTransactionFinished), "Monetisation.OnTransactionFinished")
ISSS(MONETISATION(OnProductConsumed), "Monetisation.OnProductConsumed")
ISS(MONETISATION(OnPendingPurchases), "Monetisation.OnPendingPurchases")
ISS(MONETISATION(OnPurchases), "Monetisation.OnPurchases")
ISS(MONETISATION(OnValidatePurchase), "Monetisation.OnValidatePurchase")
ISS(MONETISATION(OnDynamicStoreProductsReceived), "Monetisation.OnDynamicStoreProductsReceived")
ISS(MONETISATION(OnDynamicStoreFeedReceived), "Monetisation.OnDynamicStoreFeedReceived")
ISS(MONETISATION(OnHoustonSubscriptionsReceived), "Monetisation.OnHoustonSubscriptionsReceived")
ISS(MONETISATION(OnValidatePurchaseV2), "Monetisation.OnValidatePurchaseV2")
ISS(MONETISATION(OnCodashopTransactionsReceived), "Monetisation.OnCodashopTransactionsReceived")
ISS(MONETISATION(OnCodashopTransactionConsumed), "Monetisation.OnCodashopTransactionConsumed")
ISS(MONETISATION(OnCodashopPurchaseSimulated), "Monetisation.OnCodashopPurchaseSimulated")
Z(MONETISATION(OnInAppMessageReceived), "Monetisation.OnInAppMessageReceived")
SZ(MONETISATION(OnProductOwnershipChecked), "Monetisation.OnProductOwnershipChecked")
ISS(MONETISATION(OnPurchaseCompleted), "Monetisation.OnPurchaseCompleted")

SS(PRIVACY(OnNativeInitialized), "PrivacyCore.OnNativeInitialized")
SI(PRIVACY(OnNativeDeleteAccountRequested), "PrivacyCore.OnNativeDeleteAccountRequested")
SI(PRIVACY(OnNativeDeleteAccountCancelled), "PrivacyCore.OnNativeDeleteAccountCancelled")
SI(PRIVACY(OnNativeAccountRegistered), "PrivacyCore.OnNativeAccountRegistered")
SI(PRIVACY(OnNativeConsentCheckReceived), "PrivacyCore.OnNativeConsentCheckReceived")

JNIEXPORT void JNICALL Java_com_calranor_orion_privacycore_playagesignals_PlayAgeSignalsFacade_OnNativePlayAgeSignalsReceived(
        JNIEnv *env, jclass cls, jint ageLower, jint ageUpper, jstring installId, jint userStatus) {
    char *id = text(env, installId);
    say(env, CALL("PlayAgeSignalsFacade.OnNativePlayAgeSignalsReceived", "%d, %d, %s, %d"),
            (int) ageLower, (int) ageUpper, id, (int) userStatus);
    free(id);
}
