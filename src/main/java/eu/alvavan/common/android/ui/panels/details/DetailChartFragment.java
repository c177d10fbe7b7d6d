/*
 * Base of the detail chart pages. A subclass supplies one series read from the shared
 * SelectionModel. refresh wraps that series in a single-series dataset with line width 2, lets the
 * subclass set axis bounds, builds a PlotChart and an optional overlay, then invalidates the view.
 * The fields chart and overlay are the state shared between refresh and the inner view, which
 * draws whatever the last refresh left there. While resumed, the fragment is registered with the
 * SelectionModel, and every callback rebuilds the chart from scratch.
 */
package eu.alvavan.common.android.ui.panels.details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.chart.overlay.ChartOverlay;
import eu.alvavan.common.android.ui.chart.plot.PlotChart;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart page of the detail panel: shows one series of the current selection and builds it
 * again whenever the selection changes.
 */
public abstract class DetailChartFragment extends BaseFragment implements DataListener {

    /**
     * Created in onCreateView and null before then, which is why refresh checks it before
     * invalidating.
     */
    private ChartView chartView;
    /**
     * Null when the last refresh found no series; onDraw then draws nothing.
     */
    private PlotChart chart;
    /**
     * Replaced on every refresh together with chart and set only when a chart was built, so a
     * non-null overlay always belongs to the current chart.
     */
    private ChartOverlay overlay;

    /**
     * @return the series of the current selection, or null when there is nothing to show
     */
    protected abstract XYSeries createSeries();

    /**
     * Sets axis bounds on the renderer of a new chart; nothing by default.
     */
    protected void configure(XYMultipleSeriesRenderer renderer, XYSeries series) {
    }

    /**
     * @return an overlay drawn over a new chart, none by default
     */
    protected ChartOverlay createOverlay() {
        // Returning null leaves touches to View's default handling in ChartView.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is this single custom view rather than an inflated layout; inflater and
        // container are not used.
        chartView = new ChartView(getActivity());
        return chartView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs only while resumed, so a hidden page never rebuilds its chart.
        SelectionModel.getInstance().addProjectListener(this);
        // Needed because no callbacks arrive while paused: a selection change made meanwhile is
        // picked up here.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so a paused page stops rebuilding on data or
        // events.
        SelectionModel.getInstance().removeProjectListener(this);
    }

    /**
     * Builds the chart of the current selection and redraws it.
     */
    public void refresh() {
        // Cleared first, so a null series leaves a blank view instead of the previous selection's
        // chart.
        chart = null;
        overlay = null;
        XYSeries series = createSeries();
        if (series != null) {
            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            dataset.addSeries(series);
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setLineWidth(2);
            renderer.addSeriesRenderer(seriesRenderer);
            // Runs after the series renderer is added and before PlotChart is built, so bounds set
            // by a subclass apply from the first draw.
            configure(renderer, series);
            chart = new PlotChart(dataset, renderer);
            // Made only when there is a chart; ChartView uses the overlay only after drawing that
            // chart.
            overlay = createOverlay();
        }
        if (chartView != null) {
            // Forces onDraw to read the new chart and overlay fields.
            chartView.invalidate();
        }
    }

    /**
     * Null until a refresh finds a series, and again after a refresh that finds none.
     */
    public PlotChart getChart() {
        return chart;
    }

    /**
     * @return a series of the curve's values at their positions
     */
    protected static XYSeries toSeries(String title, DataCurve curve) {
        XYSeries series = new XYSeries(title);
        // Pairs positionAt(i) with valueAt(i) for i from 0 to getLength() - 1; a curve of length 0
        // gives an empty series, which refresh still turns into a chart.
        for (int i = 0; i < curve.getLength(); i++) {
            series.add(curve.positionAt(i), curve.valueAt(i));
        }
        return series;
    }

    @Override
    public void onDataReceived(Deployment deployment, LoggerMeasurement measurement, SignalCorrelation correlation) {
        // The arguments are not consulted: the series is read again from the SelectionModel, so
        // any data arrival rebuilds the whole chart.
        refresh();
    }

    @Override
    public void onEventLogged(String message, String priority, Date eventTime) {
        // Logged events also trigger a full rebuild, whatever their message or priority.
        refresh();
    }

    /**
     * Draws the chart, then its overlay, which reads the plot area the chart was drawn in; hands
     * touches to the overlay.
     */
    private class ChartView extends View {
        /**
         * A single Paint is shared by every draw; it is set up once in the constructor.
         */
        private final Paint paint = new Paint();

        ChartView(Context context) {
            super(context);
            paint.setColor(Color.GRAY);
            paint.setAntiAlias(true);
            // The text size is 12 scaled by the screen density, e.g. 12 × 1.5 = 18 px at density
            // 1.5.
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // While chart is null nothing is drawn, so an empty selection shows a blank view.
            if (chart != null) {
                chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
                if (overlay != null) {
                    // Drawn after the chart, so the overlay lands on top and can use the plot area
                    // the chart has just laid out.
                    overlay.draw(canvas, chart);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (overlay == null) {
                // Without an overlay, the event goes to View's default handling.
                return super.onTouchEvent(event);
            }
            overlay.onTouch(event, this);
            // With an overlay, every event goes to it and is reported as consumed, so the view
            // keeps receiving the rest of each gesture after the down event.
            return true;
        }
    }
}
