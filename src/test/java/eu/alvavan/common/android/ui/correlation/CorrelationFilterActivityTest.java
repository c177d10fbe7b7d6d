/*
 * Opens the correlation filter screen on a correlation computed from two synthetic recordings.
 * setUp deploys two loggers, records noise for both from the same start time and runs
 * CorrelationCalculationTask to completion. It then selects the stored correlation and launches
 * the activity with its id, as the detail panel does. The helpers lay out and draw the chart, send
 * touch events to it and read the active FilterBand2 from the database. awaitBand polls the main
 * looper until the stored band and the displayed curve agree with the database. One test drags a
 * manual band with the handles; the other exports both loggers' sounds as a stereo WAV.
 */
package eu.alvavan.common.android.ui.correlation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.achartengine.model.XYSeries;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import eu.alvavan.common.android.model.calculation.CorrelationCalculationTask;
import eu.alvavan.common.android.model.calculation.Recordings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.chart.fragments.ChartFragment;
import eu.alvavan.common.android.ui.chart.fragments.SpectrumFragment;
import eu.alvavan.common.android.ui.filter.CoordinateMapper;
import eu.alvavan.common.correlation.CorrelationMode;
import eu.alvavan.common.wave.WaveFile;

/**
 * The filter screen of a correlation of two loggers, opened as the detail panel opens it: a band
 * set on its chart is stored with the correlation recalculated through it; the save item writes
 * the two loggers' sounds as one stereo WAV.
 */
@RunWith(RobolectricTestRunner.class)
public class CorrelationFilterActivityTest {

    /**
     * Holds the database that the tests query directly to check what the activity stored.
     */
    private Recordings recordings;
    private Correlation correlation;
    private ActivityController<CorrelationFilterActivity> controller;
    private CorrelationFilterActivity activity;

    @Before
    public void setUp() throws Exception {
        recordings = new Recordings("Filter");
        LoggerDeployment d1 = recordings.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = recordings.deploy(1002, 52.5009, 13.4);
        Date start = new Date(1700090000000L);
        recordings.record(d1, start, Recordings.noise(7, 0));
        recordings.record(d2, start, Recordings.noise(7, 37));
        CorrelationCalculationTask task = new CorrelationCalculationTask(RuntimeEnvironment.getApplication(), true);
        task.execute(d1.getId(), d2.getId());
        Recordings.finish(task);
        // Takes the first stored correlation; get(0) throws if the task stored none.
        correlation = recordings.db.getCorrelationDao().queryForAll().get(0);
        // the detail panel's buttons act on the selected correlation
        SelectionModel.getInstance().selectCorrelation(correlation);

        // the intent the detail panel's btCorrFilter builds (ZoneScanActivity.getCorrelationFilterIntent)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CorrelationFilterActivity.class);
        intent.putExtra("correlationId", correlation.getId());
        intent.putExtra("correlationName", "");
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(CorrelationFilterActivity.class, intent).setup();
        activity = controller.get();
        // Runs work the activity posted during startup before a test begins.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the caches are cleared, so its last database work is
        // done first.
        controller.pause().stop().destroy();
        FreshSelectionModel.stop();
    }

    private View chartView() {
        return ((ChartFragment) activity.getSupportFragmentManager()
                .findFragmentById(UiResources.UiIds.chart_container)).getView();
    }

    private void draw() {
        View view = chartView();
        // The view gets an 800 by 400 size and is drawn, so the chart has a plot area; the
        // mapper's pixel positions depend on the last draw.
        view.layout(0, 0, 800, 400);
        view.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
    }

    private CoordinateMapper mapper() {
        // A new mapper for each call reads the chart as it was last drawn.
        return new CoordinateMapper(((ChartFragment) activity.getSupportFragmentManager()
                .findFragmentById(UiResources.UiIds.chart_container)).getChart());
    }

    private void touch(int action, double x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; x is narrowed to float.
        chartView().dispatchTouchEvent(MotionEvent.obtain(time, time, action, (float) x, y, 0));
    }

