/*
 * Groups a MeasurementLog with an optional LogRecord and reports the MeasurementLog through
 * handleMeasurementLog when a chunk of another type arrives. MeasurementLog is not among the
 * allowed follow-up types, so two measurement logs in a row make checkAllowed throw
 * UnexpectedChunkException.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LogRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class HistogramLoggerChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { MeasurementLog.class, LogRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, RawDataRecord.class, UnitReference.class, DeviceInfo.class };
    }

    /**
     * Only the queue head is passed on, which is the MeasurementLog this state was created for; an
     * accepted LogRecord stays in the queue.
     */
    @Override
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) {
        l.handleMeasurementLog((MeasurementLog<DT, TI>) q.remove());
    }
}
