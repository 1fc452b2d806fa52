// Stands in for the SIP stack: its pjsip wrapper; the codec is only remembered.
package com.normetix.pjsip;

public class PjSipService {
	private String mAudioCodec = null;

	public synchronized void setAudioCodec(String codec) {
		mAudioCodec = codec;
	}

	/** The codec last set, for tests; null before the first. */
	public synchronized String getAudioCodec() {
		return mAudioCodec;
	}
}
