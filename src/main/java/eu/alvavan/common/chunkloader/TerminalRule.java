/*
 * Ends a load: process takes the NameRecord at the head through applyNext and reports it with
 * handleEnd. Its allowed and always-allowed lists are empty, so NameRecord is the only record
 * class this rule names.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.data.chunk.records.NameRecord;

class TerminalRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{NameRecord.class};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{};
    }


    private static NameRecord castToIdentifier(Chunk chunk)
    {
        return (NameRecord)chunk;
    };


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
        throws UnexpectedChunkException
    {
        // Only the head is taken; nothing else in the queue is read.
        final NameRecord identifier = a_queue.applyNext(TerminalRule::castToIdentifier);
        a_listener.handleEnd(identifier);
    }
}
