/*
 * process removes the head chunk, casts it to RepeaterDayRecord and passes it to
 * handleRepeaterDays, touching nothing else in the queue. PairRule lists RepeaterDayRecord only
 * among its allowed types, whereas here it is the initial type. The allowed list here matches the
 * ones in SymbolRule and SequenceRule.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

/**
 * Reports a repeater day record to the listener.
 */
class ValueRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{RepeaterDayRecord.class};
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
        // Without an applyNext adapter, a head chunk of any other class throws ClassCastException
        // from this cast.
        a_listener.handleRepeaterDays((RepeaterDayRecord)a_queue.remove());
    }
}
