/*
 * Reverses the byte order of a 2-byte char or a 4-byte int, so 0x12345678 becomes 0x78563412.
 */
package eu.alvavan.common.wave;

/**
 * Swaps the byte order of values read or written by big-endian Java streams, for the
 * little-endian fields of RIFF files.
 */
final class Endian {

    private Endian() {
    }

    static char convert(char value) {
        return Character.reverseBytes(value);
    }

    static int convert(int value) {
        return Integer.reverseBytes(value);
    }
}
