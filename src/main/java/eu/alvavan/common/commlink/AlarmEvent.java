package eu.alvavan.common.commlink;

import java.util.EventObject;

/**
 * Six values reported by LinkEventDispatcher.fireSignal, e.g. a device's firmware version
 * (address, two unused values, major, minor, build).
 */
public class AlarmEvent extends EventObject {
    /** The six values in the order they were passed. */
    final int[] values;

    public AlarmEvent(Object source, int samples, int value, int channel, int options, int recall, int updateType) {
        super(source);
        values = new int[]{samples, value, channel, options, recall, updateType};
    }
}
