/*
 * Describes one sound recording by a logger: codec and purpose, sampling rate, start and duration,
 * prepare, read and clock-sync times with their differences, and the signal blocks that hold its
 * data. It links back to its parent sound signal measurement, which uses the same date-time type.
 * Only getSignalBlocksOrEmpty has a body.
 */
package eu.alvavan.common.sensor.logger.signal;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.sound.SoundCodec;
import eu.alvavan.common.sound.SoundPurpose;

/**
 * A sound signal recording.
 *
 * @param <DateTime> Type of the date time object.
 */
public interface SignalRecording<DateTime> extends Identifiable {

    void clearSignalBlocks();

    int getMeasDuration();

    DateTime getMeasStartTime();

    SoundSignal2<DateTime, ?> getMeasurement();

    Integer getMeasurementId();

    double getMinAmpLvl();

    int[][] getSignalBlockData();

    SignalBlock<DateTime>[] getSignalBlocks();

    /**
     * Replaces a null block array with a new empty one, so callers can loop without a null check.
     * A non-null array is returned as it is.
     */
    default SignalBlock<DateTime>[] getSignalBlocksOrEmpty() {

        SignalBlock<DateTime>[] blocks = getSignalBlocks();
        if (blocks != null) {
            return blocks;
        } else {
            return new SignalBlock[]{};
        }
    }

    DateTime getPrepareClockSyncTime();

    DateTime getPrepareTime();

    Integer getPrepareTimeDiff();

    DateTime getReadClockSyncTime();

    DateTime getReadTime();

    Integer getReadTimeDiff();

    double getSamplingRate();

    SoundPurpose getSoundSignalPurpose();

    SoundCodec getSoundSignalType();

    void setMeasDuration(int measDuration);

    void setMeasStartTime(DateTime measStart);

    void setMeasurement(SoundSignal2<DateTime, ?> meas);

    void setMinAmpLvl(double minAmpLvl);

    void setPrepareClockSyncTime(DateTime time);

    void setPrepareTime(DateTime time);

    void setPrepareTimeDiff(Integer timeDiff);

    void setReadClockSyncTime(DateTime time);

    void setReadTime(DateTime time);

    void setReadTimeDiff(Integer timeDiff);

    void setSamplingRate(double samplingRate);

    void setSoundSignalPurpose(SoundPurpose purpose);

    void setSoundSignalType(SoundCodec type);
}
