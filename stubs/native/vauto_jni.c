/*
 * Stand-in for libvauto_jni.so, the native bridge of the "vauto" (BET1) engine
 * (tts.vocalizer.engine.VautoNative); a device, not rebuilt: it starts no worker process.
 * create() reads the voices of the pack header at configPath, select() picks one by name,
 * params() sets the peak amplitude and the base pitch in Hz, speak() renders the stand-in
 * waveform (standin.h) of the UTF-8 text through VautoPcmCallback.pcm(bytes, rate), and stop()
 * ends it from any thread. Returns 0 for success, 1 when stopped, negative for errors.
 */
#include "standin.h"
#include <stdint.h>

typedef struct {
    sv_voice voices[SV_MAX_VOICES];
    int count, selected, peak, pitch_hz;
    volatile int stop;
} bridge;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_tts_vocalizer_engine_VautoNative_##name
#define BRIDGE(h) ((bridge *) (intptr_t) (h))

FN(jlong, create)(JNIEnv *env, jobject self, jstring executable, jstring root, jstring config) {
    if (!config) return 0;
    bridge *b = calloc(1, sizeof(bridge));
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    b->count = sv_parse_file(path, b->voices, SV_MAX_VOICES);
    (*env)->ReleaseStringUTFChars(env, config, path);
    if (b->count == 0) {
        free(b);
        return 0;
    }
    b->selected = -1;
    b->peak = 9600;
    b->pitch_hz = 200;
    return (jlong) (intptr_t) b;
}

FN(jint, select)(JNIEnv *env, jobject self, jlong handle, jstring language, jstring voice, jstring neural, jint quality) {
    if (!handle || !voice) return -1;
    const char *name = (*env)->GetStringUTFChars(env, voice, NULL);
    int found = sv_find(BRIDGE(handle)->voices, BRIDGE(handle)->count, name);
    (*env)->ReleaseStringUTFChars(env, voice, name);
    if (found < 0) return -2;
    BRIDGE(handle)->selected = found;
    return 0;
}

FN(jint, params)(JNIEnv *env, jobject self, jlong handle, jint peak, jint pitch_hz) {
    if (!handle || peak < 0 || pitch_hz <= 0) return -1;
    BRIDGE(handle)->peak = peak > 32767 ? 32767 : peak;
    BRIDGE(handle)->pitch_hz = pitch_hz;
    return 0;
}

typedef struct { JNIEnv *env; jobject callback; jmethodID pcm; int rate; } upcall_ctx;

static int emit(void *p, const short *pcm, int frames) {
    upcall_ctx *c = p;
    JNIEnv *env = c->env;
    jbyteArray bytes = sv_bytes(env, pcm, frames);
    jint rc = (*env)->CallIntMethod(env, c->callback, c->pcm, bytes, c->rate);
    (*env)->DeleteLocalRef(env, bytes);
    return (*env)->ExceptionCheck(env) ? -3 : rc;
}

FN(jint, speak)(JNIEnv *env, jobject self, jlong handle, jbyteArray text, jobject callback) {
    if (!handle || !text || !callback) return -1;
    bridge *b = BRIDGE(handle);
    if (b->selected < 0) return -2;
    b->stop = 0;
    int n = (*env)->GetArrayLength(env, text);
    jbyte *utf8 = (*env)->GetByteArrayElements(env, text, NULL);
    unsigned *cps = malloc(sizeof(unsigned) * (size_t) (n + 1));
    n = sv_utf8((const unsigned char *) utf8, n, cps);
    (*env)->ReleaseByteArrayElements(env, text, utf8, JNI_ABORT);
    sv_tone tone = sv_tone_of(b->voices[b->selected].sample_rate, 100, 100, 100);
    tone.base_hz = b->pitch_hz;
    tone.amplitude = b->peak;
    upcall_ctx c = {env, callback, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "pcm", "([BI)I"),
                    tone.sample_rate};
    int rc = sv_speak(&tone, cps, n, &b->stop, 0, emit, &c);
    free(cps);
    return rc;
}

FN(jint, stop)(JNIEnv *env, jobject self, jlong handle) {
    if (!handle) return -1;
    BRIDGE(handle)->stop = 1;
    return 0;
}

FN(jint, close)(JNIEnv *env, jobject self, jlong handle) {
    if (!handle) return -1;
    free(BRIDGE(handle));
    return 0;
}
