/* Native part of TpBitmap: turns a segmentation mask of floats (0..1) into a byte mask (0..255). */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_syviza_teleport_jni_TpBitmap_readHair(JNIEnv *env, jobject self, jfloatArray image) {
    jsize n = (*env)->GetArrayLength(env, image);
    jbyteArray result = (*env)->NewByteArray(env, n);
    jfloat *in = (*env)->GetFloatArrayElements(env, image, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    for (jsize i = 0; i < n; i++) {
        float v = in[i] < 0.0f ? 0.0f : (in[i] > 1.0f ? 1.0f : in[i]);
        out[i] = (jbyte) (unsigned char) (v * 255.0f + 0.5f);
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseFloatArrayElements(env, image, in, JNI_ABORT);
    return result;
}
