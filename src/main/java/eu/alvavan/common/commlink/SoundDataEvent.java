/*
 * Event holding an array of sound samples as passed; the array is private and has no getter.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class SoundDataEvent extends EventObject {
    private int[] samples;

    public SoundDataEvent(Object source, int[] samples) {
        super(source);
        this.samples = samples;
    }
}
