/*
 * Pairs a RepeaterRecord with the value records after it. process takes a RepeaterRecord from the
 * head, then requires every remaining chunk to be a RepeaterRecord2, and calls handleRepeater with
 * the name and the last of those values. The allowed-types list holds the further record classes
 * given to ChunkState.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord2;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.chunk.records.RepeaterDayRecord;

class PairRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{RepeaterRecord.class, RepeaterRecord2.class};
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
                AlphaRecord.class, RepeaterRecord.class, RepeaterDayRecord.class,
                LoggerInfoRecord.class, RawDataRecord.class, UnitReference.class,
                DeviceInfo.class, MeasurementLog.class};
    }


    private static RepeaterRecord castToName(Chunk chunk)
    {
        return (RepeaterRecord)chunk;
    };


    private static RepeaterRecord2 castToValue(Chunk chunk)
    {
        return (RepeaterRecord2)chunk;
    };


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
        throws UnexpectedChunkException
    {
        // The head must be a RepeaterRecord; castToName is the adapter applyNext uses to return it
        // typed.
        final RepeaterRecord name = a_queue.applyNext(PairRule::castToName);
        // Stays null when the name is the only chunk, so handleRepeater then receives a null
        // value.
        RepeaterRecord2 value = null;
        // Only the last value record is passed on
        while (!a_queue.isEmpty())
        {
            // Each pass overwrites value. With queue [name, v1, v2] the listener gets (name, v2),
            // and v1 is read but never reported.
            value = a_queue.applyNext(PairRule::castToValue);
        }
        a_listener.handleRepeater(name, value);
    }
}
