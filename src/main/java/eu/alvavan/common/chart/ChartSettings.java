/*
 * A single shared switch for debug chart recording. Nothing shown here sets it, so it stays false.
 */
package eu.alvavan.common.chart;

/**
 * Whether debug charts are recorded; they are off.
 */
public class ChartSettings {

    private static final ChartSettings INSTANCE = new ChartSettings();

    /**
     * This field is never assigned, so it keeps Java's default of false.
     */
    private boolean enabled;

    public static ChartSettings getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
