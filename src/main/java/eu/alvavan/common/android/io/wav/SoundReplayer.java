/*
 * Replays the stored sound recording of one measurement, once or in repeated cycles, on whatever
 * thread runs it. run looks up the measurement and its recording through the shared SelectionModel
 * repository, logging and returning early if either is missing. It then decodes the first signal
 * block and cuts it into 96-sample blocks. Each cycle builds a fresh AudioStreamer sized to the
 * recording, sets its volume by signal type, feeds it every block and calls finish. The listener
 * is told at each cycle start and once at the end.
 */
package eu.alvavan.common.android.io.wav;

import java.util.Arrays;
import java.util.Date;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundReplayer implements Runnable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private int measurementId;
    private final ReplayListener listener;
    private final boolean repeat;
    private AudioStreamer streamer;

    /**
     * Checked before each cycle; volatile so that a value set from another thread reaches the
     * loop.
     */
    private volatile boolean stopRequested = false;

    public SoundReplayer(int measurementId, ReplayListener listener, boolean repeat){
        this.measurementId = measurementId;
        this.listener = listener;
        this.repeat = repeat;
    }

    /**
     * Volume factor for signal types other than PCM_24BIT and ADPCM_6BIT.
     */
    private float boost = 16.0f;

    public void setBoost(float boost) {
        this.boost = boost;
    }

    @Override
    public void run() {

        SoundSignal2<Date, Date> soundSignal2 = SelectionModel.getInstance().getMeasurementSeriesRepository().lookupMeasurementById(measurementId);
        if (soundSignal2 == null) {
            logger.error("id not found {}", measurementId);
            return;
        }

        if (soundSignal2.getSoundSignal() == null) {
            logger.info("measurement id {} has no sound signal", measurementId);
            return;
        }

        SignalRecording<Date> soundRecording = SelectionModel.getInstance().getMeasurementSeriesRepository().findSoundSignalById(soundSignal2.getSoundSignal().getId());
        if (soundRecording == null) {
            logger.error("id not found {}", measurementId);
            return;
        }

        int[] samples1 = soundRecording.getSignalBlocks()[0].decodeValues();

        int[][] samples = splitBlocks(samples1, 96);

        logger.info("sound replay started for measurement id " + measurementId + " with boost value at " + boost);
        // One cycle when repeat is false; otherwise loops until stopRequested is set, which is
        // seen only between whole cycles.
        for (int i = 0; !stopRequested && (repeat || i == 0); i++){

            // A new streamer for each cycle, since finish lets the previous one's track be
            // released. The cycle length in seconds is sample count over sampling rate, so 16000
            // samples at 8000 Hz give 2.0.
            streamer = new AudioStreamer(soundRecording.getSamplingRate(), 1.0 * samples1.length / soundRecording.getSamplingRate());

            switch (soundRecording.getSoundSignalType()){
                case PCM_24BIT:
                case ADPCM_6BIT:
                    streamer.setVolume(computeGain(samples1));
                    break;
                case HIGH_COMPR:
                    streamer.setVolume(boost);
                    break;
                default:
                    streamer.setVolume(boost);
                    break;
            }
            if (listener != null){
                listener.onCycleStart();
            }
            for (int[] block : samples) {
                streamer.writeInput(block, 0, block.length);
            }
            streamer.finish();
        }

        logger.info("sound replay stopped");
        if (listener != null){
            listener.onReplayStopped();
        }
    }

    /**
     * Scans samples 100 up to 4100 or the end. Each peak moves halfway toward a new extreme, so a
     * run of 1000s lifts max from 0 to 500 and then 750. The larger absolute peak divides 20000,
     * so a peak of 10000 gives a gain of 2.0.
     */
    private float computeGain(int[] samples1) {
        int last = 4100;
        if (last >= samples1.length) {
            last = samples1.length;
        }
        int min = 0, max = 0;
        for (int i = 100; i < last; i++){
            if (samples1[i] > max){
                max += (samples1[i] - max) / 2;
            }
            if (samples1[i] < min){
                min += (samples1[i] - min) / 2;
            }
        }
        if (min < 0) {
            min *= -1;
        }
        if ( max < 0) {
            max *= -1;
        }
        float maxAudioAmp = max >= min ? max : min; //to normalize on the higher peak
        return ((32768f - 12768f) / maxAudioAmp);
    }

    private int[][] splitBlocks(int[] samples1, int blockSize) {
        // The block count rounds up, and copyOfRange pads past the end with zeros. So 200 samples
        // give three 96-sample blocks, the last holding 8 samples and 88 zeros.
        int[][] blocks = new int[(int)Math.ceil(1.0 * samples1.length / blockSize)][blockSize];
        int pos = 0;
        for (int b = 0; b < blocks.length; b++){
            blocks[b] = Arrays.copyOfRange(samples1, pos, pos + blockSize);
            pos += blockSize;
        }
        return blocks;
    }

    public interface ReplayListener {
        void onCycleStart();
        void onReplayStopped();
    }
}
