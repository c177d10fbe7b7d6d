/*
 * Collects a logger data group. process removes the LoggerDataRecord that heads the queue, then
 * drains the rest, keeping the latest ValueArrayRecord, DayValuesRecord and HistogramRecord it
 * sees. Any slot that receives no chunk stays null in the listener call, so handleLoggerData has
 * to accept null for each of the three. The allowed-types list holds the further record classes
 * given to ChunkState.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.DayValuesRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.LoggerDataRecord;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;
import eu.alvavan.common.data.chunk.records.ValueArrayRecord;

/**
 * Groups a logger data record with the value, day-statistics and histogram records that follow it,
 * and hands them to the listener in one call.
 */
class ElementRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{LoggerDataRecord.class, ValueArrayRecord.class,
                DayValuesRecord.class, HistogramRecord.class};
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
                SoundRecord.class, RawDataRecord.class, UnitReference.class,
                DeviceInfo.class, MeasurementLog.class};
    }


    private static LoggerDataRecord castToHeader(Chunk chunk)
    {
        return (LoggerDataRecord)chunk;
    };


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
        throws UnexpectedChunkException
    {
        // Only the first chunk is taken as the header; after that, any chunk that is none of the
        // three types below raises UnexpectedChunkException.
        LoggerDataRecord line = a_queue.applyNext(ElementRule::castToHeader);
        ValueArrayRecord valuesRecord = null;
        DayValuesRecord statisticRecord = null;
        HistogramRecord histogramRecord = null;
        // The instanceof tests run in this order, so a chunk matching several types fills only the
        // first matching slot. A duplicate overwrites the earlier one: with values A then B, B is
        // passed on.
        while (!a_queue.isEmpty())
        {
            final Chunk<DT, TI> chunk = a_queue.poll();
            if (chunk instanceof ValueArrayRecord)
            {
                valuesRecord = (ValueArrayRecord)chunk;
            }
            else if (chunk instanceof DayValuesRecord)
            {
                statisticRecord = (DayValuesRecord)chunk;
            }
            else if (chunk instanceof HistogramRecord)
            {
                histogramRecord = (HistogramRecord)chunk;
            }
            else
            {
                throw new UnexpectedChunkException(chunk);
            }
        }
        // Example: queue [header, values, histogram] gives handleLoggerData(header, values, null,
        // histogram).
        a_listener.handleLoggerData(line, valuesRecord, statisticRecord, histogramRecord);
    }
}
