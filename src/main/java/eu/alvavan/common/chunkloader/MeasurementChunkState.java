/*
 * Gathers a LoggerInfoRecord with an optional PeriodRecord and LoggerPrepRecord and passes all
 * three to handleLoggerInfo. The loader starts this state for a LoggerInfoRecord, which therefore
 * heads the queue. The other two may follow in either order, each at most once, because a type is
 * removed from the accepted set after its first match.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.LoggerPrepRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.PeriodRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class MeasurementChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { LoggerInfoRecord.class, PeriodRecord.class, LoggerPrepRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    @Override
    protected Class<?>[] getAllowedTypes() {
        // A repeated PeriodRecord or LoggerPrepRecord is rejected by offer and, since it is
        // missing from this list, then fails checkAllowed.
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, LoggerDataRecord.class, RawDataRecord.class, UnitReference.class,
                MeasurementLog.class, DeviceInfo.class };
    }

    private static <DT, TI> LoggerInfoRecord<DT, TI> castToMeasurementChunk(final Chunk<DT, TI> c) {
        return (LoggerInfoRecord<DT, TI>) c;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) throws UnexpectedChunkException {
        final LoggerInfoRecord c0 = q.applyNext(c -> castToMeasurementChunk(c));

        // These slots stay null for absent records, so LoggerInfo followed by LoggerPrep yields
        // handleLoggerInfo(info, null, prep).
        PeriodRecord c1 = null;
        LoggerPrepRecord c2 = null;

        // Sorting by type makes arrival order irrelevant: info, prep, period gives the same call
        // as info, period, prep.
        while (!q.isEmpty()) {
            final Chunk<DT, TI> c = q.poll();
            if (c instanceof PeriodRecord) {
                c1 = (PeriodRecord<DT, TI>) c;
            } else if (c instanceof LoggerPrepRecord) {
                c2 = (LoggerPrepRecord<DT, TI>) c;
            } else {
                // Any chunk other than the two optional types ends the import with
                // UnexpectedChunkException.
                throw new UnexpectedChunkException(c);
            }
        }

        l.handleLoggerInfo(c0, c1, c2);
    }
}
