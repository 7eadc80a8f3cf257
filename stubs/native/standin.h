/*
 * Stand-in engine core (not a speech engine) shared by the C stand-ins of the native libraries in
 * stubs/native: it reads the voices from a pack's header text and turns text into a plain
 * deterministic waveform, one short tone per character: its length follows the rate, its
 * frequency the pitch and its amplitude the volume. Blanks are silent; 50 ms of silence lead in
 * and 150 ms trail out, so that the project's silence trimming has something to trim.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define SV_MAX_VOICES 16

typedef struct {
    char name[64];
    char lang[16];
    char model[32];
    int sample_rate;
} sv_voice;

typedef struct {
    int sample_rate;
    int char_frames;
    double base_hz;
    int amplitude;
} sv_tone;

/* emits one piece of PCM; a non-zero return stops the speech with that code */
typedef int (*sv_emit)(void *ctx, const short *pcm, int frames);

/* copies the trimmed text of the first <tag>..</tag> in [p, end) to out; returns whether non-empty */
static int sv_tag(const char *p, const char *end, const char *tag, char *out, size_t cap) {
    size_t n = strlen(tag);
    out[0] = 0;
    for (; p + n + 2 <= end; p++) {
        if (p[0] != '<' || strncasecmp(p + 1, tag, n) != 0 || p[n + 1] != '>') continue;
        const char *s = p + n + 2, *e = s;
        while (e < end && *e != '<') e++;
        while (s < e && isspace((unsigned char) *s)) s++;
        while (e > s && isspace((unsigned char) e[-1])) e--;
        size_t len = (size_t) (e - s) < cap - 1 ? (size_t) (e - s) : cap - 1;
        memcpy(out, s, len);
        out[len] = 0;
        return len > 0;
    }
    return 0;
}

/* one voice per header (the text up to each </HEADER> or </nuance>) that names a voice */
static int sv_parse(const char *text, sv_voice *out, int max) {
    int count = 0;
    const char *p = text, *stop = text + strlen(text);
    while (p < stop && count < max) {
        const char *end = p;
        while (end < stop && strncasecmp(end, "</header>", 9) != 0 && strncasecmp(end, "</nuance>", 9) != 0) end++;
        sv_voice *v = &out[count];
        char hz[16];
        if (sv_tag(p, end, "voice", v->name, sizeof v->name) || sv_tag(p, end, "fevoice", v->name, sizeof v->name)) {
            sv_tag(p, end, "langcode", v->lang, sizeof v->lang);
            if (!sv_tag(p, end, "voiceoperatingpoint", v->model, sizeof v->model))
                sv_tag(p, end, "voicemodel", v->model, sizeof v->model);
            v->sample_rate = sv_tag(p, end, "frequencyhz", hz, sizeof hz) ? atoi(hz) : 0;
            if (v->sample_rate > 0 && v->sample_rate < 8000) v->sample_rate *= 1000;
            if (v->sample_rate <= 0) v->sample_rate = 22050;
            count++;
        }
        p = end < stop ? end + 9 : stop;
    }
    return count;
}

/* the voice named name (case ignored, '-' and '_' alike), or -1 */
static int sv_find(const sv_voice *voices, int count, const char *name) {
    for (int i = 0; i < count; i++) {
        const char *a = voices[i].name, *b = name;
        while (*a && *b && (tolower((unsigned char) *a) == tolower((unsigned char) *b) || ((*a == '-' || *a == '_') && (*b == '-' || *b == '_')))) a++, b++;
        if (!*a && !*b) return i;
    }
    return -1;
}

/* rate and pitch in percent of normal (100), volume 0..100: 80 ms per character at rate 100, 200 Hz at pitch 100 */
static sv_tone sv_tone_of(int sample_rate, int rate, int pitch, int volume) {
    sv_tone t;
    t.sample_rate = sample_rate;
    t.char_frames = (int) ((long) sample_rate * 80 / 1000 * 100 / (rate < 10 ? 10 : rate));
    t.base_hz = 200.0 * (pitch < 10 ? 10 : pitch) / 100.0;
    t.amplitude = 12000 * (volume < 0 ? 0 : volume > 100 ? 100 : volume) / 100;
    return t;
}

/* the code points of a Java string (surrogate pairs joined), their count in *count; the caller frees them */
static unsigned *sv_jstring(JNIEnv *env, jstring text, int *count) {
    int n = (*env)->GetStringLength(env, text);
    unsigned *out = malloc(sizeof(unsigned) * (size_t) (n + 1));
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    *count = 0;
    for (int i = 0; i < n; i++) {
        unsigned c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        out[(*count)++] = c;
    }
    (*env)->ReleaseStringChars(env, text, s);
    return out;
}

/* the code points of UTF-8 text; returns their count */
static int sv_utf8(const unsigned char *s, int n, unsigned *out) {
    int count = 0;
    for (int i = 0; i < n;) {
        unsigned c = s[i++];
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more) c &= 0x3F >> more;
        while (more-- > 0 && i < n) c = (c << 6) | (s[i++] & 0x3F);
        out[count++] = c;
    }
    return count;
}

/* lead-in silence, one tone per code point, trail-out silence, in pieces of at most chunk frames
 * (0: one character a piece); returns 0, the code that stopped emit, or 1 once *stop is set */
static int sv_speak(const sv_tone *t, const unsigned *text, int n, volatile int *stop, int chunk, sv_emit emit, void *ctx) {
    int lead = t->sample_rate * 50 / 1000, tail = t->sample_rate * 150 / 1000;
    int size = t->char_frames > tail ? t->char_frames : tail;
    short *pcm = calloc((size_t) size, sizeof(short));
    if (!pcm) return -1;
    int rc = 0;
    for (int i = -1; i <= n && rc == 0; i++) {
        int frames = i < 0 ? lead : i == n ? tail : t->char_frames;
        memset(pcm, 0, (size_t) size * sizeof(short));
        unsigned c = i < 0 || i == n ? ' ' : text[i];
        int blank = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x3000;
        double hz = t->base_hz * (1.0 + (c % 8) / 8.0);
        for (int k = 0; !blank && k < frames * 3 / 4; k++)
            pcm[k] = (short) lrint(t->amplitude * sin(2 * M_PI * hz * k / t->sample_rate));
        for (int at = 0; at < frames && rc == 0; at += chunk > 0 ? chunk : frames) {
            if (*stop) rc = 1;
            else rc = emit(ctx, pcm + at, chunk > 0 && frames - at > chunk ? chunk : frames - at);
        }
    }
    free(pcm);
    return rc;
}

/* the PCM as a Java short[] */
static jshortArray sv_shorts(JNIEnv *env, const short *pcm, int frames) {
    jshortArray samples = (*env)->NewShortArray(env, frames);
    (*env)->SetShortArrayRegion(env, samples, 0, frames, pcm);
    return samples;
}

/* the PCM as 16-bit little-endian bytes in a Java byte[] */
static jbyteArray sv_bytes(JNIEnv *env, const short *pcm, int frames) {
    jbyteArray bytes = (*env)->NewByteArray(env, frames * 2);
    jbyte *out = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (int i = 0; i < frames; i++) {
        out[2 * i] = (jbyte) (pcm[i] & 0xff);
        out[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, out, 0);
    return bytes;
}

/* the voices of the file at path (at most 1 MiB of header text), or 0 */
static int sv_parse_file(const char *path, sv_voice *out, int max) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    char *text = calloc(1 << 20, 1);
    int count = 0;
    if (text) {
        fread(text, 1, (1 << 20) - 1, f);
        count = sv_parse(text, out, max);
        free(text);
    }
    fclose(f);
    return count;
}
