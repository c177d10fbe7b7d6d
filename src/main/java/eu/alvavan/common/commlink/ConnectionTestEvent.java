package eu.alvavan.common.commlink;

import java.util.EventObject;

/**
 * State of the running connection test.
 */
public class ConnectionTestEvent extends EventObject {

    private ConnectionTest test;

    public ConnectionTestEvent(Object source, ConnectionTest test) {
        super(source);
        // Holds a reference to the live test object, not a snapshot.
        this.test = test;
    }
}