    /**
     * Drags a band handle from one pixel to another: the finger stays 12 pixels outside the band
     * on the handle, moving by 10 pixels, and the chart is redrawn as it moves.
     */
    private void drag(double from, double to, float y) {
        touch(MotionEvent.ACTION_DOWN, from, y);
        double x = from;
        // Ends exactly, because the last step sets x to to: from 100 to 125 the moves are 110,
        // 120, 125; from 125 to 100 they are 115, 105, 100.
        while (x != to) {
            x = Math.abs(to - x) > 10 ? x + 10 * Math.signum(to - x) : to;
            touch(MotionEvent.ACTION_MOVE, x, y);
            draw();
        }
        touch(MotionEvent.ACTION_UP, to, y);
        draw();
    }

    private FilterBand2 activeBand() {
        for (FilterBand2 band : recordings.db.getFilterBand2Dao().queryForAll()) {
            // Returns the first active band in query order, or null when no band is active.
            if (band.isActive()) return band;
        }
        return null;
    }

    private static boolean matches(FilterBand2 band, double[] range) {
        // A null range expects no active band; otherwise both boundaries must be within 1 Hz, so
        // 399.4 matches 400.
        return range == null ? band == null : band != null
                && Math.abs(band.getMinBoundary_Hz() - range[0]) <= 1 && Math.abs(band.getMaxBoundary_Hz() - range[1]) <= 1;
    }

    /**
     * Runs the main looper until the stored active band has the range (none for null) and the
     * screen shows the correlation stored with it.
     */
    private FilterBand2 awaitBand(double... range) throws InterruptedException {
        // Gives up after 60 seconds and returns the last band read, so the caller's asserts report
        // the mismatch.
        long end = System.currentTimeMillis() + 60000;
        FilterBand2 band = activeBand();
        while (System.currentTimeMillis() < end
                && !(matches(band, range) && Arrays.equals(storedCurve(), shownCurve()))) {
            Thread.sleep(50);
            // Lets the results of background recalculation that were posted to the main thread
            // reach the UI.
            ShadowLooper.idleMainLooper();
            band = activeBand();
        }
        return band;
    }

    /** The curve the screen's lower chart shows. */
    private double[] shownCurve() {
        // The lower chart's first series holds the displayed curve, one y value per point.
        XYSeries series = ((SpectrumFragment) activity.getSupportFragmentManager()
                .findFragmentById(UiResources.UiIds.spectrum_container)).getChart().getDataset().getSeriesAt(0);
        double[] values = new double[series.getItemCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = series.getY(i);
        }
        return values;
    }

    private double[] storedCurve() {
        // Reloads the row so the curve reflects the latest recalculation, not the copy loaded in
        // setUp.
        recordings.db.getCorrelationDao().refresh(correlation);
        return correlation.getCorrelationCurve().getValues();
    }

