package unique.packagename.codec;

/**
 * The codecs offered in calls; the lower-case name is the codec's name in SDP.
 */
public enum Codec {
	OPUS(TYPE.AUDIO), G722(TYPE.AUDIO), PCMU(TYPE.AUDIO), PCMA(TYPE.AUDIO), VP8(TYPE.VIDEO), H264(TYPE.VIDEO);

	public enum TYPE {
		AUDIO, VIDEO
	}

	private final TYPE mType;
	private boolean mEnable = true;

	Codec(TYPE type) {
		mType = type;
	}

	public TYPE getType() {
		return mType;
	}

	public boolean isEnable() {
		return mEnable;
	}

	void setEnable(boolean enable) {
		mEnable = enable;
	}
}
