/*
 * Stand-in for libVocalizerLegacy.so, the legacy engine's library that LegacyEngine copies out of
 * the assets (the build puts this library there under both ABI names); a device, not rebuilt. It
 * backs the stand-in com.nuance.android.vocalizer.VocalizerEngine: create() finds the voices in
 * the pack's header text, load() picks one by name, speak() renders the stand-in waveform
 * (standin.h) through the engine's deliver(short[], rate) upcall, stop() ends it from any thread.
 */
#include "standin.h"
#include <stdint.h>

typedef struct {
    sv_voice voices[SV_MAX_VOICES];
    int count, selected, rate, pitch, volume;
    volatile int stop;
} engine;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_nuance_android_vocalizer_VocalizerEngine_##name
#define ENGINE(h) ((engine *) (intptr_t) (h))

FN(jlong, nativeCreate)(JNIEnv *env, jclass cls, jstring headers) {
    if (!headers) return 0;
    engine *e = calloc(1, sizeof(engine));
    const char *text = (*env)->GetStringUTFChars(env, headers, NULL);
    e->count = sv_parse(text, e->voices, SV_MAX_VOICES);
    (*env)->ReleaseStringUTFChars(env, headers, text);
    if (e->count == 0) {
        free(e);
        return 0;
    }
    e->selected = -1;
    e->rate = e->pitch = 100;
    e->volume = 80;
    return (jlong) (intptr_t) e;
}

FN(jobjectArray, nativeVoices)(JNIEnv *env, jclass cls, jlong handle) {
    engine *e = ENGINE(handle);
    jclass voice = (*env)->FindClass(env, "com/nuance/android/vocalizer/VocalizerVoice");
    jmethodID init = (*env)->GetMethodID(env, voice, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    jobjectArray out = (*env)->NewObjectArray(env, e->count, voice, NULL);
    for (int i = 0; i < e->count; i++) {
        sv_voice *v = &e->voices[i];
        jobject item = (*env)->NewObject(env, voice, init, (*env)->NewStringUTF(env, v->name), (*env)->NewStringUTF(env, v->lang),
                                         (*env)->NewStringUTF(env, v->model), v->sample_rate);
        (*env)->SetObjectArrayElement(env, out, i, item);
    }
    return out;
}

FN(jboolean, nativeLoad)(JNIEnv *env, jclass cls, jlong handle, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int found = sv_find(ENGINE(handle)->voices, ENGINE(handle)->count, s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (found >= 0) ENGINE(handle)->selected = found;
    return found >= 0;
}

FN(void, nativeParams)(JNIEnv *env, jclass cls, jlong handle, jint rate, jint pitch, jint volume) {
    ENGINE(handle)->rate = rate;
    ENGINE(handle)->pitch = pitch;
    ENGINE(handle)->volume = volume;
}

typedef struct { JNIEnv *env; jobject self; jmethodID deliver; int rate; } upcall_ctx;

static int emit(void *p, const short *pcm, int frames) {
    upcall_ctx *c = p;
    JNIEnv *env = c->env;
    jshortArray samples = sv_shorts(env, pcm, frames);
    jboolean more = (*env)->CallBooleanMethod(env, c->self, c->deliver, samples, c->rate);
    (*env)->DeleteLocalRef(env, samples);
    return (*env)->ExceptionCheck(env) || !more ? 1 : 0;
}

/* 0 when spoken, 1 when stopped (by stop() or by the upcall), -1 without a loaded voice */
FN(jint, nativeSpeak)(JNIEnv *env, jobject self, jlong handle, jstring text) {
    engine *e = ENGINE(handle);
    if (e->selected < 0 || !text) return -1;
    e->stop = 0;
    int n;
    unsigned *cps = sv_jstring(env, text, &n);
    sv_tone tone = sv_tone_of(e->voices[e->selected].sample_rate, e->rate, e->pitch, e->volume);
    upcall_ctx c = {env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "deliver", "([SI)Z"), tone.sample_rate};
    int rc = sv_speak(&tone, cps, n, &e->stop, 0, emit, &c);
    free(cps);
    return rc;
}

FN(void, nativeStop)(JNIEnv *env, jclass cls, jlong handle) { ENGINE(handle)->stop = 1; }

FN(void, nativeDestroy)(JNIEnv *env, jclass cls, jlong handle) { free(ENGINE(handle)); }
