/*
 * Reports the file header. process removes the head chunk, casts it to ProjectRecord and calls
 * handleFileHeader. ProjectRecord is both the single initial type and an allowed type, together
 * with service-area, alpha, logger-info, unit-reference and device-info records.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

class TokenRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{ProjectRecord.class};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{ProjectRecord.class, ServiceAreaRecord.class,
                AlphaRecord.class, LoggerInfoRecord.class, UnitReference.class,
                DeviceInfo.class};
    }


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
    {
        // A direct cast, so a head of another class throws ClassCastException; the chunks after
        // the head stay queued.
        a_listener.handleFileHeader((ProjectRecord)a_queue.remove());
    }
}
