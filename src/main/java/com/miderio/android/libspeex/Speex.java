/*
 * Maps each Speex mode to two values: the numeric id that the encoder and decoder pass to native
 * init, and the sample rate in hertz.
 */
package com.miderio.android.libspeex;

public class Speex {

    public enum Mode {
        NARROWBAND(0, 8000), WIDEBAND(1, 16000), ULTRAWIDEBAND(2, 32000);

        public final int id;
        public final int rate;

        private Mode(int id, int sampleRate) {
            this.id = id;
            this.rate = sampleRate;
        }

        /**
         * Scans the three modes in turn. For example, 16000 returns WIDEBAND, while 11025 matches
         * none and yields null, so callers must check the result.
         */
        public static Mode getForRate(int rate) {
            for (Mode mode: Mode.values()) {
                if (rate == mode.rate) {
                    return mode;
                }
            }

            // no rate match, return null to signal the error
            return null;
        }
    }
}
