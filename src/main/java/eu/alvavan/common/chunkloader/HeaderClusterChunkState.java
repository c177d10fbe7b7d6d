/*
 * Collects an AlphaRecord and at most one following AlphaPositionRecord, then reports them
 * together through handleHeaderCluster. The loader creates this state for an AlphaRecord, so that
 * record heads the queue. Each initial type is accepted only once, so a second AlphaRecord ends
 * the group and, being allowed, starts a new one.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaDayRecord;
import eu.alvavan.common.data.chunk.records.AlphaPositionRecord;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class HeaderClusterChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { AlphaRecord.class, AlphaPositionRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, AlphaDayRecord.class,
                RepeaterRecord.class, LoggerInfoRecord.class, RawDataRecord.class, UnitReference.class,
                MeasurementLog.class, DeviceInfo.class };
    }

    /**
     * A chunk of the wrong type raises ClassCastException here, and applyNext turns it into
     * UnexpectedChunkException.
     */
    private static <DT, TI> AlphaRecord<DT, TI> castToHeaderChunk(final Chunk<DT, TI> c) {
        return (AlphaRecord<DT, TI>) c;
    }

    private static <DT, TI> AlphaPositionRecord<DT, TI> castToClusterChunk(final Chunk<DT, TI> c) {
        return (AlphaPositionRecord<DT, TI>) c;
    }

    @Override
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) throws UnexpectedChunkException {
        final AlphaRecord header = q.applyNext(c -> castToHeaderChunk(c));

        // Stays null when the header came alone, for example when an AlphaRecord is followed
        // directly by an AlphaDayRecord.
        AlphaPositionRecord cluster = null;

        // The queue holds at most one more chunk, so this loop runs zero or one time and keeps
        // that position record.
        while (!q.isEmpty()) {
            cluster = q.applyNext(c -> castToClusterChunk(c));
        }

        l.handleHeaderCluster(header, cluster);
    }
}
