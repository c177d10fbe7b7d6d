/*
 * process removes the head chunk, casts it to UnitReference and passes it to handleUnitReference,
 * consuming only that one chunk. UnitReference is both the single initial type and one of the
 * allowed types. The other allowed types are project, service-area, alpha, repeater, logger-info,
 * raw-data, device-info and measurement-log records.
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

/**
 * Reports a unit reference record to the listener.
 */
class SymbolRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{UnitReference.class};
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
                AlphaRecord.class, RepeaterRecord.class, LoggerInfoRecord.class,
                RawDataRecord.class, UnitReference.class, DeviceInfo.class,
                MeasurementLog.class};
    }


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
    {
        // No applyNext adapter is used, so a head chunk of another class throws ClassCastException
        // from this cast rather than UnexpectedChunkException.
        a_listener.handleUnitReference((UnitReference)a_queue.remove());
    }
}
