/*
 * Turns a queued group of chunks into one statistics callback. process takes an InfoRecord from
 * the head of the queue. Unless the chunk after it is a ScheduleRecord, it then takes an
 * ExtendedHistogramRecord and treats every remaining chunk as a BinaryRecord, passing all three to
 * handleRadioStatistics.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.ExtendedHistogramRecord;
import eu.alvavan.common.data.chunk.records.HistogramRecord;
import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.LogRecord;
import eu.alvavan.common.data.chunk.records.ScheduleRecord;

import java.util.ArrayList;
import java.util.List;

class BlockRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        // process reads InfoRecord first, then peeks for ScheduleRecord or takes
        // ExtendedHistogramRecord; LogRecord is not referenced in process.
        return new Class<?>[]{InfoRecord.class, ExtendedHistogramRecord.class,
                ScheduleRecord.class, LogRecord.class};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{BinaryRecord.class};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{};
    }


    /**
     * Adapter handed to applyNext so the head chunk comes back typed as InfoRecord.
     */
    private static InfoRecord castToKeyword(Chunk chunk)
    {
        return (InfoRecord)chunk;
    };


    private static ExtendedHistogramRecord castToOperator(Chunk chunk)
    {
        return (ExtendedHistogramRecord)chunk;
    };


    private static BinaryRecord castToItem(Chunk chunk)
    {
        return (BinaryRecord)chunk;
    };


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
        throws UnexpectedChunkException
    {
        final InfoRecord keyword = a_queue.applyNext(BlockRule::castToKeyword);
        final Chunk<DT, TI> next = a_queue.peek();
        // When a ScheduleRecord follows the keyword, no callback is made and the rest of the queue
        // is left as it is.
        if (!(next instanceof ScheduleRecord))
        {
            // The chunk must be an ExtendedHistogramRecord, held here through its HistogramRecord
            // supertype.
            final HistogramRecord operator = a_queue.applyNext(BlockRule::castToOperator);
            final List<BinaryRecord<DT, TI>> items = new ArrayList<>();
            // Every chunk left must be a BinaryRecord. With no tail, the listener receives an
            // empty list, not null.
            while (!a_queue.isEmpty())
            {
                items.add(a_queue.applyNext(BlockRule::castToItem));
            }
            a_listener.handleRadioStatistics(keyword, operator, items);
        }
    }
}
