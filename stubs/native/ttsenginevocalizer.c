/*
 * Stand-in for the native library behind vocalizer_e.tts.SynthesisProxy (the "vex" engine); a
 * device, not rebuilt. create() reads the voices of the *.hdr files in the pack directory,
 * loadLanguage() picks one by its variant (voice name) and answers with TextToSpeech's language
 * codes, setProperty() takes 2 = volume (0..100), 3 = rate and 4 = pitch (percent),
 * synthesizeText() renders the stand-in waveform (standin.h) through the SynthesisCallback, and
 * stop() ends it from any thread with -100, the code of a write that a stopped sink refuses.
 */
#include "standin.h"
#include <dirent.h>

typedef struct {
    int used;
    sv_voice voices[SV_MAX_VOICES];
    int count, selected, rate, pitch, volume;
    volatile int stop;
} engine;

static engine engines[16];

#define FN(ret, name) JNIEXPORT ret JNICALL Java_vocalizer_1e_tts_SynthesisProxy_##name

static engine *self_engine(JNIEnv *env, jobject self) {
    jint slot = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "data", "I"));
    return slot >= 1 && slot <= 16 && engines[slot - 1].used ? &engines[slot - 1] : NULL;
}

FN(jint, create)(JNIEnv *env, jclass cls, jstring data_path) {
    int slot = 0;
    while (slot < 16 && engines[slot].used) slot++;
    if (slot == 16 || !data_path) return 0;
    engine *e = &engines[slot];
    memset(e, 0, sizeof *e);
    const char *dir = (*env)->GetStringUTFChars(env, data_path, NULL);
    DIR *d = opendir(dir);
    for (struct dirent *f; d && (f = readdir(d));) {
        size_t len = strlen(f->d_name);
        if (len < 4 || strcasecmp(f->d_name + len - 4, ".hdr") != 0) continue;
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", dir, f->d_name);
        e->count += sv_parse_file(path, e->voices + e->count, SV_MAX_VOICES - e->count);
    }
    if (d) closedir(d);
    (*env)->ReleaseStringUTFChars(env, data_path, dir);
    if (e->count == 0) return 0;
    e->used = 1;
    e->selected = -1;
    e->rate = e->pitch = 100;
    e->volume = 80;
    return slot + 1;
}

static int find_voice(JNIEnv *env, engine *e, jstring variant) {
    if (!e || !variant) return -1;
    const char *name = (*env)->GetStringUTFChars(env, variant, NULL);
    int found = sv_find(e->voices, e->count, name);
    (*env)->ReleaseStringUTFChars(env, variant, name);
    return found;
}

/* LANG_COUNTRY_VAR_AVAILABLE (2) for a voice of the pack, LANG_NOT_SUPPORTED (-2) otherwise */
FN(jint, isLanguageAvailable)(JNIEnv *env, jobject self, jstring language, jstring country, jstring variant) {
    return find_voice(env, self_engine(env, self), variant) >= 0 ? 2 : -2;
}

FN(jint, loadLanguage)(JNIEnv *env, jobject self, jstring language, jstring country, jstring variant) {
    engine *e = self_engine(env, self);
    int found = find_voice(env, e, variant);
    if (found < 0) return -2;
    e->selected = found;
    return 2;
}

FN(jint, setProperty)(JNIEnv *env, jobject self, jint property, jint value) {
    engine *e = self_engine(env, self);
    if (!e) return -1;
    if (property == 2) e->volume = value;
    else if (property == 3) e->rate = value;
    else if (property == 4) e->pitch = value;
    else return -1;
    return 0;
}

typedef struct { JNIEnv *env; jobject callback; jmethodID audio; } upcall_ctx;

static int emit(void *p, const short *pcm, int frames) {
    upcall_ctx *c = p;
    JNIEnv *env = c->env;
    jbyteArray bytes = sv_bytes(env, pcm, frames);
    jint rc = (*env)->CallIntMethod(env, c->callback, c->audio, bytes, 0, frames * 2);
    (*env)->DeleteLocalRef(env, bytes);
    return (*env)->ExceptionCheck(env) ? -3 : rc;
}

FN(jint, synthesizeText)(JNIEnv *env, jobject self, jstring text, jobject callback) {
    engine *e = self_engine(env, self);
    if (!e || e->selected < 0 || !text || !callback) return -1;
    e->stop = 0;
    jclass cls = (*env)->GetObjectClass(env, callback);
    sv_tone tone = sv_tone_of(e->voices[e->selected].sample_rate, e->rate, e->pitch, e->volume);
    jint rc = (*env)->CallIntMethod(env, callback, (*env)->GetMethodID(env, cls, "start", "(III)I"), tone.sample_rate, 2, 1);
    if (rc != 0 || (*env)->ExceptionCheck(env)) return rc != 0 ? rc : -3;
    int n;
    unsigned *cps = sv_jstring(env, text, &n);
    upcall_ctx c = {env, callback, (*env)->GetMethodID(env, cls, "audioAvailable", "([BII)I")};
    rc = sv_speak(&tone, cps, n, &e->stop, 4096, emit, &c);
    free(cps);
    if (rc == 1) return -100;
    if (rc == 0) (*env)->CallIntMethod(env, callback, (*env)->GetMethodID(env, cls, "done", "()I"));
    return rc;
}

FN(jint, stop)(JNIEnv *env, jobject self) {
    engine *e = self_engine(env, self);
    if (!e) return -1;
    e->stop = 1;
    return 0;
}

FN(jint, destroy)(JNIEnv *env, jobject self) {
    engine *e = self_engine(env, self);
    if (!e) return -1;
    e->used = 0;
    return 0;
}

FN(jstring, getAvailableLanguages)(JNIEnv *env, jobject self) {
    engine *e = self_engine(env, self);
    char out[SV_MAX_VOICES * 96] = "";
    for (int i = 0; e && i < e->count; i++) {
        if (i) strcat(out, ",");
        strcat(out, e->voices[i].lang);
        strcat(out, ":");
        strcat(out, e->voices[i].name);
    }
    return (*env)->NewStringUTF(env, out);
}

FN(jobjectArray, getLanguage)(JNIEnv *env, jobject self) {
    engine *e = self_engine(env, self);
    int loaded = e && e->selected >= 0;
    jobjectArray out = (*env)->NewObjectArray(env, loaded ? 3 : 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (!loaded) return out;
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, e->voices[e->selected].lang));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, ""));
    (*env)->SetObjectArrayElement(env, out, 2, (*env)->NewStringUTF(env, e->voices[e->selected].name));
    return out;
}

FN(jstring, getVoiceDetail)(JNIEnv *env, jobject self, jstring voice) {
    engine *e = self_engine(env, self);
    int found = find_voice(env, e, voice);
    char out[128] = "";
    if (found >= 0)
        snprintf(out, sizeof out, "%s %s %d", e->voices[found].name, e->voices[found].lang, e->voices[found].sample_rate);
    return (*env)->NewStringUTF(env, out);
}
