/*
 * Stand-in for libNuanceVocalizer.so, the native side of the "cf" engine
 * (es.cylatro.vocalizertts.voices.VocalizerEngine); a device, not rebuilt. r() takes the pack's
 * joined *.hdr texts and finds their voices, j() selects one, t() speaks the stand-in waveform
 * (standin.h) through the audioSamplesReceived upcall in pieces of at most o()'s sample count,
 * b() stops it from any thread. Mode, gain and info calls only answer.
 */
#include "standin.h"
#include <pthread.h>

typedef struct engine {
    jweak owner;
    sv_voice voices[SV_MAX_VOICES];
    int count, selected, rate, pitch, volume, chunk;
    volatile int stop;
    struct engine *next;
} engine;

/* every engine made, as many as the process asks for; one whose owner is gone is reused */
static engine *engines;
static pthread_mutex_t engines_lock = PTHREAD_MUTEX_INITIALIZER;

static engine *find(JNIEnv *env, jobject self, int create) {
    engine *free_slot = NULL, *found = NULL;
    pthread_mutex_lock(&engines_lock);
    for (engine *e = engines; e && !found; e = e->next) {
        if (e->owner && (*env)->IsSameObject(env, e->owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, e->owner);
            e->owner = NULL;
        }
        if (e->owner && (*env)->IsSameObject(env, e->owner, self)) found = e;
        if (!e->owner && !free_slot) free_slot = e;
    }
    if (!found && create && !free_slot && (free_slot = calloc(1, sizeof *free_slot))) {
        free_slot->next = engines;
        engines = free_slot;
    }
    if (!found && create && free_slot) {
        engine *next = free_slot->next;
        memset(free_slot, 0, sizeof *free_slot);
        free_slot->next = next;
        free_slot->owner = (*env)->NewWeakGlobalRef(env, self);
        free_slot->selected = -1;
        free_slot->rate = free_slot->pitch = 100;
        free_slot->volume = 80;
        free_slot->chunk = 4096;
        found = free_slot;
    }
    pthread_mutex_unlock(&engines_lock);
    return found;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_es_cylatro_vocalizertts_voices_VocalizerEngine_##name

FN(void, g)(JNIEnv *env, jobject self) { find(env, self, 1); }

FN(jboolean, r)(JNIEnv *env, jobject self, jstring listing) {
    engine *e = find(env, self, 1);
    if (!e || !listing) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, listing, NULL);
    e->count = sv_parse(text, e->voices, SV_MAX_VOICES);
    e->selected = -1;
    (*env)->ReleaseStringUTFChars(env, listing, text);
    return e->count > 0;
}

FN(jobjectArray, a)(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (!e || e->count == 0) return NULL;
    jclass cls = (*env)->FindClass(env, "es/cylatro/vocalizertts/voices/VocalizerVoice");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;I)V");
    jobjectArray out = (*env)->NewObjectArray(env, e->count, cls, NULL);
    for (int i = 0; i < e->count; i++) {
        jobject v = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, e->voices[i].name),
                                      (*env)->NewStringUTF(env, e->voices[i].lang), e->voices[i].sample_rate);
        (*env)->SetObjectArrayElement(env, out, i, v);
    }
    return out;
}

FN(jboolean, j)(JNIEnv *env, jobject self, jobject voice) {
    engine *e = find(env, self, 0);
    if (!e || !voice) return JNI_FALSE;
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, voice), "name", "Ljava/lang/String;");
    jstring name = (jstring) (*env)->GetObjectField(env, voice, fid);
    if (!name) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int found = sv_find(e->voices, e->count, s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (found >= 0) e->selected = found;
    return found >= 0;
}

typedef struct { JNIEnv *env; jobject self; jmethodID upcall; } upcall_ctx;

static int emit(void *p, const short *pcm, int frames) {
    upcall_ctx *c = p;
    JNIEnv *env = c->env;
    jshortArray samples = sv_shorts(env, pcm, frames);
    jboolean more = (*env)->CallBooleanMethod(env, c->self, c->upcall, samples);
    (*env)->DeleteLocalRef(env, samples);
    return (*env)->ExceptionCheck(env) || !more ? 2 : 0;
}

FN(void, t)(JNIEnv *env, jobject self, jstring text) {
    engine *e = find(env, self, 0);
    if (!e || e->selected < 0 || !text) return;
    e->stop = 0;
    int n;
    unsigned *cps = sv_jstring(env, text, &n);
    sv_tone tone = sv_tone_of(e->voices[e->selected].sample_rate, e->rate, e->pitch, e->volume);
    upcall_ctx c = {env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "audioSamplesReceived", "([S)Z")};
    sv_speak(&tone, cps, n, &e->stop, e->chunk, emit, &c);
    free(cps);
}

FN(void, b)(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (e) e->stop = 1;
}

FN(void, n)(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (e) e->count = 0, e->selected = -1;
}

FN(void, destroyNativeEngine)(JNIEnv *env, jobject self) {
    engine *e = find(env, self, 0);
    if (!e) return;
    pthread_mutex_lock(&engines_lock);
    (*env)->DeleteWeakGlobalRef(env, e->owner);
    e->owner = NULL;
    pthread_mutex_unlock(&engines_lock);
}

FN(void, f)(JNIEnv *env, jobject self, jint pitch) { engine *e = find(env, self, 0); if (e) e->pitch = pitch; }
FN(void, h)(JNIEnv *env, jobject self, jint rate) { engine *e = find(env, self, 0); if (e) e->rate = rate; }
FN(void, l)(JNIEnv *env, jobject self, jint volume) { engine *e = find(env, self, 0); if (e) e->volume = volume; }
FN(void, s)(JNIEnv *env, jobject self, jint mode) {}
FN(void, c)(JNIEnv *env, jobject self, jint mode) {}
FN(void, pr)(JNIEnv *env, jobject self, jint gain) {}

/* the number of samples a piece of t()'s output may hold; true when positive */
FN(jboolean, o)(JNIEnv *env, jobject self, jint samples) {
    engine *e = find(env, self, 0);
    if (!e || samples <= 0) return JNI_FALSE;
    e->chunk = samples;
    return JNI_TRUE;
}

FN(jstring, q)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "NuanceVocalizer stand-in"); }
FN(jint, d)(JNIEnv *env, jobject self) { return 0; }
FN(jint, w)(JNIEnv *env, jobject self) { return 0; }
FN(jint, x)(JNIEnv *env, jobject self) { return 0; }
FN(jint, y)(JNIEnv *env, jobject self) { return 0; }
FN(jint, z)(JNIEnv *env, jobject self) { return 0; }
