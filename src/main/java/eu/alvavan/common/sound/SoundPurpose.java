/*
 * Lists the purposes of a recorded sound signal, each with a numeric code and a text key.
 */
package eu.alvavan.common.sound;

/**
 * Purpose of a recorded sound signal.
 */
public enum SoundPurpose {

	CORRELATION(0, "ssPurposeCorrelation"), MICROPHONE(1, "ssPurposeMicrophone");

	private int code;
	private String key;

	private SoundPurpose(int code, String key) {
		this.code = code;
		this.key = key;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Unknown codes, e.g. 7, fall back to CORRELATION instead of failing.
	 */
	public static SoundPurpose fromCode(int code) {
		switch (code) {
		case 0:
			return CORRELATION;
		case 1:
			return MICROPHONE;
		default:
			return CORRELATION;
		}
	}

}
