/*
 * Computes an MD5 digest by hand over the UTF-8 bytes of a string and returns it as hex. setInput
 * starts a new DigestState and feeds it. update buffers bytes and runs transform on every full
 * 64-byte block. encode pads and finishes a DigestState built from the current one, then reads its
 * four state words.
 */
package eu.alvavan.common.util.io.digest;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a string as the lower-case hex form of its MD5 digest (RFC 1321), computed on a
 * {@link DigestState}.
 */
public class StringEncoder {

    /**
     * The rotation amounts, four per round; step i uses entry (i / 16) * 4 + i % 4.
     */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Each constant is the integer part of |sin(i + 1)| times 2^32. Casting through long
            // keeps values above Integer.MAX_VALUE as their low 32 bits instead of clamping them.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private DigestState digest = new DigestState();

    /** Starts a new digest of the UTF-8 bytes of the input. */
    public void setInput(String input) {
        digest = new DigestState();
        update(input.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the digest of the input as 32 hex characters */
    public String encode() {
        DigestState s = new DigestState(digest);
        long bits = s.byteCount * 8;
        // The padding brings the length to 8 bytes short of a multiple of 64, and the 8-byte bit
        // count fills the rest. With 0 bytes of input the padding is 64 bytes, and with 56 bytes
        // it is 72.
        byte[] padding = new byte[(int) (((55 - s.byteCount) & 63) + 9)];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The bit count is stored in little-endian order.
            padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(s, padding);
        StringBuilder hex = new StringBuilder(32);
        for (int word : s.state) {
            for (int i = 0; i < 4; i++) {
                // Each state word is written low byte first.
                hex.append(String.format("%02x", (word >>> (8 * i)) & 0xff));
            }
        }
        return hex.toString();
    }

    private void update(byte[] bytes) {
        update(digest, bytes);
    }

    private static void update(DigestState s, byte[] bytes) {
        for (byte b : bytes) {
            // byteCount & 63 is the position inside the current 64-byte block. transform runs as
            // soon as a block is complete.
            s.buffer[(int) (s.byteCount & 63)] = b;
            s.byteCount++;
            if ((s.byteCount & 63) == 0) {
                transform(s);
            }
        }
    }

    private static void transform(DigestState s) {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // The sixteen message words are read little-endian from the buffer.
            x[i] = (s.buffer[i * 4] & 0xff) | (s.buffer[i * 4 + 1] & 0xff) << 8
                    | (s.buffer[i * 4 + 2] & 0xff) << 16 | (s.buffer[i * 4 + 3] & 0xff) << 24;
        }
        int a = s.state[0], b = s.state[1], c = s.state[2], d = s.state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int t = d;
            d = c;
            c = b;
            // The sum is rotated by this step's amount and added to b, while the other registers
            // move one place along.
            b = b + Integer.rotateLeft(a + f + SINES[i] + x[g], SHIFTS[(i / 16) * 4 + i % 4]);
            a = t;
        }
        // Adding, not replacing, chains this block's result onto those of the earlier blocks.
        s.state[0] += a;
        s.state[1] += b;
        s.state[2] += c;
        s.state[3] += d;
    }
}
