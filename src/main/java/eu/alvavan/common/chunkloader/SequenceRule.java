/*
 * Builds a series from a SoundRecord and the BinaryRecord chunks after it. process removes the
 * SoundRecord at the head and requires the next chunk to be a BinaryRecord. It then takes every
 * remaining chunk as a BinaryRecord and hands the SoundRecord and the list to handleSeries. A
 * SoundRecord with no binary record directly after it ends in UnexpectedChunkException, so the
 * listener is only called with at least one attachment.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.AlphaRecord;
import eu.alvavan.common.data.chunk.records.BinaryRecord;
import eu.alvavan.common.data.chunk.records.DeviceInfo;
import eu.alvavan.common.data.chunk.records.LoggerInfoRecord;
import eu.alvavan.common.data.chunk.records.MeasurementLog;
import eu.alvavan.common.data.chunk.records.ProjectRecord;
import eu.alvavan.common.data.chunk.records.RawDataRecord;
import eu.alvavan.common.data.chunk.records.RepeaterRecord;
import eu.alvavan.common.data.chunk.records.ServiceAreaRecord;
import eu.alvavan.common.data.chunk.records.SoundRecord;
import eu.alvavan.common.data.chunk.records.UnitReference;

import java.util.ArrayList;

class SequenceRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{SoundRecord.class};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{BinaryRecord.class};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{ProjectRecord.class, ServiceAreaRecord.class,
                AlphaRecord.class, RepeaterRecord.class, LoggerInfoRecord.class,
                RawDataRecord.class, UnitReference.class, DeviceInfo.class,
                MeasurementLog.class};
    }


    private static SoundRecord castToOpen(Chunk chunk)
    {
        return (SoundRecord)chunk;
    };


    private static BinaryRecord castToItem(Chunk chunk)
    {
        return (BinaryRecord)chunk;
    };


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
        throws UnexpectedChunkException
    {
        final SoundRecord open = a_queue.applyNext(SequenceRule::castToOpen);
        final ArrayList<BinaryRecord<DT, TI>> attachments = new ArrayList<>();
        // The first following chunk is consumed even if it is not a binary record
        if (!a_queue.isEmpty())
        {
            // A non-binary chunk polled here is dropped, which leaves attachments empty and leads
            // to the exception below.
            Chunk<DT, TI> chunk = a_queue.poll();
            if (chunk instanceof BinaryRecord)
            {
                attachments.add((BinaryRecord)chunk);
            }
        }
        if (!attachments.isEmpty())
        {
            // Reached only when the first follower was binary; from then on each chunk must be a
            // BinaryRecord. Example: [open, b1, b2] gives attachments [b1, b2].
            while (!a_queue.isEmpty())
            {
                attachments.add(a_queue.applyNext(SequenceRule::castToItem));
            }
        }
        if (attachments.isEmpty())
        {
            // The exception carries the SoundRecord, not the offending chunk. This happens for a
            // queue holding [open] alone and for [open, x, b1] alike, and in the latter case b1 is
            // left queued.
            throw new UnexpectedChunkException(open);
        }
        if (!attachments.isEmpty())
        {
            a_listener.handleSeries(open, attachments);
        }
    }
}
