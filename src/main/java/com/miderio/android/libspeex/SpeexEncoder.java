/*
 * Wraps a native Speex encoder configured from a mode and a quality between 1 and 10. All
 * arguments are checked in Java, so invalid input throws IllegalArgumentException before any
 * native call. encodeFrame passes one PCM buffer to native code, which writes into speex_out, and
 * returns the native int result. A volatile flag guards release so native_release runs at most
 * once, whether release is called directly or from finalize.
 */
package com.miderio.android.libspeex;

public class SpeexEncoder {

    static {
        System.loadLibrary("speex_sh");
    }

    // quality should be >= 1 and <= 10
    private static final int MIN_QUALITY = 1;
    private static final int MAX_QUALITY = 10;

    private final Speex.Mode mode;

    private volatile boolean released;

    /**
     * No Java code in this class reads or writes this field.
     */
    private long native_context;

    public SpeexEncoder(Speex.Mode mode, int quality) {
        // don't allow null
        if (null == mode) {
            throw new IllegalArgumentException("mode can't be null");
        }

        // quality should be >= 1 and <= 10
        if (quality < SpeexEncoder.MIN_QUALITY || quality > MAX_QUALITY) {
            throw new IllegalArgumentException(
                    "quality must be between " +
                    SpeexEncoder.MIN_QUALITY +
                    " and " +
                    SpeexEncoder.MAX_QUALITY);
        }

        this.mode = mode;

        // Passes the mode's id rather than its sample rate. For example, WIDEBAND passes 1, not
        // 16000.
        native_init(mode.id, quality);
    }

    public Speex.Mode getMode() {
        return this.mode;
    }

    public int getFrameSize() {
        return native_getFrameSize();
    }

    public int encodeFrame(byte[] pcm_in, byte[] speex_out) {
        if (null == pcm_in) {
            throw new IllegalArgumentException("pcm_in can't be null");
        }
        else if (null == speex_out) {
            throw new IllegalArgumentException("speex_out can't be null");
        }

        return native_encodeFrame(pcm_in, speex_out);
    }

    public void release() {
        if (released) return;
        
        native_release();

        released = true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.release();
    }

    private native void native_init(int mode, int quality);

    private native int native_getFrameSize();

    private native int native_encodeFrame(byte[] pcm_in, byte[] speex_out);

    private native void native_release();
}
