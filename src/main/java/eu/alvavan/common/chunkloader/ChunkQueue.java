package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;
import eu.alvavan.common.util.function.Mapper;

import java.util.ArrayDeque;

/**
 * Queue of the chunks collected by a chunk state.
 */
public class ChunkQueue<DT, TI> extends ArrayDeque<Chunk<DT, TI>> {

    /**
     * Polls the next Chunk and applies the given Mapper on it.
     *
     * @throws UnexpectedChunkException
     *             if the mapper fails with a ClassCastException
     */
    public <C extends Chunk<DT, TI>> C applyNext(final Mapper<Chunk<DT, TI>, C> mapper)
            throws UnexpectedChunkException {
        // poll yields null on an empty queue; the mapper's cast passes null through, so the caller
        // gets null rather than an exception.
        return applyMapper(poll(), mapper);
    }

    private <C extends Chunk<DT, TI>> C applyMapper(final Chunk<DT, TI> c, final Mapper<Chunk<DT, TI>, C> mapper)
            throws UnexpectedChunkException {
        try {
            // Only a ClassCastException is translated, with the offending chunk as context;
            // anything else the mapper throws propagates unchanged.
            return mapper.apply(c);
        } catch (final ClassCastException e) {
            throw new UnexpectedChunkException(c);
        }
    }
}
