/*
 * Builds the detail chart of the selected correlation, turning each time-lag point of its curve
 * into a distance on the X axis. createSeries reloads the correlation by id from the repository
 * and keeps it and its curve in fields. configure reads the curve for the Y range, and
 * createOverlay passes the correlation to the overlay, so both depend on createSeries running
 * first.
 */
package eu.alvavan.common.android.ui.panels.details;

import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.chart.overlay.ChartOverlay;
import eu.alvavan.common.android.ui.chart.overlay.CorrelationCurveOverlay;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.leak.pipe.PipeSegmentUtils;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.units.UnitFormatter;

import java.util.Date;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Detail page: the correlation curve of the selected correlation over the distance, with the
 * loggers and the leak distance drawn over it. With a pipe between the loggers the distance is
 * measured from the first logger along the pipe, without one from the middle between them.
 */
public class ChartFragment extends DetailChartFragment {

    private SignalCorrelation<Date> correlation;
    private DataCurve curve;

    @Override
    protected XYSeries createSeries() {
        SignalCorrelation selected = SelectionModel.getInstance().getCorrelation();
        // The selection is used only for its id; the curve comes from the correlation the
        // repository returns.
        correlation = selected != null ? SelectionModel.getInstance().getCorrelationRepository().getCorrelation(selected.getId()) : null;
        curve = correlation != null ? correlation.getCorrelationCurve() : null;
        if (curve == null) {
            return null;
        }
        List<? extends Pipe<Date>> pipe = SelectionModel.getInstance().getPipeNetworkRepository()
                .getSegmentsBetween(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
        double velocity = PipeSettings.createCorrelation(getActivity()).getSoundVelocity();
        double lengthFactor = UnitFormatter.getInstance().getLengthFactor();
        XYSeries series = new XYSeries(getString(StringIds.Correlation));
        for (int i = 0; i < curve.getLength(); i++) {
            double timeLag = curve.positionAt(i);
            // Without pipe segments, half the velocity times the lag gives the offset from the
            // middle: velocity 1200 and lag 0.01 give 6. With segments, the value from
            // getTravelTime is taken as the distance.
            double distance = pipe == null || pipe.isEmpty() ? velocity * 0.5 * timeLag
                    : PipeSegmentUtils.getTravelTime(timeLag, pipe);
            // The length factor converts the distance to the display unit, while the Y value is
            // the curve value unchanged.
            series.add(distance * lengthFactor, curve.valueAt(i));
        }
        return series;
    }

    /**
     * Sets the top of the Y axis to the curve's largest value, using the curve kept by
     * createSeries.
     */
    @Override
    protected void configure(XYMultipleSeriesRenderer renderer, XYSeries series) {
        // the overlay puts its labels at the top of the Y axis
        renderer.setYAxisMax(ArrayMath.max(curve.getValues()));
    }

    @Override
    protected ChartOverlay createOverlay() {
        // Passes the correlation kept by createSeries, which is null when nothing was selected.
        return new CorrelationCurveOverlay(getActivity(), correlation);
    }
}
