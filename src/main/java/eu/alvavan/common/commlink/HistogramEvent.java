/*
 * Event carrying one channel's histogram values and a total. The array reference is stored as
 * passed, so the receiver sees the sender's array, and total has no getter.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class HistogramEvent extends EventObject {
    private int channel;
    private int[] histogram;
    private int total;

    public HistogramEvent(Object source, int channel, int[] histogram, int total) {
        super(source);
        this.channel = channel;
        this.histogram = histogram;
        this.total = total;
    }

    public int getChannel() {
        return channel;
    }

    public int[] getHistogram() {
        return histogram;
    }
}
