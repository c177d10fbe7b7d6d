package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalCounters;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.Date;
import java.util.List;

public interface StreamAccess<DA, DT, TI> extends EntityAccess<SoundSignal2<DT, TI>, DA, DT> {
    /**
     * Not supported unless an implementation overrides it.
     */
    default SignalCounters getCounters() {
        throw new UnsupportedOperationException();
    }

    /**
     * Rebuilds the measurement periods of the area from its measurements, merging measurements
     * that lie within daysMargin of each other.
     */
    void updateMeasurementPeriodsForArea(int areaId, int daysMargin);

    void recordCorrelationDate(int projectId, SoundSignal2<DT, ?> measurement);

    /**
     * The histogram is passed as raw bytes together with the measurement it belongs to.
     */
    void saveMeasurement(SoundSignal2<DT, TI> measurement, byte[] histogramData);

    void saveSoundSignal(SignalRecording<DT> signalRecording, List<SignalBlock<DT>> blocks);

    /**
     * The range comes before the ids here, while deleteCorrelationDates takes the id first.
     */
    void createOrUpdateMeasurementPeriod(Date from, Date to, int areaId, int daysMargin);

    SignalBlock<DT> createSignalMeasBlock(SignalRecording<DT> signalRecording);

    SignalRecording<DT> createSoundSignal();

    SignalRecording<DT> findSoundSignalById(Integer id);

    void deleteMeasurement(SoundSignal2<?, ?> measurement);

    void deleteMeasurementPeriodsForArea(int areaId);

    void deleteCorrelationDates(int projectId, Date from, Date to);

    List<? extends MeasurementPeriod2> findMeasurementPeriodsForArea(int areaId);

    List<? extends MeasurementPeriod2> findMeasurementPeriodsForProject(int projectId);
}
