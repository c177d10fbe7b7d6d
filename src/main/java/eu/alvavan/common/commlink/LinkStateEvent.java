package eu.alvavan.common.commlink;

import java.util.EventObject;

/**
 * A communication link state change.
 */
public class LinkStateEvent extends EventObject {

    private ConnectionState state;
    /**
     * Defaults to an empty string so getLinkName and toString never see null.
     */
    private String linkName = "";

    /**
     * Create an link state event from the source and new state.
     * 
     * @param source
     *            of the event dispatcher.
     * @param state
     *            the new link state.
     * @param name
     *            of the communication link.
     */
    public LinkStateEvent(Object source, ConnectionState state, String name) {
        super(source);
        this.state = state;
        // A null name keeps the empty default.
        if (name != null) {
            this.linkName = name;
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public String getLinkName() {
        return linkName;
    }

    @Override
    public String toString() {
        return "link " + linkName + " " + state;
    }
}
