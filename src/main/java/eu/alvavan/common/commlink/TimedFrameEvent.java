/*
 * Carries one TimedFrame from fireTimedFrame to each listener's onReading callback.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class TimedFrameEvent extends EventObject {

    private TimedFrame frame;

    public TimedFrameEvent(Object source, TimedFrame frame) {
        super(source);
        this.frame = frame;
    }
}
