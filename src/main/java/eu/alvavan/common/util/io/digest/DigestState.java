package eu.alvavan.common.util.io.digest;

// digest working state: 64-byte block buffer, byte count and four state words
class DigestState {
	byte[] buffer;
	long byteCount;
	int[] state;

	public DigestState() {
		// Block buffer of 64 bytes, byteCount counts all bytes fed in.
		buffer = new byte[64];
		byteCount = 0;
		state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	/**
	 * Copy constructor: deep-copies buffer and state so the copy can diverge independently.
	 */
	public DigestState(DigestState that) {
		this();
		for (int i = 0; i < this.buffer.length; ++i) {
			this.buffer[i] = that.buffer[i];
		}

		for (int i = 0; i < this.state.length; ++i) {
			this.state[i] = that.state[i];
		}

		this.byteCount = that.byteCount;
	}
}
