/*
 * Stand-in for the native licence library "jglicense" that LicenseBridge loads. The maker's
 * library and its key can't be had, so this one refuses every licence code:
 * - nativeVerifierKey gives a well-formed EC P-256 public key (X.509, Base64) whose private half
 *   was thrown away when it was made and is kept nowhere, so no signature ever verifies;
 * - nativeGuard always answers false.
 * The 5-day trial in LicenseBridge runs as written. build/android.sh compiles this file with the
 * machine's gcc.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_solvibex_gestorlocal_ui_LicenseBridge_nativeVerifierKey(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env,
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE24tszQ0GJxknJtEFzA2+lNaeA7lgPPga8s2VngAZvc4GBISZL9SuTxwRnvPtNvePudycBHyWrm62r61ZB5p13w==");
}

JNIEXPORT jboolean JNICALL
Java_com_solvibex_gestorlocal_ui_LicenseBridge_nativeGuard(JNIEnv *env, jclass cls, jstring fingerprint,
        jstring deviceId, jlong issuedAt, jlong expiresAt, jlong now) {
    (void) env; (void) cls; (void) fingerprint; (void) deviceId; (void) issuedAt; (void) expiresAt; (void) now;
    return JNI_FALSE;
}
