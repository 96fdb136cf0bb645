/*
 * Wraps a native Speex resampler built from a channel count, input and output rates and a quality.
 * processInt hands byte buffers and their lengths to native code and returns its int result. Two
 * getters report native counts of samples processed and written. A flag lets release run
 * native_release at most once.
 */
package com.miderio.android.libspeex;

public class SpeexResampler {

	static {
		System.loadLibrary("speex_sh");
	}

	private long native_context;

	private volatile boolean released;

	public SpeexResampler(int nb_channels, int in_rate, int out_rate,
			int quality) {
		native_init(nb_channels, in_rate, out_rate, quality);
	}

	public void release() {
		// Makes repeated calls do nothing after the first, including the call from finalize.
		if (released)
			return;

		native_release();

		released = true;
	}

	public int processInt(byte[] in, int in_len, byte[] out, int out_len) {
		return native_processInt(in, in_len, out, out_len);
	}

	public int getNumSamplesProcessed() {
		return native_getNumSamplesProcessed();
	}

	public int getNumSamplesWritten() {
		return native_getNumSamplesWritten();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.release();
	}

	private native void native_init(int nb_channels, int in_rate, int out_rate,
			int quality);

	private native int native_processInt(byte[] in, int in_len, byte[] out,
			int out_len);

	private native int native_getNumSamplesProcessed();

	private native int native_getNumSamplesWritten();

	private native void native_release();
}
