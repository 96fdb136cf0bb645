/* speex_sh: the native methods of the coders (libspeex) and the resampler (libspeexdsp). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

#define F(c, n) JNICALL Java_com_miderio_android_libspeex_Speex##c##_native_1##n

typedef struct { void *st; SpeexBits bits; int fs; } Coder;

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

JNIEXPORT void F(Encoder, init)(JNIEnv *e, jobject o, jint mode, jint quality) {
    void *st = speex_encoder_init(speex_lib_get_mode(mode));
    speex_encoder_ctl(st, SPEEX_SET_QUALITY, &quality);
    coder_init(e, o, st, speex_encoder_ctl);
}

JNIEXPORT jint F(Encoder, getFrameSize)(JNIEnv *e, jobject o) { return ((Coder *)get(e, o))->fs; }

JNIEXPORT jint F(Encoder, encodeFrame)(JNIEnv *e, jobject o, jbyteArray in, jbyteArray out) {
    Coder *c = get(e, o);
    if ((*e)->GetArrayLength(e, in) < c->fs * 2) return fail(e, "pcm_in is shorter than a frame");
    jbyte *pcm = (*e)->GetByteArrayElements(e, in, NULL);
    speex_bits_reset(&c->bits);
    speex_encode_int(c->st, (spx_int16_t *)pcm, &c->bits);
    (*e)->ReleaseByteArrayElements(e, in, pcm, JNI_ABORT);
    jbyte *buf = (*e)->GetByteArrayElements(e, out, NULL);
    jint n = speex_bits_write(&c->bits, (char *)buf, (*e)->GetArrayLength(e, out));
    (*e)->ReleaseByteArrayElements(e, out, buf, 0);
    return n;
}

JNIEXPORT void F(Encoder, release)(JNIEnv *e, jobject o) { coder_release(e, o, speex_encoder_destroy); }

JNIEXPORT void F(Decoder, init)(JNIEnv *e, jobject o, jint mode) {
    void *st = speex_decoder_init(speex_lib_get_mode(mode));
    coder_init(e, o, st, speex_decoder_ctl);
}

JNIEXPORT jint F(Decoder, getFrameSize)(JNIEnv *e, jobject o) { return ((Coder *)get(e, o))->fs; }

JNIEXPORT jint F(Decoder, decodeFrame)(JNIEnv *e, jobject o, jbyteArray in, jbyteArray out) {
    Coder *c = get(e, o);
    if ((*e)->GetArrayLength(e, out) < c->fs * 2) return fail(e, "pcm_out is shorter than a frame");
    jbyte *buf = (*e)->GetByteArrayElements(e, in, NULL);
    speex_bits_read_from(&c->bits, (char *)buf, (*e)->GetArrayLength(e, in));
    (*e)->ReleaseByteArrayElements(e, in, buf, JNI_ABORT);
    jbyte *pcm = (*e)->GetByteArrayElements(e, out, NULL);
    int r = speex_decode_int(c->st, &c->bits, (spx_int16_t *)pcm);
    (*e)->ReleaseByteArrayElements(e, out, pcm, 0);
    return r < 0 ? r : c->fs * 2;
}

JNIEXPORT void F(Decoder, release)(JNIEnv *e, jobject o) { coder_release(e, o, speex_decoder_destroy); }
