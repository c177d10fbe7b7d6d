/*
 * Tests the correlation of two logger deployments. Each test builds its scene with Recordings,
 * which places the deployments and records noise shifted by a chosen number of samples. The scene
 * is then correlated either by running CorrelationCalculationTask directly through correlate, or
 * by driving the whole app through the map's long-press menu. Results are read back from the
 * correlation, curve and sound-signal DAOs, and selection-model events are captured by a listener
 * that is registered only while the task runs. The last test checks on a two-segment path how
 * PipeSegmentUtils turns a delay into a distance along the pipe.
 */
package eu.alvavan.common.android.model.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapViewProjection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.leak.pipe.PipeSegmentUtils;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.symbol.DeploymentSymbol;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.dialogs.CorrelationChooserDialog;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.zonescan.multiscan.MSApplication;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

/** Correlating two loggers with the task the map starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CorrelationCalculationTaskTest {

    @After
    public void tearDown() {
        // Resets the singleton selection model and removes the crash handler the app installs, so
        // the next test starts clean.
        FreshSelectionModel.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }


    /**
     * A fixed start instant, so recordings and the selected date of one test line up with each
     * other.
     */
    private static final Date START = new Date(1700090000000L);

    private final List<String> events = new ArrayList<>();
    /**
     * Records name, counter and status changes in order; value changes are left out of the
     * assertions.
     */
    private final SelectionListener listener = new SelectionListener() {
        @Override public void onNameChanged(int projectId, String name) { events.add("name " + name); }
        @Override public void onCounterChanged(int projectId, int stdId) { events.add("counter " + stdId); }
        @Override public void onValueChanged(int projectId, int stdId, Double value) { }
        @Override public void onStatusChanged(int projectId) { events.add("status"); }
    };

    private List<Correlation> correlate(Recordings r, LoggerDeployment d1, LoggerDeployment d2) throws Exception {
        // Registered only for the task's run, so events holds just what the task reported. The
        // finally block removes it even when the task fails, because the model is a singleton
        // shared with later tests.
        SelectionModel.getInstance().addSelectionListener(listener);
        try {
            CorrelationCalculationTask task = new CorrelationCalculationTask(RuntimeEnvironment.getApplication(), true);
            task.execute(d1.getId(), d2.getId());
            // Waits until the task has finished, so its stored rows can be queried.
            Recordings.finish(task);
        } finally {
            SelectionModel.getInstance().removeSelectionListener(listener);
        }
        return r.db.getCorrelationDao().queryForAll();
    }

    /** Long-presses the first logger on the map, chooses "Select correlation with" and taps the second. */
    private void selectCorrelationWith(ZoneScanMapFragment map, LoggerDeployment d1, LoggerDeployment d2) {
        MapView view = (MapView) ((ViewGroup) map.getView().findViewById(UiResources.UiIds.mapview_container)).getChildAt(0);
        long time = SystemClock.uptimeMillis() + 1000;
        // Projects the marker's position to screen pixels, so the long press lands on the first
        // logger.
        Point p = new MapViewProjection(view).toPixels(marker(map, d1).getLatLong());
        map.onLongPress(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0), view);
        // The long press opens the context menu, and choosing the item puts the fragment into the
        // mode where it waits for a partner.
        map.onContextItemSelected(new RoboMenuItem(ZonescanResources.IdRes.Select_Correlation_with));
        p = new MapViewProjection(view).toPixels(marker(map, d2).getLatLong());
        time = SystemClock.uptimeMillis() + 1000;
        // The tap on the second marker is delivered to onTouchUp, which picks it as the
        // correlation partner.
        map.onTouchUp(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0), view);
    }

    private static MarkerOverlay marker(ZoneScanMapFragment map, LoggerDeployment d) {
        for (Layer layer : map.getMapController().getLayersOf(MapElement.LOGGER)) {
            // A marker belongs to a deployment when its DeploymentSymbol's kind id equals the
            // deployment id. An AssertionError is thrown if no marker matches.
            if (((DeploymentSymbol) ((MarkerOverlay) layer).getItem()).getKindId() == d.getId()) {
                return (MarkerOverlay) layer;
            }
        }
        throw new AssertionError("no marker for " + d.getId());
    }

    @Test
    @Config(application = MSApplication.class)
    public void selectCorrelationWithOnTheMapCalculatesAndSelectsItThenOffersTheChooser() throws Exception {
        Recordings r = new Recordings("Delay");
        LoggerDeployment d1 = r.deploy(1001, 52.5, 13.4);
        // Both loggers share the same longitude and lie 0.0009 degrees of latitude apart, which at
        // about 111 km per degree is the 100 m checked below.
        LoggerDeployment d2 = r.deploy(1002, 52.5009, 13.4);
        Date later = DateUtils.add(START, 600);
        r.record(d1, START, Recordings.noise(7, 0));
        // the second logger hears the source 37 samples later
        r.record(d2, START, Recordings.noise(7, 37));
        r.record(d1, later, Recordings.noise(8, 0));
        r.record(d2, later, Recordings.noise(8, 37));
        MSNavigationActivity app = Recordings.startApp();
        SelectionModel.getInstance().selectAreaAndDate(r.area.getId(), START);
        ShadowLooper.idleMainLooper();
        ZoneScanMapFragment map = null;
        // Keeps the ZoneScanMapFragment that the activity shows.
        for (Fragment f : app.getSupportFragmentManager().getFragments()) {
            if (f instanceof ZoneScanMapFragment) map = (ZoneScanMapFragment) f;
        }

        selectCorrelationWith(map, d1, d2);
        // The calculation runs off the main thread, so the test polls until the chooser dialog
        // appears.
        Recordings.until(() -> ShadowDialog.getLatestDialog() instanceof CorrelationChooserDialog);

        // both recordings of the day are correlated; the chooser offers them, OK takes the latest
        assertEquals(2, r.db.getCorrelationDao().queryForAll().size());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertEquals("There are several correlations between logger 1001 and logger 1002",
                ((TextView) chooser.findViewById(ZonescanResources.IdRes.there_are_multiple_correlations)).getText().toString());
        chooser.findViewById(ZonescanResources.IdRes.okBtn).performClick();
        Correlation c = (Correlation) SelectionModel.getInstance().getCorrelation();
        assertEquals(later, r.db.getSoundSignalDao().queryForId(c.getSoundSignalId1()).getMeasStartTime());
        // maxTime times RATE gives the delay in samples. The second logger lags by 37 samples, so
        // the peak lies at -37.
        assertEquals(-37, c.getMaxTime() * Recordings.RATE, 1.0);
        assertTrue("quality " + c.getQuality(), c.getQuality() >= 70);
        // the leak lies nearer the first logger, the distances add up to the distance of the two
        assertTrue(c.getDistA() < c.getDistB());
        assertEquals(100, c.getDistA() + c.getDistB(), 1.0);
        // Each correlation stores one curve.
        assertEquals(2, r.db.getCorrelationCurveDao().queryForAll().size());

        // a second time the stored ones are offered again, none calculated
        selectCorrelationWith(map, d2, d1);
        assertTrue(ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, r.db.getCorrelationDao().queryForAll().size());
    }

    @Test
    public void aPairWithoutCommonRecordingTimeStoresNoCorrelation() throws Exception {
        Recordings r = new Recordings("Apart");
        LoggerDeployment d1 = r.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = r.deploy(1002, 52.5009, 13.4);
        r.record(d1, START, Recordings.noise(7, 0));
        // The second logger records 3600000 ms, one hour, after the first, so the two recordings
        // never overlap in time.
        r.record(d2, new Date(START.getTime() + 3600000), Recordings.noise(7, 37));

        assertEquals(0, correlate(r, d1, d2).size());
        // Without common time the task reports only a name change with its message, and stores
        // nothing.
        assertEquals(Arrays.asList("name No sound signals found for the deployments"), events);
    }

    @Test
    public void aSourceBeyondTheFirstLoggerPeaksAtTheCurvesStartAndIsCorrelated() throws Exception {
        Recordings r = new Recordings("Beyond");
        LoggerDeployment d1 = r.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = r.deploy(1002, 52.5009, 13.4);
        // the second logger hears the source as late as the curve reaches
        r.record(d1, START, Recordings.noise(7, 0));
        r.record(d2, START, Recordings.noise(7, 1118));

        assertEquals(1, correlate(r, d1, d2).size());
        float[] curve = r.db.getCorrelationCurveDao().queryForAll().get(0).getCurveData();
        for (float value : curve) {
            // No value of the curve is larger in magnitude than its first one, so the peak sits at
            // the curve's start.
            assertTrue(Math.abs(value) <= Math.abs(curve[0]));
        }
    }

    @Test
    public void delayGivesTheDistanceAlongThePipe() {
        PipeSegment first = new PipeSegment();
        first.setPipeLength(60);
        first.setSoundVelocity(1200);
        PipeSegment second = new PipeSegment();
        second.setPipeLength(40);
        second.setSoundVelocity(400);
        List<PipeSegment> path = Arrays.asList(first, second);
        // a leak 80 m from the first logger: 60 m at 1200 m/s and 20 m at 400 m/s to it, 20 m
        // at 400 m/s to the other one
        double delay = (60 / 1200.0 + 20 / 400.0) - 20 / 400.0;
        // First leak: 60/1200 = 0.05 s and 20/400 = 0.05 s make 0.1 s to the first logger, against
        // 0.05 s to the other. The delay of 0.05 s maps back to 80 m.
        assertEquals(80, PipeSegmentUtils.getTravelTime(delay, path), 1e-9);
        // and one 30 m from it, on the first segment
        delay = 30 / 1200.0 - (30 / 1200.0 + 40 / 400.0);
        // Second leak: 30/1200 = 0.025 s to the first logger, against 0.025 + 0.1 s to the other.
        // The delay of -0.1 s maps back to 30 m.
        assertEquals(30, PipeSegmentUtils.getTravelTime(delay, path), 1e-9);
        // The path's total travel time is 60/1200 + 40/400 = 0.05 + 0.1 = 0.15 s.
        assertEquals(0.15, PipeSegmentUtils.getTravelTime(path), 1e-12);
    }
}
