/*
 * Charts, point by point through toSeries, the sound signal spectrum that the signal repository
 * holds for the id of the selected measurement.
 */
package eu.alvavan.common.android.ui.panels.details;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.project.deployment.LoggerMeasurement;

import org.achartengine.model.XYSeries;

/**
 * Detail page: the spectrum of the sound recorded in the selected logger's measurement.
 */
public class NoiseSpectrumFragment extends DetailChartFragment {

    @Override
    protected XYSeries createSeries() {
        LoggerMeasurement measurement = SelectionModel.getInstance().getMeasurement();
        if (measurement == null) {
            return null;
        }
        DataCurve spectrum = SelectionModel.getInstance().getSignalRepository().getSoundSignalSpectrum(measurement.getId());
        // A missing measurement and a missing spectrum both give null and a blank page; the series
        // title is the Spectrum string.
        return spectrum != null ? toSeries(getString(StringIds.Spectrum), spectrum) : null;
    }
}
