/*
 * Charts the curve of the correlation named by the host's correlationId extra, loading it the same
 * way as the filter chart. No series is returned when either the correlation or its curve is
 * missing. The axis range and overlay are left to the base class.
 */
package eu.alvavan.common.android.ui.chart.fragments;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.ui.panels.details.DetailChartFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;

import org.achartengine.model.XYSeries;

/**
 * Filter result: the correlation curve over the time lag as last calculated with the filter; the
 * host refreshes it on each result.
 */
public class SpectrumFragment extends DetailChartFragment {

    @Override
    protected XYSeries createSeries() {
        Correlation correlation = ChartFragment.loadCorrelation(getActivity());
        DataCurve curve = correlation != null ? correlation.getCorrelationCurve() : null;
        return curve != null ? toSeries(getString(StringIds.Correlation), curve) : null;
    }
}
