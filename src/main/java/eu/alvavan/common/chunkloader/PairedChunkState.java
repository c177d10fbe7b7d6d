/*
 * Groups an AlphaDayRecord with an optional following AlphaStatusRecord and reports one of them to
 * the listener. When both are present only handleAlphaStatus is called; a day record alone goes to
 * handleAlphaDay. AlphaDayRecord is not an allowed follow-up, so in two day records in a row the
 * first is handled and then checkAllowed throws.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.AlphaStatusRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class PairedChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { AlphaDayRecord.class, AlphaStatusRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, RawDataRecord.class, UnitReference.class, DeviceInfo.class,
                MeasurementLog.class };
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) throws UnexpectedChunkException {

        // An empty queue raises a plain RuntimeException rather than UnexpectedChunkException, so
        // the loader's warning log, which catches only the latter, does not record it.
        final Chunk<DT, TI> c0 = q.poll();
        if (c0 == null) {
            throw new RuntimeException("Chunk queue was empty");
        }

        if (c0 instanceof AlphaStatusRecord) {
            l.handleAlphaStatus((AlphaStatusRecord<DT, TI>) c0);

        } else if (c0 instanceof AlphaDayRecord) {
            // Trace: the queue [day, status] calls handleAlphaStatus(status) only, while the queue
            // [day] calls handleAlphaDay(day).
            if (!q.isEmpty()) {
                final Chunk<DT, TI> c1 = q.poll();
                if (c1 instanceof AlphaStatusRecord) {
                    l.handleAlphaStatus((AlphaStatusRecord<DT, TI>) c1);
                } else {
                    l.handleAlphaDay((AlphaDayRecord<DT, TI>) c0);
                }
                // a following status record is handled instead of the day record
            } else {
                l.handleAlphaDay((AlphaDayRecord<DT, TI>) c0);
            }
        } else {
            throw new UnexpectedChunkException(c0);
        }
    }
}
