package eu.alvavan.common.commlink;

import java.util.EventObject;

/**
 * A logger's radio counters (LinkEventDispatcher.fireTransfer, reply to logger command 0x0D):
 * a() receive searches, b() correlations, c() listenings, d() the logger's serial number; the
 * receive count is not kept.
 */
public class DeviceEvent extends EventObject {
    private final int serialNo;
    private final long rxSearch;
    private final int correlations;
    private final int listenings;

    public DeviceEvent(Object source, int serialNo, long rxSearch, long rxCount, int correlations, int listenings) {
        super(source);
        this.serialNo = serialNo;
        this.rxSearch = rxSearch;
        this.correlations = correlations;
        this.listenings = listenings;
    }

    public long a() {
        return rxSearch;
    }

    public int b() {
        return correlations;
    }

    public int c() {
        return listenings;
    }

    public int d() {
        return serialNo;
    }
}
