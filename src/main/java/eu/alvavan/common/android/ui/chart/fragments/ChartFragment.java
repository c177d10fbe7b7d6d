/*
 * Shows the cross spectrum of the correlation named by the host's intent as a chart over
 * frequency. createSeries loads the correlation and keeps it in a field that configure later reads
 * for the axis range, so createSeries must run before configure. The overlay is the host activity
 * itself when that activity implements ChartOverlay.
 */
package eu.alvavan.common.android.ui.chart.fragments;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.chart.overlay.ChartOverlay;
import eu.alvavan.common.android.ui.panels.details.DetailChartFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Filter chart: the cross spectrum of the filtered correlation from 0 Hz to the Nyquist
 * frequency, with the host activity as overlay when it is one (the filter bands).
 */
public class ChartFragment extends DetailChartFragment {

    private Correlation correlation;

    /**
     * @return the correlation named by the host's "correlationId" extra
     */
    static Correlation loadCorrelation(android.app.Activity activity) {
        // A missing extra gives id 0, which is looked up like any other id.
        int correlationId = activity.getIntent().getIntExtra("correlationId", 0);
        return (Correlation) SelectionModel.getInstance().getCorrelationRepository().getCorrelation(correlationId);
    }

    @Override
    protected XYSeries createSeries() {
        correlation = loadCorrelation(getActivity());
        DataCurve spectrum = correlation != null ? correlation.getCorrelationSpectrum() : null;
        return spectrum != null ? toSeries(getString(StringIds.Cross_spectrum), spectrum) : null;
    }

    @Override
    protected void configure(XYMultipleSeriesRenderer renderer, XYSeries series) {
        // the bands are moved within the frequencies the correlation holds
        renderer.setXAxisMin(0);
        // This is the Nyquist limit: a sampling rate of 4000 gives an X axis from 0 to 2000.
        renderer.setXAxisMax(correlation.getSamplingRate() / 2.0);
    }

    @Override
    protected ChartOverlay createOverlay() {
        // A host that is not a ChartOverlay gets no overlay.
        return getActivity() instanceof ChartOverlay ? (ChartOverlay) getActivity() : null;
    }
}
