/*
 * Reports a start event. process removes the head chunk, casts it to OperatorRecord and passes it
 * to handleStart; ProjectRecord is the one allowed type given to ChunkState.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.OperatorRecord;
import eu.alvavan.common.data.chunk.records.ProjectRecord;

class EndMarkerRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{OperatorRecord.class};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{ProjectRecord.class};
    }


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
    {
        // Only the head is consumed; any chunks after it stay in the queue.
        a_listener.handleStart((OperatorRecord)a_queue.remove());
    }
}
