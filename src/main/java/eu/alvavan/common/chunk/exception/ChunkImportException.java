/*
 * A checked IOException subtype that carries only a message string.
 */
package eu.alvavan.common.chunk.exception;

import java.io.IOException;

public class ChunkImportException extends IOException {

    public ChunkImportException(String message) {
        super(message);
    }
}
