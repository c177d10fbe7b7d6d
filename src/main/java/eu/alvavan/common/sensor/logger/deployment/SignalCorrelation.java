package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sound2.PipeInfo;

/**
 * A correlation of two sound signals recorded by two loggers.
 */
public interface SignalCorrelation<DateTime> extends Correlation2 {

    /**
     * Returns the used connection between the loggers.
     *
     * @return The used connection between the loggers.
     */
    PipeInfo getLoggerConnection();

    /**
     * Returns the ID of the used connection between the loggers.
     *
     * @return The ID of the used connection between the loggers.
     */
    Integer getLoggerConnectionId();

    /**
     * Returns the first sound signal associated with the correlation.
     *
     * @return The first sound signal associated with the correlation.
     */
    SignalRecording<?> getSoundSignal1();

    /**
     * Returns the ID of the first sound signal associated with the correlation.
     *
     * @return The ID of the first sound signal associated with the correlation.
     */
    Integer getSoundSignalId1();

    /**
     * Returns the second sonic signal associated with the correlation.
     *
     * @return The second sonic signal associated with the correlation.
     */
    SignalRecording<?> getSoundSignal2();

    /**
     * Returns the ID of the second sound signal associated with the correlation.
     *
     * @return The ID of the second sound signal associated with the correlation.
     */
    Integer getSoundSignalId2();

    /**
     * Requires both sound signals to be set; a null signal throws NullPointerException.
     */
    @Override
    default boolean isBothHighCompr() {
        // Both recordings must use HIGH_COMPR; one of each gives false.
        return getSoundSignal1().getSoundSignalType() == SoundCodec.HIGH_COMPR
                && getSoundSignal2().getSoundSignalType() == SoundCodec.HIGH_COMPR;
    }

    /**
     * Not the negation of isBothHighCompr: a mixed pair is neither both nor neither.
     */
    static boolean isNeitherHighCompr(SignalRecording<?> rec1, SignalRecording<?> rec2) {
        SoundCodec type1 = rec1.getSoundSignalType();
        SoundCodec type2 = rec2.getSoundSignalType();
        return type1 != SoundCodec.HIGH_COMPR && type2 != SoundCodec.HIGH_COMPR;
    }

    void setLoggerConnection(PipeInfo connection);

    /**
     * Start time of the measurement the correlation is based on.
     */
    void setMeasStartTime(DateTime time);

    void setSoundSignal1(SignalRecording<?> signal);

    void setSoundSignal2(SignalRecording<?> signal);

}
