/*
 * Event object that carries a ResponseBuffer from its source to listeners.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class CommandEvent extends EventObject {

    private ResponseBuffer buffer;

    public CommandEvent(Object source, ResponseBuffer buffer) {
        super(source);

        this.buffer = buffer;
    }

    public ResponseBuffer getBuffer() {
        return buffer;
    }
}
