/*
 * Event wrapping a decoded LoggerInfo; toString gives the same text as the info, such as its
 * logger number or ack status.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class LoggerInfoEvent extends EventObject {
    private LoggerInfo info;

    public LoggerInfoEvent(Object source, LoggerInfo info) {
        super(source);
        this.info = info;
    }

    public LoggerInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
