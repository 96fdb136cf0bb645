/*
 * Wraps a native Speex decoder. The constructor rejects a null mode and then runs native init with
 * that mode's id. decodeFrame turns one compressed input buffer into PCM bytes in pcm_out and
 * returns the native int result. release calls native_release at most once, and finalize also
 * calls release.
 */
package com.miderio.android.libspeex;

public class SpeexDecoder {

    static {
        // Runs when the class loads, before any native method can be invoked. The encoder and
        // resampler load the same library.
        System.loadLibrary("speex_sh");
    }

    private final Speex.Mode mode;

    private volatile boolean released;

    /**
     * No Java code in this class reads or writes this field.
     */
    private long native_context;

    public SpeexDecoder(Speex.Mode mode) {
        if (null == mode) {
            throw new IllegalArgumentException("mode can't be null");
        }

        this.mode = mode;

        native_init(mode.id);
    }

    public Speex.Mode getMode() {
        return this.mode;
    }

    public int getFrameSize() {
        return native_getFrameSize();
    }

    public int decodeFrame(byte[] speex_in, byte[] pcm_out) {
        if (null == speex_in) {
            throw new IllegalArgumentException("speex_in can't be null");
        }
        else if (null == pcm_out) {
            throw new IllegalArgumentException("pcm_out can't be null");
        }

        return native_decodeFrame(speex_in, pcm_out);
    }

    public void release() {
        // Once the flag is set, repeated calls skip native_release, including the call from
        // finalize after an explicit release.
        if (released) return;
        
        native_release();

        released = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.release();
    }

    private native void native_init(int mode);

    private native int native_getFrameSize();

    private native int native_decodeFrame(byte[] speex_in, byte[] pcm_out);

    private native void native_release();
}
