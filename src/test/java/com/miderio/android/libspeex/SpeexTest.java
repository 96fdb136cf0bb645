package com.miderio.android.libspeex;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SpeexTest {

    // n samples of a 440 Hz sine at rate, 16-bit in native byte order
    static byte[] sine(int n, int rate) {
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    // mean square of the first n samples of pcm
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
        int size = enc.getFrameSize() * 2, frames = 10;
        assertEquals(640, size);
        byte[] pcm = sine(size / 2 * frames, 16000), frame = new byte[size], bits = new byte[size];
        byte[] out = new byte[pcm.length];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(pcm, f * size, frame, 0, size);
            int len = enc.encodeFrame(frame, bits);
            assertTrue(len > 0 && len < size);
            assertEquals(size, dec.decodeFrame(Arrays.copyOf(bits, len), frame));
            System.arraycopy(frame, 0, out, f * size, size);
        }
        double ratio = meanSquare(out, out.length / 2) / meanSquare(pcm, pcm.length / 2);
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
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
        for (ThrowingRunnable r : new ThrowingRunnable[] {
                () -> new SpeexEncoder(null, 5), () -> new SpeexDecoder(null),
                () -> new SpeexEncoder(Speex.Mode.NARROWBAND, 0), () -> new SpeexEncoder(Speex.Mode.NARROWBAND, 11),
                () -> enc.encodeFrame(null, b), () -> enc.encodeFrame(b, null), () -> enc.encodeFrame(new byte[318], b),
                () -> dec.decodeFrame(null, b), () -> dec.decodeFrame(b, null), () -> dec.decodeFrame(b, new byte[318])}) {
            assertThrows(IllegalArgumentException.class, r);
        }
        assertTrue(dec.decodeFrame(new byte[0], b) < 0);
        enc.release();
        dec.release();
    }
}
