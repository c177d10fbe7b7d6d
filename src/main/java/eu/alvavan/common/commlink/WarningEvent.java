/*
 * Wraps the integer code that fireWarning passes to each listener's onSearch callback; getCode
 * returns it unchanged and toString appends it.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

/**
 * Event for warning bad status information.
 */
public class WarningEvent extends EventObject {

    private int code;

    public WarningEvent(Object source, int code) {
        super(source);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CommunicationWarningEvent " + code;
    }
}
