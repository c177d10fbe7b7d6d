/*
 * Passes every ChunkListener callback unchanged to one wrapped listener set at construction,
 * including getStats and handleEnd, which is otherwise an empty default. Arguments go through as
 * given, nulls included, and results come back from the delegate. A subclass can override single
 * callbacks and still inherit forwarding for the rest.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;

import java.util.List;

/**
 * A ForwardingChunkListener uses delegation to dispatch all calls to the delegate.
 */
public class ForwardingChunkListener<DT, TI> implements ChunkListener<DT, TI> {

    /**
     * The listener that receives every call; this class sets it only in the constructor and never
     * reassigns it.
     */
    private ChunkListener<DT, TI> delegate;

    /**
     * No null check here: a null delegate only shows up as a NullPointerException on the first
     * forwarded call.
     */
    public ForwardingChunkListener(final ChunkListener<DT, TI> delegate) {
        this.delegate = delegate;
    }

    /**
     * No state is kept between calls, so the delegate sees callbacks in exactly the order the
     * loader produces them.
     */
    @Override
    public void handleStart(final OperatorRecord<DT, TI> operator) {
        delegate.handleStart(operator);
    }

    @Override
    public void handleFileHeader(final ProjectRecord<DT, TI> project) {
        delegate.handleFileHeader(project);
    }

    @Override
    public void handleServiceArea(final ServiceAreaRecord<DT, TI> serviceArea) {
        delegate.handleServiceArea(serviceArea);
    }

    /**
     * rec2 arrives as null when the header had no following position record, and it is forwarded
     * as null.
     */
    @Override
    public void handleHeaderCluster(final AlphaRecord<DT, TI> rec1, final AlphaPositionRecord<DT, TI> rec2) {
        delegate.handleHeaderCluster(rec1, rec2);
    }

    @Override
    public void handleAlphaDay(final AlphaDayRecord<DT, TI> dayRecord) {
        delegate.handleAlphaDay(dayRecord);
    }

    @Override
    public void handleAlphaStatus(final AlphaStatusRecord<DT, TI> rec) {
        delegate.handleAlphaStatus(rec);
    }

    @Override
    public void handleDeviceInfo(final DeviceInfo<DT, TI> rec) {
        delegate.handleDeviceInfo(rec);
    }

    @Override
    public void handleRepeater(final RepeaterRecord<DT, TI> rec1, final RepeaterRecord2<DT, TI> rec2) {
        delegate.handleRepeater(rec1, rec2);
    }

    @Override
    public void handleRepeaterDays(final RepeaterDayRecord<DT, TI> rec) {
        delegate.handleRepeaterDays(rec);
    }

    /**
     * rec2 and rec3 are null when the matching period or preparation record was missing from the
     * group, and the delegate receives them as null.
     */
    @Override
    public void handleLoggerInfo(final LoggerInfoRecord<DT, TI> rec1, final PeriodRecord<DT, TI> rec2,
            final LoggerPrepRecord<DT, TI> rec3) {
        delegate.handleLoggerInfo(rec1, rec2, rec3);
    }

    @Override
    public void handleLoggerData(final LoggerDataRecord<DT, TI> rec1, final ValueArrayRecord<DT, TI> rec2,
            final DayValuesRecord<DT, TI> rec3, final HistogramRecord<DT, TI> rec4) {
        delegate.handleLoggerData(rec1, rec2, rec3, rec4);
    }

    /**
     * The list is handed over as the same object, so any change the delegate makes to it is
     * visible to the caller.
     */
    @Override
    public void handleSeries(final SoundRecord<DT, TI> rec1, final List<BinaryRecord<DT, TI>> rec2) {
        delegate.handleSeries(rec1, rec2);
    }

    @Override
    public void handleRawData(final RawDataRecord<DT, TI> rec) {
        delegate.handleRawData(rec);
    }

    @Override
    public void handleUnitReference(final UnitReference<DT, TI> rec) {
        delegate.handleUnitReference(rec);
    }

    @Override
    public void handleMeasurementLog(final MeasurementLog<DT, TI> rec) {
        delegate.handleMeasurementLog(rec);
    }

    @Override
    public void handleRadioStatistics(final InfoRecord<DT, TI> rec1, final HistogramRecord<DT, TI> rec2,
            final List<BinaryRecord<DT, TI>> rec3) {
        delegate.handleRadioStatistics(rec1, rec2, rec3);
    }

    /**
     * Overrides the interface's empty default so that end records reach the delegate, which may
     * itself keep the no-op.
     */
    @Override
    public void handleEnd(final NameRecord<DT, TI> rec) {
        delegate.handleEnd(rec);
    }

    /**
     * Returning the delegate's statistics means the loader's final summary log shows the counters
     * the delegate raised.
     */
    @Override
    public ImportStatistics getStats() {
        return delegate.getStats();
    }
}
