/*
 * Checks that decodeSamples unpacks ADPCM bytes into IMA-predicted samples for both code widths.
 */
package eu.alvavan.common.sensor.logger.signal;

import static org.junit.Assert.assertArrayEquals;

import eu.alvavan.common.sound.SoundCodec;

import org.junit.Test;

public class SignalBlockTest {

    /**
     * Two bytes hold four 4-bit codes, and three bytes (24 bits) hold four 6-bit codes, so each
     * case yields four samples.
     */
    @Test
    public void decodesAdpcmBlocks() {
        // 4 bit, low nibble first: codes 4, 7, 8, 12 step the IMA predictor to 7, 23, 21, 2.
        assertArrayEquals(new int[] { 7, 23, 21, 2 },
                SignalBlock.decodeSamples(SoundCodec.ADPCM_4BIT, (byte) 0x74, (byte) 0xC8));
        // 6 bit, packed from the most significant bit: codes 0x10, 0x1F, 0x30, 0x08.
        assertArrayEquals(new int[] { 7, 18, -3, 8 },
                SignalBlock.decodeSamples(SoundCodec.ADPCM_6BIT, (byte) 0x41, (byte) 0xFC, (byte) 0x08));
    }
}
