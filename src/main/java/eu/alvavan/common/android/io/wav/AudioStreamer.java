package eu.alvavan.common.android.io.wav;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resamples 16-bit audio samples and streams them to an {@link AudioTrack}.
 */
public class AudioStreamer implements AudioTrack.OnPlaybackPositionUpdateListener,
        SampleBuffer {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** Sampling rate of the input data in Hz */
    private double sampleRateRatio;
    /** Output sampling rate (Hz). */
    private int sampleRate;
    /** Output position at which a playback cycle is complete */
    private int cycleLength;

    private Resampler resampler;
    /**
     * Duration of one output cycle in seconds.
     */
    private double factor;
    private float resampleRatio;

    private int inputCapacity;
    private int totalOutputSamples;
    private int[] inputBuffer;
    private byte[] outputBuffer;

    /** Number of input samples that were consumed */
    private int readPos;
    /** Number of input samples that were written */
    private int inputWritePos;
    /** Number of output samples written */
    private int outputWritePos;

    private float volume;

    private int repeatCount;

    private AudioTrack audioTrack;
    private int bufferSize;
    private int writeChunk;
    private int notifyPeriod;
    private int periodicCount;
    private int trackPlayPos;
    private boolean playbackStarted;


    /**
     * Creates a new instance of <code>AudioStreamer</code> with default parameters.
     */
    public AudioStreamer() {
        // Input at 2048 Hz, output at 8000 Hz, 5 s cycle.
        initialize(2048, 8000, 5);
    }

    /**
     * Creates a new instance of <code>AudioStreamer</code>. The total duration of the sound samples that
     * will be written to this buffer (see {@link #writeInput(int[], int, int)}) should
     * match the output cycle duration.
     *
     * @param originalSampleRate input sampling rate (Hz)
     * @param outputCycleDuration duration of one output cycle in seconds
     */
    public AudioStreamer(double originalSampleRate, double outputCycleDuration) {
        initialize(originalSampleRate, 8000, outputCycleDuration);
    }

    public StreamListener getListener() {
        return listener;
    }

    private StreamListener listener;

    /**
     * Appends <code>numSamples</code> of sound samples, starting from the <code>offset</code>'s sample, to this streamer.
     * The streamer buffer is limited, therefore if the total duration of the input samples buffer
     * exceeds the capacity of the internal buffer, the samples that cannot be accepted by the streaming algorithm at the moment
     * will be dropped.
     * @param inputSamples sound samples (16-bit)
     * @param offset offset index of the first sample to be added to the stream
     * @param numSamples number of samples to add to the stream
     */
    public void writeInput(int[] inputSamples, int offset, int numSamples){
        if (repeatCount > 0){
            //drop the rest of the sound samples after the first cycle is preloaded in the audiotrack
            return;
        }
        // Input beyond one second more than the cycle is dropped, e.g. 4096 Hz and 10 s give room
        // for 45056 samples.
        if (inputWritePos + numSamples > inputCapacity){
            numSamples = inputCapacity - inputWritePos;
        }
        if (numSamples <= 0){
            return;
        }
        System.arraycopy(inputSamples, offset, inputBuffer, inputWritePos, numSamples);
        inputWritePos += numSamples;
        logger.debug("write audio buffer inputSamplesWritePosition : " + inputWritePos);

        // Resamples until a round neither reads nor writes, or no input is left. Writes to the
        // AudioTrack happen on the calling thread.
        while(!resampler.resample(resampleRatio, this, false)){
            if (available() == 0){
                break;
            }
        }
    }

    /**
     * Sets the loudness factor of the output sound.
     */
    public void setVolume(float volume){
        this.volume = volume;
    }

    /**
     * @param _sampleRateRatio Input sampling rate (Hz).
     * @param _outputSampleRate Output sampling rate (Hz).
     * @param _factor Duration of one output cycle in seconds.
     */
    private void initialize(double _sampleRateRatio, int _outputSampleRate, double _factor) {
        sampleRateRatio = _sampleRateRatio;
        sampleRate = _outputSampleRate;
        factor = _factor;
        inputCapacity = (int)Math.round((1+_factor) * _sampleRateRatio);
        // E.g. 10 s at 8000 Hz give 80000 output samples, 160000 bytes at two bytes each.
        totalOutputSamples = (int)Math.round(_factor * _outputSampleRate);
        inputBuffer = new int[inputCapacity];
        outputBuffer = new byte[totalOutputSamples * 2];
        readPos = 0;
        inputWritePos = 0;
        outputWritePos = 0;
        trackPlayPos = 0;
        cycleLength = Integer.MAX_VALUE;
        // Output over input rate, e.g. 8000 / 4096 ≈ 1.95; minimum and maximum are equal, so only
        // this ratio is accepted.
        resampleRatio = (float)(_outputSampleRate/_sampleRateRatio);
        resampler = new Resampler(true, resampleRatio, resampleRatio);

        bufferSize = AudioTrack.getMinBufferSize(_outputSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // bufferSize is in bytes and never below half the output rate, e.g. 4000 bytes at 8000 Hz.
        if (bufferSize < _outputSampleRate/2) bufferSize = _outputSampleRate/2;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _outputSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        writeChunk = bufferSize / 4;
        // writeChunk is a byte count and notifyPeriod a sample count; for 16-bit mono a chunk of
        // writeChunk bytes holds exactly notifyPeriod samples, e.g. 1000 bytes and 500 samples.
        notifyPeriod = writeChunk / 2;
        audioTrack.setPositionNotificationPeriod(writeChunk / 2);
        audioTrack.setPlaybackPositionUpdateListener(this);
        periodicCount = 0;
        playbackStarted = false;

        repeatCount = 0;

        logger.info("Streaming Sound initialized. audioTrackBufferSize: " + bufferSize + " totalOutputSamplesCount: " + totalOutputSamples);
    }

    /**
     * Hands the track the next notifyPeriod samples once that many are resampled ahead of
     * trackPlayPos, or unconditionally once a cycle has repeated. Playback begins only after three
     * chunks are queued, so the track does not start empty.
     */
    private void pushAudio() {
        if (repeatCount > 0 || outputWritePos - trackPlayPos >= notifyPeriod) {
            // trackPlayPos counts samples; the byte offset is twice that.
            audioTrack.write(outputBuffer, trackPlayPos * 2, writeChunk);
            logger.debug("write audio buffer pos: " + trackPlayPos + " repeatCycle: " + repeatCount);
            trackPlayPos += notifyPeriod;
            if (trackPlayPos >= cycleLength) {
                logger.info("cycle complete");
                notifyCycleRepeat();
                trackPlayPos = 0;
            }
            ++periodicCount;
            if (!playbackStarted && periodicCount > 2){
                logger.info("playback started");
                if (getListener() != null){
                    getListener().onPlaybackStarted();
                }
                playbackStarted = true;
                audioTrack.play();
            }
        }
    }

    private void notifyCycleRepeat() {
        ++repeatCount;
        logger.debug("on cycle repeat count : " + repeatCount);
        if (getListener() != null) {
            getListener().onCycleRepeat(repeatCount);
        }
    }




    @Override
    public int available() {
        return (inputWritePos - readPos);
    }

    @Override
    public int remaining() {
        return (totalOutputSamples - outputWritePos);
    }

    @Override
    public void read(float[] buffer, int offset, int numSamples) {
        // Maps 16-bit values to the range -1 to just under 1.
        float div = 32768;
        for(int i = offset; i < offset + numSamples; i++){
            buffer[i] = inputBuffer[readPos] / div;
            ++readPos;
        }
    }

    @Override
    public void write(float[] buffer, int offset, int numSamples) {
        for(int i = offset; i < offset + numSamples; i++){
            if (outputWritePos >= totalOutputSamples){
                break;
            }
            // Back to 16 bit with the volume applied, e.g. 0.5 at volume 16 becomes 262144 and is
            // clamped to 32767.
            putSample((int)Math.round(32768.0 * buffer[i] * volume), outputBuffer, outputWritePos * 2);
            ++outputWritePos;
        }
        if (repeatCount == 0){
            pushAudio();
        }
        // called twice so that up to two chunks can be pushed per write
        if (repeatCount == 0){
            pushAudio();
        }
    }

    /**
     * Clamps to the signed 16-bit range and stores the low byte first.
     */
    private void putSample(int a, byte[] buffer, int offset) {
        if (a > 32767) a = 32767;
        if (a < -32768) a = -32768;
        buffer[offset] = (byte)(a & 0xFF);
        buffer[offset + 1] = (byte)((a & 0xFF00) >> 8);
    }

    /**
     * Called once all input is written: the track is released when the last sample written to it
     * has played, or at once when playback never started.
     */
    public void finish() {
        if (playbackStarted) {
            audioTrack.setNotificationMarkerPosition(trackPlayPos);
        } else {
            audioTrack.release();
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // the marker set by finish
        track.release();
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {

        // After the first cycle, position notifications alone drive writing from the stored
        // output.
        if (repeatCount > 0) {
            pushAudio();
        }
    }

    public interface StreamListener {
        void onPlaybackStarted();
        void onCycleRepeat(int repeatCount);
    }

}
