/*
 * Groups one DeviceInfo chunk and hands it to handleDeviceInfo when the loader offers a chunk this
 * state does not accept. The type leaves the accepted set after its first match, so a second
 * DeviceInfo in a row ends this state; because DeviceInfo is also an allowed follow-up, it then
 * starts a fresh one.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class DeviceInfoChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { DeviceInfo.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, UnitReference.class, MeasurementLog.class, DeviceInfo.class };
    }

    @Override
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) {
        // The loader builds this state for a DeviceInfo chunk and offers that chunk first, so the
        // queue head is that record.
        l.handleDeviceInfo((DeviceInfo<DT, TI>) q.remove());
    }
}
