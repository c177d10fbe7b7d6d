/*
 * Builds the leak score series from the daily integer values that the signal repository returns
 * for the selected deployment. The x axis is each day's time in epoch milliseconds, and the y axis
 * is fixed to 0 to 100.
 */
package eu.alvavan.common.android.ui.panels.details;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.series.Pair;

import java.util.Date;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Detail page: the daily leak scores of the selected logger deployment, from its deployment to
 * the selected day; days without a score are left out.
 */
public class LeakScoreHistoryFragment extends DetailChartFragment {

    @Override
    protected XYSeries createSeries() {
        SelectionModel model = SelectionModel.getInstance();
        Deployment deployment = model.getDeployment();
        if (deployment == null) {
            // No selected deployment gives null, which leaves the chart blank.
            return null;
        }
        // Without a selected date, the range ends now.
        Date until = model.getDate() != null ? model.getDate() : new Date();
        // A deployment without a deploy time gives from equal to until, so only that one day is
        // requested.
        Date from = deployment.getDeployTime() != null ? (Date) deployment.getDeployTime() : until;
        XYSeries series = new XYSeries(getString(StringIds.Leak_Score));
        // Each Pair holds a Date and an Integer for this deployment id within the range from to
        // until.
        for (Pair<Date, Integer> day : model.getSignalRepository()
                .getDailyIntegerValuesGeneric(deployment.getId(), from, until)) {
            // A null value is skipped rather than plotted as zero, so a gap day has no point at
            // all.
            if (day.getSecond() != null) {
                series.add(day.getFirst().getTime(), day.getSecond());
            }
        }
        return series;
    }

    @Override
    protected void configure(XYMultipleSeriesRenderer renderer, XYSeries series) {
        // leak scores are percentages
        renderer.setYAxisMin(0);
        // The bounds are fixed whatever the data is, so a series of scores near 10 sits low on the
        // chart.
        renderer.setYAxisMax(100);
    }
}
