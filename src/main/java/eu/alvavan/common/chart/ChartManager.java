/*
 * A single shared registry of debug charts keyed by id. Registration is synchronized so that
 * calculation steps can add charts from different threads.
 */
package eu.alvavan.common.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the debug charts by id.
 */
public class ChartManager {

    private static final ChartManager INSTANCE = new ChartManager();

    /**
     * A LinkedHashMap keeps registration order. A replaced id keeps its original place, because
     * put on an existing key does not reorder the map.
     */
    private final Map<String, Chart> charts = new LinkedHashMap<>();

    public static ChartManager getInstance() {
        return INSTANCE;
    }

    /** Registers the chart of the given id; a later call for the same id replaces it. */
    public synchronized Chart addChart(String id, boolean visible, Chart.Position position) {
        Chart chart = new Chart(id, visible, position);
        // The new chart takes the place of any earlier chart with the same id. The caller gets the
        // chart that is now stored.
        charts.put(id, chart);
        return chart;
    }
}
