package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.logger.signal.MeasurementPeriod;
import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.sensor.logger.signal.SignalCounters;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.data.project.deployment.logger.signal.SoundSignal;

import java.util.Date;
import java.util.List;

public interface StreamAccess<DA, DT, TI> extends EntityAccess<SoundSignal<DT, TI>, DA, DT> {
    /**
     * Not supported unless an implementation overrides it.
     */
    default SignalCounters getCounters() {
        throw new UnsupportedOperationException();
    }

    void attach(int id, int otherId);

    void attachSignal(int id, SoundSignal<DT, ?> soundSignal);

    /**
     * The samples are passed as raw bytes together with the signal they belong to.
     */
    void storeSamples(SoundSignal<DT, TI> soundSignal, byte[] samples);

    void storeBlocks(SignalRecording<DT> signalRecording, List<SignalBlock<DT>> blocks);

    /**
     * The range comes before the ids here, while clearPeriod takes the id first.
     */
    void setPeriod(Date from, Date to, int id, int otherId);

    SignalBlock<DT> getBlock(SignalRecording<DT> signalRecording);

    SignalRecording<DT> getRecording();

    SignalRecording<DT> getRecording(Integer id);

    void deleteSignal(SoundSignal<?, ?> soundSignal);

    void deleteSignals(int id);

    void clearPeriod(int id, Date from, Date to);

    List<? extends MeasurementPeriod> listMeasurementPeriods(int id);

    List<? extends MeasurementPeriod> listMeasurementPeriodsDesc(int id);
}
