/*
 * Charts the cross spectrum of the selected correlation. The curve comes from the full correlation
 * record looked up by id in the correlation repository, not from the selected object itself.
 */
package eu.alvavan.common.android.ui.panels.details;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import org.achartengine.model.XYSeries;

/**
 * Detail page: the cross spectrum of the selected correlation.
 */
public class SpectrumFragment extends DetailChartFragment {

    @Override
    protected XYSeries createSeries() {
        SignalCorrelation selected = SelectionModel.getInstance().getCorrelation();
        if (selected == null) {
            return null;
        }
        // The cast to Correlation is required because that type carries getCorrelationSpectrum; a
        // repository result of any other type throws ClassCastException here.
        Correlation correlation = (Correlation) SelectionModel.getInstance().getCorrelationRepository().getCorrelation(selected.getId());
        DataCurve spectrum = correlation != null ? correlation.getCorrelationSpectrum() : null;
        // A missing record and a missing spectrum both give null and a blank page.
        return spectrum != null ? toSeries(getString(StringIds.Cross_spectrum), spectrum) : null;
    }
}
