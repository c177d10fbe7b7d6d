/*
 * Shows one correlation as a chart, a spectrum and a filter panel, and routes drawing and touches
 * on the chart to a FilterManager. onCreate reads the correlation id and name from the intent
 * extras, loads and refreshes that correlation, builds the FilterManager around it and places the
 * three fragments. Between onResume and onPause the activity is registered with SelectionModel as
 * a selection listener. A band change stores the CorrelationMode that later draw and onTouch calls
 * pass to the FilterManager. Band and counter changes refresh the spectrum only while it is
 * visible.
 */
package eu.alvavan.common.android.ui.correlation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.io.wav.WavExporter;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.MenuIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.filter.CoordinateMapper;
import eu.alvavan.common.android.ui.filter.FilterDbHelper;
import eu.alvavan.common.android.ui.filter.FilterListener;
import eu.alvavan.common.android.ui.filter.FilterManager;
import eu.alvavan.common.android.ui.chart.fragments.ChartFragment;
import eu.alvavan.common.android.ui.chart.fragments.FilterFragment;
import eu.alvavan.common.android.ui.chart.fragments.SpectrumFragment;
import eu.alvavan.common.android.ui.chart.overlay.ChartOverlay;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.spectrum.Range;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;

public class CorrelationFilterActivity extends BaseActivity implements
        SelectionListener, ChartOverlay, FilterListener {

    private ChartFragment chartFragment;
    private FilterFragment filterFragment;
    private SpectrumFragment spectrumFragment;

    /**
     * Taken in the constructor and used only by searchCommlink to place the fragments.
     */
    private FragmentManager fragmentManager2;

    /**
     * Created in onCreate from the loaded correlation, so onPause can always call stopRefreshTimer
     * on it.
     */
    private FilterManager chartController;

    /**
     * Null until the first draw call, then built from that chart and reused for every later draw.
     */
    private CoordinateMapper chartRenderer;
    /**
     * Null until onBandChanged first fires, and passed unchanged to applyFilterMode and
     * dispatchTouch until then.
     */
    private CorrelationMode filterMode;

    protected String correlationName;
    /**
     * Stays 0 when the intent carries no extras, and is then used as-is for the repository lookup
     * and FilterDbHelper.
     */
    private int correlationId;

    public CorrelationFilterActivity() {
        super();

        fragmentManager2 = getSupportFragmentManager();
        this.chartFragment = new ChartFragment();
        this.filterFragment = new FilterFragment();
        this.spectrumFragment = new SpectrumFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        setContentView(LayoutIds.fragment_correlation_filter);
        setActionBarTitle(getResources().getString(StringIds.Correlation_Filter));

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Bundle.getInt returns 0 when the key is absent.
            this.correlationId =  extras.getInt("correlationId");
            this.correlationName =  extras.getString("correlationName");
            // Without a name, the title set above from the Correlation_Filter string is kept.
            if(this.correlationName != null) {
                setActionBarTitle(this.correlationName);
            }
        }
        // The lookup by id is followed by a DAO refresh, so the FilterManager gets the stored
        // field values.
        Correlation correlation = (Correlation) SelectionModel.getInstance().getCorrelationRepository().getCorrelation(this.correlationId);
        SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh(correlation);
        assert correlation != null;

        chartController = new FilterManager(this, correlation);
        // The filter panel's initial setting comes from the stored compression flag of this
        // correlation id.
        filterFragment.setFilter(FilterDbHelper.isLowCompression(this.correlationId));

        // Runs after setContentView because the three container ids live in that layout.
        searchCommlink();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(MenuIds.correlation_filter_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(UiIds.save_menu_item);
        // Only the first save item is shown or hidden, based on whether export is enabled for this
        // context.
        boolean visible = LoggerUtils.isExportEnabled(this);
        item.setVisible(visible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        // The two save items differ only in the boolean passed to correlateSignals. The checks are
        // not else-linked, and super is always called afterwards.
        if (menuId == UiIds.save_menu_item) {
            String filename = WavExporter.correlateSignals(SelectionModel.getInstance().getCorrelation(), true);
            Toast.makeText(this, "Correlation saved in " + filename, Toast.LENGTH_LONG).show();
        }
        if (menuId == UiIds.save_menu_item2) {
            String filename = WavExporter.correlateSignals(SelectionModel.getInstance().getCorrelation(), false);
            Toast.makeText(this, "Correlation saved in " + filename, Toast.LENGTH_LONG).show();
        }

        // The action bar's up arrow behaves like the back button.
        if (menuId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so selection events reach only a resumed activity.
        SelectionModel.getInstance().addSelectionListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the FilterManager's periodic refresh while the screen is not in the foreground.
        this.chartController.stopRefreshTimer();
        SelectionModel.getInstance().removeSelectionListener(this);
    }

    private void searchCommlink() { //adds the chart, spectrum and filter fragments
        // All three replacements go into one transaction and are committed together.
        FragmentTransaction transaction = fragmentManager2.beginTransaction();
        transaction.replace(UiIds.chart_container, chartFragment);
        transaction.replace(UiIds.spectrum_container, spectrumFragment);
        transaction.replace(UiIds.filterdata_container, filterFragment);
        transaction.commit();
    }

    @Override
    public void onBandChanged(CorrelationMode mode) {
        this.filterMode = mode;
        refreshSpectrum();
    }

    @Override
    public void onRangeChanged(Range range) {
        // A range change that arrives while the filter panel is not visible is dropped, not
        // queued.
        if(filterFragment.isVisible()) {
            filterFragment.setRange(range);
        }
    }

    public void refreshSpectrum() {
        // Skips the refresh when the spectrum fragment is not on screen.
        if(spectrumFragment.isVisible()) {
            spectrumFragment.refresh();
        }
    }

    @Override
    public void draw(Canvas canvas, AbstractChart chart) {
        if(this.chartRenderer == null) {
            // The cast requires the drawn chart to be an XYChart. Only the first chart seen is
            // mapped.
            this.chartRenderer = new CoordinateMapper(((XYChart)chart));
        }
        this.chartController.applyFilterMode(this.filterMode, canvas, this.chartRenderer);
    }


    @Override
    public void onTouch(MotionEvent e, View chart) {
        // Touches are handled by the FilterManager with the current band mode, which may still be
        // null.
        this.chartController.dispatchTouch(e, chart, this.filterMode);
    }

    @Override
    public void onValueChanged(int index, int loggerId, Double value) {
        // NOTE: no implementation needed.
    }

    @Override
    public void onNameChanged(int index, String name) {
        // NOTE: no implementation needed.
    }

    @Override
    public void onStatusChanged(int newStatus) {
        // NOTE: no implementation needed.
    }

    @Override
    public void onCounterChanged(int counter, int totalCounter) {
        refreshSpectrum();
    }
}
