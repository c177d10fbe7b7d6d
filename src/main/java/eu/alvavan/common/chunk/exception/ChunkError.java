package eu.alvavan.common.chunk.exception;

/**
 * Error related to chunk processing.
 */
public class ChunkError extends Error {

    /**
     * An Error rather than an exception, so callers are not forced to catch it.
     */
    public ChunkError(String message) {
        super(message);
    }

}
