/*
 * JUnit tests covering mode lookup, a wideband encode/decode round trip, argument checks and 8000
 * to 16000 Hz resampling. The sine and meanSquare helpers build and measure native-order 16-bit
 * PCM, so decoded or resampled audio is judged by its energy being within a factor of two of the
 * input rather than by exact samples.
 */
package com.miderio.android.libspeex;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SpeexTest {

    static byte[] sine(int n, int rate) { // 440 Hz, 16-bit native order
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /**
     * Reads n samples from the start, so n must not exceed pcm.length / 2, or getShort runs past
     * the buffer.
     */
    static double meanSquare(byte[] pcm, int n) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder());
        double sum = 0;
        for (int i = 0; i < n; i++) sum += Math.pow(b.getShort(), 2);
        return sum / n;
    }

    @Test
    public void modeForRate() {
        assertEquals(Speex.Mode.NARROWBAND, Speex.Mode.getForRate(8000));
        assertEquals(Speex.Mode.WIDEBAND, Speex.Mode.getForRate(16000));
        assertEquals(Speex.Mode.ULTRAWIDEBAND, Speex.Mode.getForRate(32000));
        assertNull(Speex.Mode.getForRate(44100));
    }

    @Test
    public void roundTrip() {
        SpeexEncoder enc = new SpeexEncoder(Speex.Mode.WIDEBAND, 8);
        SpeexDecoder dec = new SpeexDecoder(Speex.Mode.WIDEBAND);
        int size = enc.getFrameSize() * 2;
        assertEquals(640, size);
        // sine(size * 5) makes 3200 samples, which is 6400 bytes, exactly the 10 frames of 640
        // bytes that the loop walks.
        byte[] pcm = sine(size * 5, 16000), out = new byte[pcm.length], frame = new byte[size], bits = new byte[size];
        for (int f = 0; f < 10; f++) {
            int len = enc.encodeFrame(Arrays.copyOfRange(pcm, f * size, f * size + size), bits);
            // A length below the frame size shows the frame was actually compressed.
            assertTrue(len > 0 && len < size);
            assertEquals(size, dec.decodeFrame(Arrays.copyOf(bits, len), frame));
            System.arraycopy(frame, 0, out, f * size, size);
        }
        // Lossy coding changes the samples, so only the energy ratio is checked.
        double ratio = meanSquare(out, out.length / 2) / meanSquare(pcm, pcm.length / 2);
        assertTrue(ratio > 0.5 && ratio < 2);
        // Each coder is released twice, so a second release must not throw.
        enc.release();
        enc.release();
        dec.release();
        dec.release();
    }

    @Test
    public void codersRejectBadArguments() {
        SpeexEncoder enc = new SpeexEncoder(Speex.Mode.NARROWBAND, 5);
        SpeexDecoder dec = new SpeexDecoder(Speex.Mode.NARROWBAND);
        byte[] b = new byte[320];
        // Every case must throw IllegalArgumentException: a null mode, quality 0 or 11, null
        // arrays, or a 318-byte array that is shorter than the 320-byte narrowband frame.
        for (ThrowingRunnable r : new ThrowingRunnable[] {
                () -> new SpeexEncoder(null, 5), () -> new SpeexDecoder(null),
                () -> new SpeexEncoder(Speex.Mode.NARROWBAND, 0), () -> new SpeexEncoder(Speex.Mode.NARROWBAND, 11),
                () -> enc.encodeFrame(null, b), () -> enc.encodeFrame(b, null), () -> enc.encodeFrame(new byte[318], b),
                () -> dec.decodeFrame(null, b), () -> dec.decodeFrame(b, null), () -> dec.decodeFrame(b, new byte[318])}) {
            assertThrows(IllegalArgumentException.class, r);
        }
        // Empty input is not rejected with an exception; instead the decoder reports it through a
        // negative return.
        assertTrue(dec.decodeFrame(new byte[0], b) < 0);
    }

    @Test
    public void resampleDoublesRate() {
        SpeexResampler r = new SpeexResampler(1, 8000, 16000, 5);
        // 800 input samples are 0.1 s at 8000 Hz, and out has room for 2000 output samples.
        byte[] in = sine(800, 8000), out = new byte[4000];
        assertEquals(0, r.processInt(in, 800, out, 2000));
        assertEquals(800, r.getNumSamplesProcessed());
        int n = r.getNumSamplesWritten();
        double ratio = meanSquare(out, n) / meanSquare(in, 800);
        // Doubling the rate gives at most 1600 samples, and the lower bound lets n fall somewhat
        // short of that.
        assertTrue(n > 1500 && n <= 1600 && ratio > 0.5 && ratio < 2);
        // 801 samples is more than the 800 held by in.
        assertThrows(IllegalArgumentException.class, () -> r.processInt(in, 801, out, 2000));
        assertThrows(IllegalArgumentException.class, () -> new SpeexResampler(1, 8000, 16000, 11));
        r.release();
    }
}
