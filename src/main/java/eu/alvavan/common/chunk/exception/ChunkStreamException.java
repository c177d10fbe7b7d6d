/*
 * Another checked IOException subtype, with a message-only constructor and no state.
 */
package eu.alvavan.common.chunk.exception;

import java.io.IOException;

public class ChunkStreamException extends IOException {
    public ChunkStreamException(String message) {
        super(message);
    }
}
