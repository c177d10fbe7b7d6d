/*
 * Event object that carries an AlphaState to listeners; its string form is the string form of that
 * state.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class AlphaStateEvent extends EventObject {

    private AlphaState alphaState;

    public AlphaStateEvent(Object source, AlphaState alphaState) {
        super(source);

        this.alphaState = alphaState;
    }

    public AlphaState getAlphaState() {
        return alphaState;
    }

    @Override
    public String toString() {
        return alphaState.toString();
    }
}
