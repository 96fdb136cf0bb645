/* speex_sh: the native methods of the coders (libspeex) and the resampler (libspeexdsp). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>
#include <speex/speex_resampler.h>

#define NATIVE(t, c, n) JNIEXPORT t JNICALL Java_com_miderio_android_libspeex_Speex##c##_native_1##n
#define LEN(a) (*e)->GetArrayLength(e, a)
#define PIN(a) (*e)->GetByteArrayElements(e, a, NULL)
#define UNPIN(a, p, mode) (*e)->ReleaseByteArrayElements(e, a, p, mode)

typedef struct { void *st; SpeexBits bits; int fs; } Coder;
typedef struct { SpeexResamplerState *st; jint ch; spx_uint32_t in, out; } Resampler;

static jfieldID ctx(JNIEnv *e, jobject o) {
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "native_context", "J");
}
static void *get(JNIEnv *e, jobject o) { return (void *)(intptr_t)(*e)->GetLongField(e, o, ctx(e, o)); }
static void set(JNIEnv *e, jobject o, void *p) { (*e)->SetLongField(e, o, ctx(e, o), (jlong)(intptr_t)p); }
static jint fail(JNIEnv *e, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/IllegalArgumentException"), msg);
    return 0;
}

static void coder_init(JNIEnv *e, jobject o, void *st, int (*ctl)(void *, int, void *)) {
    Coder *c = malloc(sizeof *c);
    c->st = st;
    speex_bits_init(&c->bits);
    ctl(st, SPEEX_GET_FRAME_SIZE, &c->fs);
    set(e, o, c);
}

static void coder_release(JNIEnv *e, jobject o, void (*destroy)(void *)) {
    Coder *c = get(e, o);
    if (!c) return;
    destroy(c->st);
    speex_bits_destroy(&c->bits);
    free(c);
    set(e, o, NULL);
}

NATIVE(void, Encoder, init)(JNIEnv *e, jobject o, jint mode, jint quality) {
    void *st = speex_encoder_init(speex_lib_get_mode(mode));
    speex_encoder_ctl(st, SPEEX_SET_QUALITY, &quality);
    coder_init(e, o, st, speex_encoder_ctl);
}

NATIVE(jint, Encoder, getFrameSize)(JNIEnv *e, jobject o) { return ((Coder *)get(e, o))->fs; }

NATIVE(jint, Encoder, encodeFrame)(JNIEnv *e, jobject o, jbyteArray in, jbyteArray out) {
    Coder *c = get(e, o);
    if (LEN(in) < c->fs * 2) return fail(e, "pcm_in is shorter than a frame");
    jbyte *pcm = PIN(in), *bits = PIN(out);
    speex_bits_reset(&c->bits);
    speex_encode_int(c->st, (spx_int16_t *)pcm, &c->bits);
    jint n = speex_bits_write(&c->bits, (char *)bits, LEN(out));
    UNPIN(in, pcm, JNI_ABORT);
    UNPIN(out, bits, 0);
    return n;
}

NATIVE(void, Encoder, release)(JNIEnv *e, jobject o) { coder_release(e, o, speex_encoder_destroy); }

NATIVE(void, Decoder, init)(JNIEnv *e, jobject o, jint mode) {
    coder_init(e, o, speex_decoder_init(speex_lib_get_mode(mode)), speex_decoder_ctl);
}

NATIVE(jint, Decoder, getFrameSize)(JNIEnv *e, jobject o) { return ((Coder *)get(e, o))->fs; }

NATIVE(jint, Decoder, decodeFrame)(JNIEnv *e, jobject o, jbyteArray in, jbyteArray out) {
    Coder *c = get(e, o);
    if (LEN(out) < c->fs * 2) return fail(e, "pcm_out is shorter than a frame");
    jbyte *bits = PIN(in), *pcm = PIN(out);
    speex_bits_read_from(&c->bits, (char *)bits, LEN(in));
    int r = speex_decode_int(c->st, &c->bits, (spx_int16_t *)pcm);
    UNPIN(in, bits, JNI_ABORT);
    UNPIN(out, pcm, 0);
    return r < 0 ? r : c->fs * 2;
}

NATIVE(void, Decoder, release)(JNIEnv *e, jobject o) { coder_release(e, o, speex_decoder_destroy); }

NATIVE(void, Resampler, init)(JNIEnv *e, jobject o, jint ch, jint in_rate, jint out_rate, jint quality) {
    int err;
    Resampler *r = calloc(1, sizeof *r);
    r->ch = ch;
    if ((r->st = speex_resampler_init(ch, in_rate, out_rate, quality, &err))) set(e, o, r);
    else { free(r); fail(e, speex_resampler_strerror(err)); }
}

NATIVE(jint, Resampler, processInt)(JNIEnv *e, jobject o, jbyteArray in, jint in_len, jbyteArray out, jint out_len) {
    Resampler *r = get(e, o);
    if (in_len < 0 || out_len < 0 || 2LL * in_len * r->ch > LEN(in) || 2LL * out_len * r->ch > LEN(out))
        return fail(e, "in_len or out_len past the array");
    jbyte *i = PIN(in), *p = PIN(out);
    r->in = in_len;
    r->out = out_len;
    int err = speex_resampler_process_interleaved_int(r->st, (spx_int16_t *)i, &r->in, (spx_int16_t *)p, &r->out);
    UNPIN(in, i, JNI_ABORT);
    UNPIN(out, p, 0);
    return err;
}

NATIVE(jint, Resampler, getNumSamplesProcessed)(JNIEnv *e, jobject o) { return ((Resampler *)get(e, o))->in; }

NATIVE(jint, Resampler, getNumSamplesWritten)(JNIEnv *e, jobject o) { return ((Resampler *)get(e, o))->out; }

NATIVE(void, Resampler, release)(JNIEnv *e, jobject o) {
    Resampler *r = get(e, o);
    if (!r) return;
    speex_resampler_destroy(r->st);
    free(r);
    set(e, o, NULL);
}
