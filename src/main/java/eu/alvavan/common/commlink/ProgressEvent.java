/*
 * Event reporting progress of a logger operation: the phase type, current and total counts, a step
 * and a sync result. The setup can be attached after construction through setSetup but has no
 * getter. SyncResult has IN_PROGRESS and three outcomes.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private LoggerEventType type;
    private int current;
    private int total;
    private int step;
    private SyncResult result;
    private ConnectionSetup setup;

    public ProgressEvent(Object source, LoggerEventType type, int current, int total, int step,
                         SyncResult result) {
        super(source);
        this.type = type;
        this.current = current;
        this.total = total;
        this.step = step;
        this.result = result;
    }


    public LoggerEventType getType() {
        return type;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public int getStep() {
        return step;
    }

    public SyncResult getResult() {
        return result;
    }

    public void setSetup(ConnectionSetup setup) {
        this.setup = setup;
    }

    @Override
    public String toString() {
        return current + " " + type + " " +  total + "/" + total + " " + result;
    }

    public enum SyncResult {
        IN_PROGRESS,
        SUCCESSFUL,
        NOT_FOUND,
        ERROR_WHILE_SYNCHRONIZING
    }
}
