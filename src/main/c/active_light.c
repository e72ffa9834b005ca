/*
 * libactive_light: active-light verification for ActiveLight.nativeVerify.
 * Normalised cross-correlation between the expected screen colour series and the colour measured
 * on the face, searched over measurement lags up to lagMaxMs.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* NCC of expected[i] against measured[i + lag] over the frames both cover; channel means removed. */
static double ncc_at(const float *e, const float *m, int n, int lag) {
    int i0 = lag < 0 ? -lag : 0, i1 = lag > 0 ? n - lag : n;
    if (i1 - i0 < 3) return 0.0;
    double num = 0.0, se = 0.0, sm = 0.0;
    for (int c = 0; c < 3; c++) {
        double me = 0.0, mm = 0.0;
        for (int i = i0; i < i1; i++) { me += e[i * 3 + c]; mm += m[(i + lag) * 3 + c]; }
        me /= (i1 - i0); mm /= (i1 - i0);
        for (int i = i0; i < i1; i++) {
            double de = e[i * 3 + c] - me, dm = m[(i + lag) * 3 + c] - mm;
            num += de * dm; se += de * de; sm += dm * dm;
        }
    }
    /* A flat series (a replay that ignores the screen) correlates with nothing. */
    if (se < 1e-12 || sm < 1e-12) return 0.0;
    return num / sqrt(se * sm);
}

JNIEXPORT jint JNICALL Java_com_veltezo_capturecore_ActiveLight_nativeVerify(
        JNIEnv *env, jobject thiz, jfloatArray expected, jfloatArray measured, jint n, jfloat fps,
        jint lagMaxMs, jfloat nccMin, jint lagThreshMs, jfloatArray out) {
    if (n < 1 || (*env)->GetArrayLength(env, expected) < n * 3 || (*env)->GetArrayLength(env, measured) < n * 3
            || (*env)->GetArrayLength(env, out) < 2) return 0;
    float *e = (*env)->GetFloatArrayElements(env, expected, NULL);
    float *m = (*env)->GetFloatArrayElements(env, measured, NULL);
    int maxLag = fps > 0 ? (int) lround(lagMaxMs * fps / 1000.0) : 0;
    double best = -2.0;
    int bestLag = 0;
    for (int lag = -maxLag; lag <= maxLag; lag++) {
        double v = ncc_at(e, m, n, lag);
        /* Ties go to the smaller |lag|. */
        if (v > best || (v == best && abs(lag) < abs(bestLag))) { best = v; bestLag = lag; }
    }
    (*env)->ReleaseFloatArrayElements(env, expected, e, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, measured, m, JNI_ABORT);
    float res[2] = {(float) best, fps > 0 ? (float) (bestLag * 1000.0 / fps) : 0.0f};
    (*env)->SetFloatArrayRegion(env, out, 0, 2, res);
    return best >= nccMin && fabsf(res[1]) <= lagThreshMs ? 1 : 0;
}