    @Test
    public void aBandSetOnTheChartIsStoredWithTheCorrelationFilteredThroughIt() throws Exception {
        double nyquist = Recordings.RATE / 2;
        // high compressed recordings start unfiltered: the correlation over the whole band, with
        // no band active
        assertNotNull(activeBand());
        draw();
        awaitBand((double[]) null);
        // Kept for the comparison after filtering.
        double[] unfiltered = storedCurve();
        assertArrayEquals(unfiltered, shownCurve(), 1e-6);

        // the manual band starts from 130 Hz
        activity.findViewById(R.id.rbFilterManual).performClick();
        draw();
        awaitBand(130, nyquist);

        // the handles sit above the band; the left one is dragged to 400 Hz, the right one to 800 Hz
        Bitmap handle = BitmapFactory.decodeResource(activity.getResources(), R.drawable.text_select_handle_left);
        // The touch height is 20 density-scaled pixels plus half the handle bitmap's height.
        float y = activity.getResources().getDisplayMetrics().density * 20 + handle.getHeight() / 2f;
        // The mapper is made once, before the drags, from the chart as drawn in the manual state.
        CoordinateMapper mapper = mapper();
        // Grabbing 12 pixels left of the 130 Hz edge and releasing 12 pixels left of the 400 Hz
        // pixel puts the left edge at 400 Hz.
        drag(mapper.xToPixel(130, 0) - 12, mapper.xToPixel(400, 0) - 12, y);
        // The right handle is grabbed 12 pixels right of the upper edge at half the sample rate
        // and released 12 pixels right of 800 Hz.
        drag(mapper.xToPixel(nyquist, 0) + 12, mapper.xToPixel(800, 0) + 12, y);

        FilterBand2 band = awaitBand(400, 800);
        // a time domain correlation filters through a manual band
        assertEquals(CorrelationMode.MANUAL, band.getFilterType());
        assertEquals(400, band.getMinBoundary_Hz(), 1);
        assertEquals(800, band.getMaxBoundary_Hz(), 1);
        // The band is stored against the correlation's first logger deployment.
        assertEquals(correlation.getLoggerDeploymentId1(), band.getLoggerDeployment1().getId());
        // Filtering must have changed the stored curve.
        assertFalse(Arrays.equals(unfiltered, storedCurve()));
        assertArrayEquals(storedCurve(), shownCurve(), 1e-6);
        // the filter data shows the band
        assertEquals(activity.getString(R.string.Filter_Range, 400.0, 800.0),
                ((android.widget.TextView) activity.findViewById(R.id.tvFilterRange)).getText().toString());
    }

    @Test
    public void saveWritesTheTwoLoggersSoundsAsOneStereoWave() throws Exception {
        // The save writes to external storage, so that storage is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Menu menu = new RoboMenu(activity);
        // Without an action bar to build the menu, the menu is created and prepared by hand on a
        // RoboMenu.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(UiResources.UiIds.save_menu_item).isVisible());

        shadowOf(activity).clickMenuItem(UiResources.UiIds.save_menu_item);

        String text = ShadowToast.getTextOfLatestToast();
        // Takes the file path from the toast text, starting at its first '/'.
        File file = new File(text.substring(text.indexOf('/')));
        assertTrue(file.getPath(), file.exists());
        SoundSignal signal1 = recordings.db.getSoundSignalDao().queryForId(correlation.getSoundSignalId1());
        SoundSignal signal2 = recordings.db.getSoundSignalDao().queryForId(correlation.getSoundSignalId2());
        // The first signal block of each logger is the expected channel content.
        int[] expected1 = signal1.getSignalBlocks()[0].decodeValues();
        int[] expected2 = signal2.getSignalBlocks()[0].decodeValues();
        try (WaveFile wave = new WaveFile(file)) {
            assertEquals(2, wave.getFormat().getChannels());
            assertEquals((int) Recordings.RATE, wave.getFormat().getSampleRate());
            // Each buffer is 10 frames longer than expected, so a read count of exactly
            // expected1.length shows that the file holds no extra frames.
            double[][] samples = {new double[expected1.length + 10], new double[expected2.length + 10]};
            assertEquals(expected1.length, wave.openReader().read(samples));
            // The left channel is the first signal and the right channel is the second, after
            // scaling back to integers.
            assertArrayEquals(expected1, toInts(samples[0], expected1.length));
            assertArrayEquals(expected2, toInts(samples[1], expected2.length));
        }

        // saved again, not normalised (the first 25 samples dropped): the file of that name holds
        // this export alone
        shadowOf(activity).clickMenuItem(UiResources.UiIds.save_menu_item2);
        try (WaveFile wave = new WaveFile(file)) {
            // The count is 25 short of the first export, so the second save replaced the file
            // rather than appending to it.
            assertEquals(expected1.length - 25, wave.openReader().read(new double[2][2 * expected1.length]));
        }
    }

    /**
     * Undoes a scaling of 16-bit samples to the range -1 to 1: 0.5 becomes round(16383.5), which
     * is 16384.
     */
    private static int[] toInts(double[] samples, int length) {
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = (int) Math.round(samples[i] * 32767);
        }
        return values;
    }
}
