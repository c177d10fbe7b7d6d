/*
 * Names no initial chunk type and reports nothing. Its allowed-types list is OperatorRecord,
 * InfoRecord and NameRecord, and process neither reads the queue nor calls the listener.
 */
package eu.alvavan.common.chunkloader;

import eu.alvavan.common.data.chunk.records.InfoRecord;
import eu.alvavan.common.data.chunk.records.NameRecord;
import eu.alvavan.common.data.chunk.records.OperatorRecord;

class EmptyRule<DT, TI> extends ChunkState<DT, TI>
{
    @Override
    protected Class<?>[] getInitialTypes()
    {
        return new Class<?>[]{};
    }


    @Override
    protected Class<?>[] getAlwaysAllowedTypes()
    {
        return new Class<?>[]{};
    }


    @Override
    protected Class<?>[] getAllowedTypes()
    {
        return new Class<?>[]{OperatorRecord.class, InfoRecord.class, NameRecord.class};
    }


    @Override
    protected void process(ChunkListener<DT, TI> a_listener, ChunkQueue<DT, TI> a_queue)
    {
        // Do nothing
    }
}
