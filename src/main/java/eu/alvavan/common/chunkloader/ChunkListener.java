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

import java.util.EventListener;
import java.util.List;

/**
 * A ChunkListener exposes methods to handle Chunk objects after they were identified and
 * extracted.
 */
public interface ChunkListener<DT, TI> extends EventListener {

    /**
     * Gets the import statistics.
     *
     * @return statistics data
     */
    ImportStatistics getStats();

    /**
     * Handles an AlphaDayRecord.
     */
    void handleAlphaDay(AlphaDayRecord<DT, TI> c);

    /**
     * Handles a RepeaterRecord together with a RepeaterRecord2.
     */
    void handleRepeater(RepeaterRecord<DT, TI> c1, RepeaterRecord2<DT, TI> c2);

    /**
     * Handles a UnitReference.
     */
    void handleUnitReference(UnitReference<DT, TI> c);

    /**
     * Handles an AlphaStatusRecord.
     */
    void handleAlphaStatus(AlphaStatusRecord<DT, TI> c);

    /**
     * Handles an AlphaRecord and the AlphaPositionRecord that follows it.
     *
     * @param c1
     *            the header record
     * @param c2
     *            the cluster record, may be null
     */
    void handleHeaderCluster(AlphaRecord<DT, TI> c1, AlphaPositionRecord<DT, TI> c2);

    /**
     * Handles a ServiceAreaRecord.
     */
    void handleServiceArea(ServiceAreaRecord<DT, TI> c);

    /**
     * Handles a DeviceInfo record.
     */
    void handleDeviceInfo(DeviceInfo<DT, TI> c);

    /**
     * Handles a MeasurementLog record.
     */
    void handleMeasurementLog(MeasurementLog<DT, TI> c);

    /**
     * Handles a RawDataRecord.
     */
    void handleRawData(RawDataRecord<DT, TI> c);

    /**
     * Handles a LoggerDataRecord together with its related records.
     */
    void handleLoggerData(LoggerDataRecord<DT, TI> c1, ValueArrayRecord<DT, TI> c2,
            DayValuesRecord<DT, TI> c3, HistogramRecord<DT, TI> c4);

    /**
     * Handles a {@link LoggerInfoRecord} with the records that follow it.
     *
     * @param c2
     *            may be null
     * @param c3
     *            may be null
     */
    void handleLoggerInfo(LoggerInfoRecord<DT, TI> c1, PeriodRecord<DT, TI> c2, LoggerPrepRecord<DT, TI> c3);

    /**
     * Handles a cluster made up of one Sound record and a list of Binary records.
     */
    void handleSeries(SoundRecord<DT, TI> c1, List<BinaryRecord<DT, TI>> c2);

    /**
     * Handles a cluster made up of an InfoRecord, a HistogramRecord and a list of BinaryRecords.
     */
    void handleRadioStatistics(InfoRecord<DT, TI> c1, HistogramRecord<DT, TI> c2, List<BinaryRecord<DT, TI>> c3);

    /**
     * Handles a NameRecord. Does nothing by default.
     */
    default void handleEnd(final NameRecord<DT, TI> c) {}

    /**
     * Handles an OperatorRecord.
     */
    void handleStart(OperatorRecord<DT, TI> c);

    /**
     * Handles a ProjectRecord.
     */
    void handleFileHeader(ProjectRecord<DT, TI> c);

    /**
     * Handles a RepeaterDayRecord.
     */
    void handleRepeaterDays(RepeaterDayRecord<DT, TI> c);
}
