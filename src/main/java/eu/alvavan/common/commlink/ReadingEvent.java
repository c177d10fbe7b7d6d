/*
 * Wraps a SensorReading so that fireReading can pass it to listeners; toString concatenates it
 * with an empty string, giving "null" when the reading is null.
 */
package eu.alvavan.common.commlink;

import java.util.EventObject;

public class ReadingEvent extends EventObject {

    private SensorReading reading;

    public ReadingEvent(Object source, SensorReading reading) {
        super(source);
        this.reading = reading;
    }

    public SensorReading getReading() {
        return reading;
    }

    @Override
    public String toString() {
        return "" + reading;
    }
}
