package eu.alvavan.common.chunkloader;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.exception.UnexpectedChunkException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the per-group states: chunks are queued while their type is still accepted, and the
 * first refused chunk flushes the group to the listener.
 */
abstract class ChunkState<DT, TI> {
    private Set<Class<?>> acceptedTypes = new HashSet<>();

    private ChunkQueue<DT, TI> queue = new ChunkQueue<>();

    ChunkState() {
        // Calls an abstract method from the constructor, so subclasses must return constant arrays
        // that need no subclass fields.
        this.acceptedTypes.addAll(Arrays.asList(getInitialTypes()));
    }

    /**
     * Queues the chunk if this state accepts it, otherwise hands the queued chunks to the listener.
     *
     * @return whether the chunk was accepted
     * @throws UnexpectedChunkException
     *             if something goes wrong
     */
    boolean offer(final Chunk<DT, TI> chunk, final ChunkListener<DT, TI> l) throws UnexpectedChunkException {
        // Matching is on the exact runtime class, so subclasses of a listed type are not accepted.
        // A null chunk is always refused, which is how the final group gets flushed.
        if (chunk != null && (acceptedTypes.contains(chunk.getClass()) || // general logic
                Arrays.asList(getAlwaysAllowedTypes()).contains(chunk.getClass()))) { // override: always accept
            // Each initial type is accepted at most once per state; types that are only
            // always-allowed stay accepted indefinitely.
            acceptedTypes.remove(chunk.getClass());
            queue.offer(chunk);
            return true;
        } else {
            // Flushes on every refusal, so offer must be called with a refused chunk only once per
            // state.
            process(l, queue);
            return false;
        }
    }

    /**
     * Hands the queued chunks to the listener.
     */
    protected abstract void process(ChunkListener<DT, TI> l, ChunkQueue<DT, TI> q) throws UnexpectedChunkException;

    /**
     * Checks that the given chunk may follow this state.
     *
     * @throws UnexpectedChunkException
     *             if the type of the chunk is not allowed
     */
    void checkAllowed(final Chunk<?, ?> c) throws UnexpectedChunkException {
        // A null chunk marks the end of input and is always allowed.
        if (c != null) {
            List allowedTypes = Arrays.asList(getAllowedTypes());
            if (!allowedTypes.contains(c.getClass()))
                throw new UnexpectedChunkException(c, allowedTypes, this);
        }
    }

    /**
     *
     * @return array of initial types to kick off the switch accordingly
     */
    protected abstract Class<?>[] getInitialTypes();

    /**
     * @return array of types that are always accepted by offer()
     */
    protected abstract Class<?>[] getAlwaysAllowedTypes();

    /**
     * @return array of types allowed to follow this state
     */
    protected abstract Class<?>[] getAllowedTypes();
}
