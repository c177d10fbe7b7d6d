/*
 * Charts, point by point through toSeries, the histogram curve that the signal repository holds
 * for the id of the selected measurement.
 */
package eu.alvavan.common.android.ui.panels.details;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.project.deployment.LoggerMeasurement;

import org.achartengine.model.XYSeries;

/**
 * Detail page: the noise level histogram of the selected logger's measurement.
 */
public class NoiseHistogramFragment extends DetailChartFragment {

    @Override
    protected XYSeries createSeries() {
        LoggerMeasurement measurement = SelectionModel.getInstance().getMeasurement();
        if (measurement == null) {
            return null;
        }
        DataCurve histogram = SelectionModel.getInstance().getSignalRepository().getHistogram(measurement.getId());
        // A missing measurement and a missing histogram both give null, which leaves the page
        // blank instead of showing an empty chart.
        return histogram != null ? toSeries(getString(StringIds.Noise_Histogram), histogram) : null;
    }
}
