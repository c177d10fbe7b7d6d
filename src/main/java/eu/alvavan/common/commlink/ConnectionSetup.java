/*
 * Pairs a day histogram with a signal block header; both are kept in private fields with no
 * getters.
 */
package eu.alvavan.common.commlink;

public class ConnectionSetup {
    private DayHistogram channel;
    private SignalBlockHeader session;

    public ConnectionSetup(DayHistogram channel, SignalBlockHeader session) {
        this.channel = channel;
        this.session = session;
    }
}
