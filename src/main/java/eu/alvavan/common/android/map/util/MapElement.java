/*
 * Names the kinds of things drawn on the map; MapStorage switches on these to pick marker
 * drawables.
 */
package eu.alvavan.common.android.map.util;

public enum MapElement {
    LOGGER,
    CORRELATION,
    TOUCH,
    SELECTION,
    TEXT,
    PIPE_SEGMENT,
    RED_SENSOR,
    BLUE_SENSOR,
    EVENT_LEAK,
    EVENT_NO_LEAK,
    EVENT_INVESTIGATION,
    ALPHA_INSTALL,
    REPEATER_INSTALL,
    LOGGER_INSTALL,
    POINTS,
    LEAK,
    LEAK_REGION,
    GPSPOSITION,
    PIPECONNECTOR
}
