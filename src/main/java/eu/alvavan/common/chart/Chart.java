/*
 * An immutable record of a debug chart: its id, whether it is visible, and where it is placed.
 */
package eu.alvavan.common.chart;

/**
 * A debug chart that a calculation step registers under its id.
 */
public class Chart {

    /** Where a chart is placed. */
    public enum Position {
        /**
         * TOP is the only placement available.
         */
        TOP
    }

    private final String id;

    private final boolean visible;

    private final Position position;

    public Chart(String id, boolean visible, Position position) {
        this.id = id;
        this.visible = visible;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public Position getPosition() {
        return position;
    }
}
