/*
 * Writes a three-frame, 16-bit stereo PCM wave to a temporary file and reads it back. It checks
 * the header fields and that the samples come back scaled to the range -1 to 1.
 */
package eu.alvavan.common.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Robolectric: the app's slf4j binding, logback-android, reads the Android environment
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaveFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAndReadsStereoWave() throws Exception {
        File file = new File(folder.getRoot(), "pair.wav");
        new WaveFile(file, new WaveFormat(WaveEncoding.PCM, 4096, 16, 2)).openWriter()
                .writeStereo(new int[] { 0, 32767, -32768 }, new int[] { 16384, -16384, 1 });

        // The file is 44 header bytes plus 3 frames × 2 channels × 2 bytes = 12 data bytes.
        assertEquals(44 + 12, file.length());
        try (WaveFile wave = new WaveFile(file)) {
            assertEquals(4096, wave.getFormat().getSampleRate());
            assertEquals(2, wave.getFormat().getChannels());
            double[][] samples = { new double[10], new double[10] };
            // read fills the arrays from index 0 and returns the frame count, 3, even though the
            // arrays hold 10.
            assertEquals(3, wave.openReader().read(samples));
            // Positive samples are divided by 32767 and negative ones by 32768, so 32767 gives 1,
            // -32768 gives -1 and -16384 gives -0.5.
            assertArrayEquals(new double[] { 0, 1, -1 }, Arrays.copyOf(samples[0], 3), 1e-9);
            assertArrayEquals(new double[] { 16384 / 32767.0, -0.5, 1 / 32767.0 },
                    Arrays.copyOf(samples[1], 3), 1e-9);
        }
    }
}
