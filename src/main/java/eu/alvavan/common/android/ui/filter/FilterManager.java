/*
 * Drives interactive filtering of a correlation spectrum. The constructor computes the unfiltered
 * correlation once, and filtered recalculations later run on a thread pool. The current filter
 * bands are shown as RangeSelector overlays. applyFilterMode is called with a canvas and the
 * current mode; it draws that mode's bands, and on a mode switch it also applies a new filter.
 * dispatchTouch forwards touches to the current mode's bands, which call back setActiveBandView,
 * onBandViewSelected and queueFilterForBandView. Queued filters are drained by a 400 ms Timer
 * through applyFilter. Results arrive in onResult, which rebinds the manual band and notifies the
 * SelectionModel. filterMode is shared by drawing, touch handling and result handling.
 */
package eu.alvavan.common.android.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.chart.overlay.RangeSelector;
import eu.alvavan.common.correlation2.CorrelationListener;
import eu.alvavan.common.correlation2.CorrelationRunnable;
import eu.alvavan.common.correlation2.CorrelationRunnable2;
import eu.alvavan.common.correlation2.CorrelationSettings;
import eu.alvavan.common.correlation2.LoggerInfo;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.project.filter.SpectrumFilter;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.filter.window.KaiserWindow;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.pipenetwork.Pipe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterManager implements CorrelationListener {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private Context context;
    private CorrelationRunnable2<Date, Date> correlationTask;
    private ExecutorService executor;
    private FilterListener listener;
    private Timer refreshTimer;
    /**
     * Filters waiting for the timer. Only the top, newest entry is ever applied, and the whole
     * stack is then cleared.
     */
    private Stack<SpectrumFilter> pendingFilters = new Stack<>();
    private Correlation correlation;
    private RangeSelector pressedBandView, selectedBandView;
    /**
     * One list of overlays per mode. drawManualBands adds to the manual list only while it is
     * empty, so it holds at most one view; createManualFilter and onResult read its first entry.
     */
    private List<RangeSelector> autoBandViews = new ArrayList<>();
    private List<RangeSelector> manualBandViews = new ArrayList<>();

    /**
     * Half the sampling rate; it is the upper bound of the default manual band.
     */
    private double nyquistFrequency;
    /**
     * Null until the first applyFilterMode or dispatchTouch call, so the first applyFilterMode
     * always counts as a mode switch.
     */
    private CorrelationMode filterMode;
    private DataFactory<Date, Date, Date> spectrum;
    private MeasurementAccess filterRepository;


    private class FilterTimerTask extends TimerTask {
        @Override
        public void run() {
            // Only the most recently queued filter is applied; older intermediate drags are
            // dropped, so rapid moves cause one recalculation per 400 ms tick. While a calculation
            // runs the filters stay queued for the next tick.
            if (!pendingFilters.isEmpty() && applyFilter(pendingFilters.peek())) {
                pendingFilters.clear();
            }
        }
    }

    /**
     * The base correlation is computed synchronously by correlationTask.run(), so construction
     * blocks until it ends; every later filter calculation reuses that task. The context must be
     * an Activity, because getTestWavFile casts it.
     */
    public FilterManager(Context context, Correlation correlation) {
        super();
        this.context = context;
        this.correlation = correlation;
        this.filterRepository = SelectionModel.getInstance().getCorrelationRepository();
        this.nyquistFrequency = correlation.getSamplingRate() / 2.0;

        Pipe correlationParams = PipeSettings.createCorrelation(context);
        // The pool is sized to the CPU count with a fair queue of 200 tasks. When the queue is
        // full, CallerRunsPolicy runs the task on the submitting thread. Core threads also time
        // out after one idle minute.
        int N_PROC = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor(N_PROC, N_PROC, 1, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(200, true), new ThreadPoolExecutor.CallerRunsPolicy());
        getExecutor().allowCoreThreadTimeOut(true);
        KaiserWindow kw = new KaiserWindow();
        int processLength = 1024;
        // 1024-point Kaiser window coefficients serve as the window series for the correlation.
        ArraySeries window = new ArraySeries(kw.coefficients(processLength), 0, 0);
        LoggerDeployment dep1 = correlation.getLoggerDeployment1();
        LoggerDeployment dep2 = correlation.getLoggerDeployment2();
        // Both deployments are refreshed from the DAO before LoggerInfo is built from them.
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh(dep1);
        SelectionModel.getDatabaseManager().getDb().getLoggerDeploymentDao().refresh(dep2);
        LoggerInfo loggerOne = new LoggerInfo(dep1, correlation.getSoundSignal1().getId());
        LoggerInfo loggerTwo = new LoggerInfo(dep2, correlation.getSoundSignal2().getId());
        spectrum = SelectionModel.getInstance().getDataRepository();
        CorrelationSettings correlationSettings = new CorrelationSettings(spectrum).
                setManualMode(true).
                setPipe(correlationParams).
                setMinFrequency(null).
                setSpectrumIndex(240);
        // An optional intent extra names a test wav file; when present, it becomes the settings
        // name and also decides whether applyFilter enables its calculator.
        String wav_file = getTestWavFile();
        if (wav_file != null)
            correlationSettings.setName(wav_file);

        correlationTask =
                new CorrelationRunnable2<>(spectrum, 6.764,
                        loggerOne, loggerTwo, window, correlationSettings);
        correlationTask.run();
        // On this early return the listener stays null, so no range callbacks are ever delivered;
        // applyFilter later logs a warning and treats each request as handled.
        if (correlationTask.getCorrelationSpectrum() == null) {
            logger.error("no correlation could be calculated");
            return;
        }
        if (context instanceof FilterListener) {
            listener = (FilterListener) context;
        }
    }

    private ThreadPoolExecutor getExecutor() {
        return (ThreadPoolExecutor) executor;
    }

    /**
     * Returns the test wav file passed with the activity's intent.
     *
     * @return the test wav file, or null if none was passed
     */
    private String getTestWavFile() {
        Activity activity = (Activity) context;
        if (activity.getIntent().hasExtra("test_wav_file")) {
            return activity.getIntent().getStringExtra("test_wav_file");
        }
        return null;
    }

    /**
     * Will stop the filter timer if running.
     */
    public void stopRefreshTimer() {
        // Pending filters stay on the stack; the next queueFilterForBandView call starts a fresh
        // timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * The previous mode is compared with the new one so that filters are applied only on a switch,
     * not on every redraw. For example, MANUAL to PASS_BAND_NORMED is a switch and re-applies the
     * manual band; MANUAL to MANUAL only redraws.
     */
    public void applyFilterMode(CorrelationMode mode, Canvas canvas, CoordinateMapper coordinateMapper) {
        CorrelationMode legacyMode = filterMode; // maybe set from outside
        filterMode = mode;
        switch (filterMode) {
            case MANUAL:
                // fall through
            case PASS_BAND_NORMED:
                // Drawing comes before the switch check because createManualFilter reads
                // manualBandViews.get(0), which drawManualBands fills when the list is empty.
                drawManualBands(canvas, coordinateMapper);
                if (legacyMode != filterMode) {
                    activateManualBands();
                    applyFilter(createManualFilter());
                }
                break;
            case AUTO:
                // Entering AUTO deletes the stored AUTO filters and drops their views, so
                // drawAutoBands then sees an empty list and applies a fresh AUTO filter.
                if (legacyMode != CorrelationMode.AUTO) {
                    deactivateManualBands();
                    clearAutoFilters();
                }
                drawAutoBands(canvas, coordinateMapper);
                break;
            case NONE:
                if (legacyMode != CorrelationMode.NONE) {
                    deactivateManualBands();
                    // NONE has no bands to draw; a filter carrying only the type NONE is passed to
                    // applyFilter.
                    SpectrumFilter newFilter = filterRepository.createFilterProjection();
                    newFilter.setFilterType(CorrelationMode.NONE);
                    applyFilter(newFilter);
                }
                break;
        }
    }

    /**
     * Copies the first manual band's spectrum index and current range into a new filter of the
     * current manual type.
     */
    private SpectrumFilter createManualFilter() {
        SpectrumFilter autoFilter = filterRepository.createFilterProjection();
        RangeSelector bandView = manualBandViews.get(0);
        autoFilter.setSpectrumIndex(bandView.getRangeModel().getSpectrumIndex());
        Range bandRange = bandView.getRange();
        autoFilter.setMinBoundary_Hz(bandRange.getStart());
        autoFilter.setMaxBoundary_Hz(bandRange.getEnd());
        autoFilter.setFilterType(currentFilterType());
        return autoFilter;
    }

    private void deactivateManualBands() {
        for (RangeSelector bandView : manualBandViews) {
            bandView.setSelected(false);
        }
    }

    private void activateManualBands() {
        for (RangeSelector bandView : manualBandViews) {
            bandView.setSelected(true);
        }
    }

    private void clearAutoFilters() {
        List<SpectrumFilter<Date>> autoFilters = FilterDbHelper.loadAutoFilters(correlation);
        MeasurementAccess<Date, Date> filterRepository =
                SelectionModel.getInstance().getCorrelationRepository();
        // When the sound signal is not found, nothing is deleted and the existing views are kept.
        if (autoFilters != null) {
            for (SpectrumFilter<Date> af : autoFilters) {
                filterRepository.deleteFilterBand(af);
            }
            autoBandViews.clear();
        }
    }

    private void drawAutoBands(Canvas canvas, CoordinateMapper calc) {
        List<SpectrumFilter<Date>> filters = FilterDbHelper.loadAutoFilters(correlation);

        List<SpectrumFilter> afList = new ArrayList<>(2);
        if (filters != null) {
            for (SpectrumFilter rangeModel : filters) {
                // Keeps active filters, and inactive ones at least 20 Hz wide. For example, an
                // inactive 100–115 Hz band is dropped and an inactive 100–120 Hz band is kept.
                if (rangeModel.isActive() || rangeModel.getMaxBoundary_Hz() - rangeModel.getMinBoundary_Hz() >= 20)
                    afList.add(rangeModel);
            }
        }
        // An empty list means no AUTO filter is stored, so an AUTO-type filter is applied instead
        // of drawing. A null list falls to the else branch and redraws whatever auto views already
        // exist.
        if (filters != null && filters.isEmpty()) {
            SpectrumFilter autoFilter = filterRepository.createFilterProjection();
            autoFilter.setFilterType(CorrelationMode.AUTO);
            applyFilter(autoFilter);
        } else {
            updateAutoBands(afList, canvas, calc);
        }
    }

    private void drawManualBands(Canvas canvas, CoordinateMapper coord) {
        if (manualBandViews.isEmpty()) {
            // On the first call the single view is built from the stored band of the current type.
            // If there is none, a default active band from 130 Hz to the Nyquist frequency is
            // used; at 8000 Hz sampling that is 130–4000 Hz. Later calls reselect the existing
            // view.
            SpectrumFilter filterToShow = FilterDbHelper.findBandForRecord(correlation, new CorrelationMode[]{currentFilterType()});
            if (filterToShow == null)
                filterToShow = FilterDbHelper.createFilter(new Range(130, nyquistFrequency), true, correlation, currentFilterType());
            RangeSelector bandView = new RangeSelector(context, coord, filterToShow, this);
            bandView.setSelected(true);
            selectedBandView = bandView;
            manualBandViews.add(bandView);
        } else {
            for (RangeSelector bandView : manualBandViews) {
                bandView.setSelected(true);
                selectedBandView = bandView;
            }
        }
        drawBands(canvas, manualBandViews);

    }

    /**
     * The pressed band is cleared again in queueFilterForBandView, so getActiveBandView is
     * non-null only between a press and the queuing of its filter.
     */
    public void setActiveBandView(RangeSelector activeMarking) {
        pressedBandView = activeMarking;
        selectedBandView = activeMarking;
        notifyListener(activeMarking);
    }

    public void onBandViewSelected(RangeSelector selectedBandView) {
        notifyListener(selectedBandView);
    }

    private void notifyListener(RangeSelector selected) {
        if (listener != null) {
            listener.onRangeChanged(selected.getRange());
        }
    }

    /**
     * Each call pushes a filter built from the band's current range. During a drag many filters
     * pile up, but the timer applies only the newest one.
     */
    public void queueFilterForBandView(RangeSelector bandView) {
        pressedBandView = null;
        SpectrumFilter newFilter = filterRepository.createFilterProjection();
        Range range = bandView.getRange();
        newFilter.setMinBoundary_Hz(range.getStart());
        newFilter.setMaxBoundary_Hz(range.getEnd());
        newFilter.setSpectrumIndex(bandView.getRangeModel().getSpectrumIndex());
        newFilter.setFilterType(currentFilterType());
        pendingFilters.push(newFilter);

        if (refreshTimer == null) {
            startRefreshTimer();
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask refreshTask = new FilterTimerTask();
        // The first run is immediate, then every 400 ms on the Timer's own thread, until
        // stopRefreshTimer cancels it.
        refreshTimer.schedule(refreshTask, 0, 400);
    }

    private void drawBands(Canvas c, List<RangeSelector> bands) {
        for (RangeSelector bandView : bands) {
            // Selected bands report their range to the listener on every draw.
            if (bandView.isSelected()) {
                notifyListener(bandView);
            }
            bandView.draw(c);
        }
    }

    /**
     * @return false when the filter was not started because a calculation is still running
     */
    private boolean applyFilter(final SpectrumFilter newFilter) {
        // One calculation at a time: while any pool thread is busy, the method returns false so
        // the timer retries on its next tick. A missing base spectrum returns true, so the timer
        // discards the queued filters.
        if (getExecutor().getActiveCount() == 0) {
            if (correlationTask.getCorrelationSpectrum() == null) {
                logger.warn("No correlation to filter");
                return true;
            }
            logger.debug("Filter correlationRunnable initiated with " +
                    new Range(newFilter.getMinBoundary_Hz(), newFilter.getMaxBoundary_Hz()).toString());
            CorrelationRunnable<Date, Date> correlationCalculator =
                    new CorrelationRunnable<>(spectrum, correlation, correlationTask, newFilter);
            // The calculator is enabled only when the test wav file extra is present.
            correlationCalculator.setEnabled(getTestWavFile() != null);
            // Registering this instance routes the calculator's result to onResult.
            correlationCalculator.getListeners().add(this);
            executor.execute(correlationCalculator);
            return true;
        }
        return false;
    }

    public void dispatchTouch(MotionEvent event, View v, CorrelationMode mode) {
        // Storing the mode here also affects switch detection in the next applyFilterMode call.
        filterMode = mode;
        List<RangeSelector> bandViews = null;
        switch (filterMode) {
            case MANUAL:
                // fall through
            case PASS_BAND_NORMED:
                bandViews = manualBandViews;
                break;
            case AUTO:
                bandViews = autoBandViews;
                break;
        }
        // For NONE no list is chosen, so touches are ignored; otherwise every band of the mode
        // receives the event.
        if (bandViews != null) {
            for (RangeSelector bandView : bandViews) {
                bandView.onTouch(event, v);
            }
        }
    }

    private void updateAutoBands(List<SpectrumFilter> afList, Canvas canvas, CoordinateMapper coordinateMapper) {
        // Views are built once from afList, and an active filter's view becomes the selected one.
        // Later calls deselect every view except selectedBandView. The views persist until
        // clearAutoFilters empties the list.
        if (autoBandViews.isEmpty()) {
            for (SpectrumFilter rangeModel : afList) {
                RangeSelector bandView = new RangeSelector(context, coordinateMapper, rangeModel, this);
                bandView.setSelected(rangeModel.isActive());
                if (rangeModel.isActive())
                    selectedBandView = bandView;
                autoBandViews.add(bandView);
            }
        } else {
            for (RangeSelector bandView : autoBandViews) {
                if (selectedBandView != bandView)
                    bandView.setSelected(false);
            }
        }
        drawBands(canvas, autoBandViews);
    }


    @Override
    public void onResult(SignalCorrelation resultSpectrum) {
        if (resultSpectrum != null) {
            // In manual modes, the stored band of the current mode for the result record replaces
            // the model of the first manual view, so the view shows the stored values. Any
            // non-null result then triggers the counter notification.
            if (filterMode == CorrelationMode.PASS_BAND_NORMED || filterMode == CorrelationMode.MANUAL) {
                FilterBand2 newManualFilter = FilterDbHelper.findBandForRecord(resultSpectrum, new CorrelationMode[]{filterMode});
                if (newManualFilter != null && !manualBandViews.isEmpty()) {
                    RangeSelector selected = manualBandViews.get(0);
                    selected.setRangeModel(newManualFilter);
                }
            }
            SelectionModel.getInstance().notifyCounterChanged(SelectionModel.getInstance().getProjectId(),
                    resultSpectrum.getId());
        }

    }


    @Override
    public void onMessage(String message) {
        // nothing to do for now.
    }

    public RangeSelector getActiveBandView() {
        return pressedBandView;
    }

    /**
     * A time-domain correlation maps to MANUAL and any other to PASS_BAND_NORMED; every new manual
     * filter and default band takes this type.
     */
    private CorrelationMode currentFilterType() {
        return correlationTask.isUseTimeDomain() ? CorrelationMode.MANUAL : CorrelationMode.PASS_BAND_NORMED;
    }
}
