// Encodes and decodes a raw 16-bit mono little-endian file; see the README.
import com.miderio.android.libspeex.*;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.Arrays;

/**
 * Reads raw PCM, resamples it to the wideband rate when the given rate has no Speex mode of its
 * own, then passes it frame by frame through a Speex encoder and decoder and writes the decoded
 * PCM. Only whole frames are coded, so a trailing partial frame is dropped, and each native coder
 * is released once the loop ends.
 */
public class SpeexRoundTrip {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: SpeexRoundTrip IN.raw RATE OUT.raw");
            return;
        }
        byte[] in = Files.readAllBytes(Paths.get(args[0])), pcm = in;
        int rate = Integer.parseInt(args[1]);
        Speex.Mode mode = Speex.Mode.getForRate(rate);
        if (mode == null) {
            mode = Speex.Mode.WIDEBAND;
            SpeexResampler resampler = new SpeexResampler(1, rate, mode.rate, 5);
            // The output size is the input scaled by the rate ratio in long arithmetic so the
            // product cannot overflow int, plus two bytes of slack; for example, 16000 bytes at
            // 11025 Hz gives 23219 bytes.
            pcm = new byte[(int) ((long) in.length * mode.rate / rate) + 2];
            // Counts are in 16-bit samples, so byte lengths are halved.
            resampler.processInt(in, in.length / 2, pcm, pcm.length / 2);
            // Trims the buffer to the samples actually produced, two bytes each.
            pcm = Arrays.copyOf(pcm, resampler.getNumSamplesWritten() * 2);
            resampler.release();
        }
        SpeexEncoder encoder = new SpeexEncoder(mode, 8);
        SpeexDecoder decoder = new SpeexDecoder(mode);
        int size = encoder.getFrameSize() * 2, frames = pcm.length / size, speexBytes = 0;
        byte[] frame = new byte[size], bits = new byte[size];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < frames; f++) {
            // The return value is the number of Speex bytes written into bits; only that prefix is
            // handed to the decoder.
            int len = encoder.encodeFrame(Arrays.copyOfRange(pcm, f * size, f * size + size), bits);
            speexBytes += len;
            out.write(frame, 0, decoder.decodeFrame(Arrays.copyOf(bits, len), frame));
        }
        encoder.release();
        decoder.release();
        Files.write(Paths.get(args[2]), out.toByteArray());
        System.out.printf("%s: %d frames, %d PCM bytes in, %d Speex bytes, %d PCM bytes out%n",
                mode, frames, in.length, speexBytes, out.size());
    }
}
