/*
 * A checked exception for a chunk that arrives where it is not accepted. It keeps the offending
 * chunk, and its message starts with the chunk's ID. The three-argument form also lists the
 * accepted classes and the simple class name of the current state object.
 */
package eu.alvavan.common.chunk.exception;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;

import java.util.List;

/**
 * Exception to denote an invalid chunk order.
 */
public class UnexpectedChunkException extends Exception {

    private Chunk<?, ?> chunk;

    public UnexpectedChunkException(Chunk<?, ?> chunk, List<Class<?>> expected, Object currentState) {
        // currentState must be non-null because its class is read while the message is built,
        // before the chunk is stored.
        super("Unexpected chunk found: " + chunk.getChunkId()
                + ". Expected either of " + describeExpected(expected)
                + ". Current state is " + currentState.getClass().getSimpleName());
        this.chunk = chunk;
    }

    public UnexpectedChunkException(Chunk<?, ?> chunk) {
        super("Unexpected chunk found: " + chunk.getChunkId());
        this.chunk = chunk;
    }

    /**
     * Each class is named by its ChunkName annotation if it has one, else by its simple name, e.g.
     * "[Header, Foo]".
     */
    private static String describeExpected(List<Class<?>> expected) {
        StringBuilder buffer = new StringBuilder();
        if (expected != null) {
            for (Class<?> clazz : expected) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                // ChunkName is @Inherited, so a subclass of an annotated class reports the
                // parent's name.
                ChunkName annotation = clazz.getAnnotation(ChunkName.class);
                if (annotation == null) {
                    buffer.append(clazz.getSimpleName());
                } else {
                    buffer.append(annotation.name());
                }
            }
        }
        // The brackets are added after the loop, so a null or empty list gives "[]".
        buffer.insert(0, "[");
        buffer.append("]");
        return buffer.toString();
    }
}
