/*
 * Holds one RawDataRecord and hands it to handleRawData when the next chunk arrives. RawDataRecord
 * is not among the allowed follow-ups, so for two raw records in a row offer rejects the second,
 * the first goes to the listener, and checkAllowed then throws UnexpectedChunkException.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class RawDataChunkState<DT, TI> extends ChunkState<DT, TI> {

    @Override
    protected Class<?>[] getInitialTypes() {
        return new Class<?>[] { RawDataRecord.class };
    }

    @Override
    protected Class<?>[] getAlwaysAllowedTypes() {
        return new Class<?>[0];
    }

    /**
     * These are the same follow-up types as in DeviceInfoChunkState; a chunk of any other type,
     * such as AlphaDayRecord or OperatorRecord, fails checkAllowed.
     */
    @Override
    protected Class<?>[] getAllowedTypes() {
        return new Class<?>[] { ProjectRecord.class, ServiceAreaRecord.class, AlphaRecord.class, RepeaterRecord.class,
                LoggerInfoRecord.class, UnitReference.class, MeasurementLog.class, DeviceInfo.class };
    }

    @Override
    protected void process(final ChunkListener<DT, TI> l, final ChunkQueue<DT, TI> q) {
        l.handleRawData((RawDataRecord<DT, TI>) q.remove());
    }
}
