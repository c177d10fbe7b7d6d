/*
 * Holds one ServiceAreaRecord and passes it to handleServiceArea when a chunk it does not accept
 * arrives. A second ServiceAreaRecord is rejected once the type has been used, so it closes this
 * state and, being allowed, opens a new one.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class SingleLoggerChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { ServiceAreaRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    /**
     * DeviceInfo and RawDataRecord are absent here, so either one directly after a service area
     * makes checkAllowed throw.
     */
    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, UnitReference.class, MeasurementLog.class };
    }

    @Override
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) {
        l.handleServiceArea((ServiceAreaRecord<DT, TI>) q.remove());
    }
}
