/*
 * Lists sound signal codecs with numeric codes, mapping codes to codecs and each codec to a bit
 * depth and a display name.
 */
package eu.alvavan.common.sound;

/**
 * Supported codecs for sound signal.
 */
public enum SoundCodec {
	
	HIGH_COMPR(0, 0),
	ADPCM_4BIT(1,2), 
	PCM_16BIT(2,4),  
	PCM_24BIT(3,3),
	RUN_LEN_HUFFMAN(4,-1),
	ADPCM_6BIT(5, 5);
	
	private int code;
	private int level;
	
	private SoundCodec(int code, int level) {
		this.code = code;
		this.level = level; 
	}

	/**
	 * 4-bit ADPCM and 16-bit PCM both report 16, the 6-bit and 24-bit codecs report 24, and
	 * HIGH_COMPR and RUN_LEN_HUFFMAN report 1; the default is reached only by a constant added
	 * without a case.
	 */
	public int getBitDepth() {
		switch (this) {
		case ADPCM_4BIT:
		case PCM_16BIT:
			return 16;
		case ADPCM_6BIT:
		case PCM_24BIT:
			return 24;
		case RUN_LEN_HUFFMAN:
		case HIGH_COMPR:
			return 1;
		default:
			throw new UnsupportedOperationException("Not supported for sound signal type " + name());
		}
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Codes 0 to 5 map to the constants in declaration order; any other code throws
	 * UnsupportedOperationException.
	 */
	public static SoundCodec fromCode(int code){
		switch (code) {
		case 0:
			return HIGH_COMPR;
		case 1:
			return ADPCM_4BIT;
		case 2:
			return PCM_16BIT;
		case 3:
			return PCM_24BIT;
		case 4:
			return RUN_LEN_HUFFMAN;
		case 5:
			return ADPCM_6BIT;
		default:
			throw new UnsupportedOperationException("Chunk version " + code	+ " is not supported!");
		}
	}

	@Override
	public String toString() {
		switch (this) {
		case ADPCM_4BIT:
			return "4bit ADPCM";
		case PCM_16BIT:
			return "16bit PCM";
		case ADPCM_6BIT:
			return "6bit ADCPM";
		case PCM_24BIT:
			return "24bit PCM";
		case RUN_LEN_HUFFMAN:
			return "Run-Length Based Huffman";
		case HIGH_COMPR:
			return "High Compression";
		default:
			return super.toString();
		}
	}

}
