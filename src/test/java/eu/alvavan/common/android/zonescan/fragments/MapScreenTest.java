/*
 * Starts the app's map activity through the launcher, on the data MapData selects, with location
 * permission granted and the GPS provider enabled. Helpers find the shown fragments, map layers
 * and markers. They imitate a long press followed by a context menu choice by projecting a
 * position to pixels and calling the map fragment's handlers directly, and then run the main
 * looper so posted work completes. The tests cover markers, the details panel pages and their
 * stepping, the correlation buttons, moving a logger, navigation, sound playback, GPS centring and
 * the day navigator. Each test gets a fresh model and activity, and the crash handler is cleared
 * afterwards.
 */
package eu.alvavan.common.android.zonescan.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.achartengine.model.XYSeries;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.mapoverlay.CircleOverlay;
import eu.alvavan.common.android.mapoverlay.MarkerOverlay;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.symbol.DeploymentSymbol;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.correlation.CorrelationFilterActivity;
import eu.alvavan.common.android.ui.gps.GpsControlsFragment;
import eu.alvavan.common.android.ui.panels.details.ChartFragment;
import eu.alvavan.common.android.ui.panels.details.LeakScoreHistoryFragment;
import eu.alvavan.common.android.ui.panels.details.NoiseHistogramFragment;
import eu.alvavan.common.android.ui.panels.details.NoiseSpectrumFragment;
import eu.alvavan.common.android.ui.panels.details.SpectrumFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.correlation.ManualCorrelationActivity;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.pipewizard.MSPipeWizardActivity;

/**
 * The app's map screen with an area of three loggers and a correlation: markers, context menu,
 * panel and its buttons, GPS, navigator.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private MapData data;
    private ActivityController<MSNavigationActivity> controller;
    private MSNavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        data = new MapData();
        Application app = RuntimeEnvironment.getApplication();
        // the online map's tiles from this machine, as the start command has it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("online.map.tile.host", "localhost").commit();
        // Without both location permissions and an enabled GPS provider, tracking could not start
        // and the GPS test would see no position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Launcher.startSetUp();
        activity = controller.get();
        // Runs the work posted while the activity started, so the map layers exist before a test
        // looks for them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the model is stopped, so it is not left using a stopped
        // model.
        controller.pause().stop().destroy();
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** The shown fragment of that type. */
    private <T> T shown(Class<T> type) {
        // Returns the first attached fragment of the type, or null when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private ZoneScanMapFragment map() {
        return shown(ZoneScanMapFragment.class);
    }

    private LoggerDetailsFragment details() {
        return shown(LoggerDetailsFragment.class);
    }

    private GpsControlsFragment tracking() {
        return shown(GpsControlsFragment.class);
    }

    private MapView mapView() {
        // The MapView is the first child of the fragment's map container.
        return (MapView) ((android.view.ViewGroup) map().getView()
                .findViewById(UiResources.UiIds.mapview_container)).getChildAt(0);
    }

    private MarkerOverlay marker(LoggerDeployment deployment) {
        for (Layer layer : map().getMapController().getLayersOf(MapElement.LOGGER)) {
            // Markers are matched by the deployment id their symbol carries; null when no logger
            // layer has it.
            if (((DeploymentSymbol) ((MarkerOverlay) layer).getItem()).getKindId() == deployment.getId()) {
                return (MarkerOverlay) layer;
            }
        }
        return null;
    }

    private void choose(LoggerDeployment deployment, int itemId) {
        choose(marker(deployment).getLatLong(), itemId);
    }

    /** Long-presses the map element at that position and chooses the context menu item. */
    private void choose(LatLong position, int itemId) {
        // Converts the position to screen pixels with the map's current projection, so the press
        // lands on the element drawn there.
        Point p = new MapViewProjection(mapView()).toPixels(position);
        // The event carries a time one second ahead of the clock.
        long time = SystemClock.uptimeMillis() + 1000;
        map().onLongPress(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0), mapView());
        // The menu item is handed to the fragment directly, as if chosen from the menu the long
        // press opened.
        map().onContextItemSelected(new RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private void selectCorrelation() {
        choose(map().getMapController().getLayersOf(MapElement.CORRELATION).get(0).getPosition(),
                ZonescanResources.IdRes.Select);
    }

    private Fragment page(int index) {
        ViewPager pager = details().getView().findViewById(ZonescanResources.IdRes.viewPager);
        // Takes page fragments from the pager adapter's getItem, by index.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private List<Class<?>> pageClasses() {
        ViewPager pager = details().getView().findViewById(ZonescanResources.IdRes.viewPager);
        List<Class<?>> pages = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pages.add(page(i).getClass());
        }
        return pages;
    }

    private Integer selectedDeploymentId() {
        return SelectionModel.getInstance().getDeployment().getId();
    }

    @Test
    public void mapHoldsAMarkerPerLoggerAndTheCorrelation() {
        for (LoggerDeployment deployment : data.loggers) {
            assertNotNull(marker(deployment));
        }
        // Exactly one logger layer per deployment, with no duplicates.
        assertEquals(3, map().getMapController().getLayersOf(MapElement.LOGGER).size());
        List<Layer> correlations = map().getMapController().getLayersOf(MapElement.CORRELATION);
        assertEquals(1, correlations.size());
        // The correlation is drawn at the coordinate stored on it, not at either logger.
        assertEquals(new LatLong(52.5040, 13.4000), correlations.get(0).getPosition());
    }

    @Test
    public void selectOnALoggerShowsItsPagesAndStepsThroughLoggersByLeakScore() {
        choose(data.loggers[0], ZonescanResources.IdRes.Select);

        assertNotNull(details());
        assertEquals(Arrays.asList(NoiseHistogramFragment.class, LeakScoreHistoryFragment.class,
                NoiseSpectrumFragment.class, DeviceInfoFragment.class), pageClasses());
        assertEquals(data.loggers[0].getId(), selectedDeploymentId());
        // the selected logger is ringed by a visible selection circle
        Layer ring = map().getMapController().getLayersOf(MapElement.SELECTION).get(0);
        assertEquals(marker(data.loggers[0]).getLatLong(), ring.getPosition());
        // A non-zero fill alpha means the ring is visible, not merely present as a layer.
        assertTrue(Color.alpha(((CircleOverlay) ring).getPaintFill().getColor()) > 0);
        View next = details().getView().findViewById(ZonescanResources.IdRes.nextBtn);
        View prev = details().getView().findViewById(ZonescanResources.IdRes.prevBtn);
        // leak scores: logger 3 none, logger 1 20, logger 2 80
        next.performClick();
        // Stepping goes up by leak score, 20 to 80. The 80 logger is last, so next is disabled.
        assertEquals(data.loggers[1].getId(), selectedDeploymentId());
        assertTrue(!next.isEnabled());
        prev.performClick();
        // Two steps back go 80 to 20 to the logger without a score, which sorts first, so prev is
        // disabled.
        prev.performClick();
        assertEquals(data.loggers[2].getId(), selectedDeploymentId());
        assertTrue(!prev.isEnabled());
    }

    @Test
    public void selectOnTheCorrelationShowsItsPages() {
        selectCorrelation();

        assertEquals(data.correlation.getId(), SelectionModel.getInstance().getCorrelation().getId());
        assertEquals(Arrays.asList(ChartFragment.class, SpectrumFragment.class), pageClasses());
        // the correlation curve over the distance, zero lag in the middle between the loggers
        ChartFragment chartPage = (ChartFragment) page(0);
        XYSeries curve = chartPage.getChart().getDataset().getSeriesAt(0);
        assertEquals(256, curve.getItemCount());
        // Point 128 of 256 is the middle, at distance zero.
        assertEquals(0, curve.getX(128), 1e-9);
        // The y axis tops out at 0.9, the curve's only non-zero value.
        assertEquals(0.9, chartPage.getChart().getRenderer().getYAxisMax(), 1e-6);
        View chartView = chartPage.getView();
        // The view is laid out and drawn so the chart computes its plot rectangle, which must then
        // fit inside the 480 by 320 view.
        chartView.layout(0, 0, 480, 320);
        chartView.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, 480, 320).contains(chartPage.getChart().getPlotRect()), true);
    }

    /** The correlation's panel buttons start the filter, the manual correlation and the pipe wizard. */
    @Test
    public void correlationButtonsStartTheirScreens() {
        selectCorrelation();

        Intent filter = clickStarting(ZonescanResources.IdRes.btCorrFilter, CorrelationFilterActivity.class);
        // No correlation name is set, so the extra is the empty string.
        assertEquals("", filter.getStringExtra("correlationName"));
        Intent manual = clickStarting(ZonescanResources.IdRes.btManualCorr, ManualCorrelationActivity.class);
        // Opening manual correlation also finishes the map activity; the manual screen returns to
        // the map through the splash.
        assertTrue(activity.isFinishing());
        Intent wizard = clickStarting(ZonescanResources.IdRes.btPipeWizard, MSPipeWizardActivity.class);
        assertEquals("", wizard.getStringExtra("correlationName"));
        assertTrue(wizard.getBooleanExtra("firstOpen", false));
    }

    /** Clicks the panel's button: it starts that screen for the selected correlation. */
    private Intent clickStarting(int button, Class<?> screen) {
        details().getView().findViewById(button).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees the screen its
        // own click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(data.correlation.getId(), started.getExtras().get("correlationId"));
        return started;
    }

    @Test
    public void movingALoggerStoresItsNewCoordinates() {
        LoggerDeployment moved = data.loggers[2];
        choose(moved, ZonescanResources.IdRes.move_device);
        // a tap is projected through the position of the last drawn frame; no frame is drawn here
        mapView().getModel().frameBufferModel.setMapPosition(mapView().getModel().mapViewPosition.getMapPosition());
        // Taps the middle of the map view.
        int x = mapView().getWidth() / 2;
        int y = mapView().getHeight() / 2;
        long time = SystemClock.uptimeMillis() + 100;
        map().onSingleTap(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0), mapView());

        LatLong expected = new MapViewProjection(mapView()).fromPixels(x, y);
        LoggerDeployment stored = data.db.getLoggerDeploymentDao().queryForId(moved.getId());
        assertEquals(expected.latitude, stored.getLat(), 1e-9);
        assertEquals(expected.longitude, stored.getLon(), 1e-9);
    }

    @Test
    public void navigateToStartsNavigationToTheLogger() {
        // Registering a handler for this exact intent lets the app find an app to start navigation
        // with.
        Intent navigation = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=52.51,13.4"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "maps.app";
        info.activityInfo.name = "maps.app.Navigation";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, info);

        choose(data.loggers[1], ZonescanResources.IdRes.navigate_to);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The query is the second logger's stored position, 52.51, 13.4.
        assertEquals("google.navigation:q=52.51,13.4", started.getDataString());
    }

    @Test
    public void playSoundPlaysTheMeasurementsSamples() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every chunk of PCM the audio track writes, as 16-bit samples.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> written.write(audio, 0, audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            choose(data.loggers[0], ZonescanResources.IdRes.play_sound);
            // 4 s of sound at the 8000 Hz output rate, less the last unfilled chunk
            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for at least 30000 samples, which is 60000 bytes.
            while (written.size() < 2 * 30000 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } finally {
            // The listener is removed even on failure, so it cannot keep collecting in later
            // tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] pcm = written.toByteArray();
        int samples = pcm.length / 2;
        assertTrue("samples " + samples, samples >= 30000);
        // the square wave of +-10 at 128 Hz, boosted 16 times: 256 sign changes a second
        int changes = 0;
        int peak = 0;
        int last = 0;
        // Counting starts at sample 1000, and the expected count below is scaled by the same
        // range.
        for (int i = 1000; i < samples; i++) {
            // Samples are little-endian; the cast to short restores the sign of the high byte.
            int value = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            // Zero samples are passed over, so a crossing through zero still counts as one sign
            // change between nonzero neighbours.
            if (value != 0 && last != 0 && (value > 0) != (last > 0)) changes++;
            if (value != 0) last = value;
            peak = Math.max(peak, Math.abs(value));
        }
        // At 128 Hz there are two sign changes per period, 256 a second. For 32000 samples that is
        // 256 × 31000 / 8000 = 992, allowed to be off by 8.
        assertEquals(256.0 * (samples - 1000) / 8000, changes, 8);
        // the filter of the resampling overshoots the edges of the square wave
        assertEquals(180, peak, 40);
    }

    @Test
    public void gpsTrackingCentresTheMapOnThePosition() throws Exception {
        tracking().getView().findViewById(UiResources.UiIds.bEnableGpsTracking).performClick();
        // The click must start the tracker before a location is delivered, or the fix would be
        // ignored.
        assertTrue(tracking().getGpsTracker().isTracking());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.41);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Runs the main-looper work so the simulated fix reaches the tracking listeners.
        ShadowLooper.idleMainLooper();

        long end = System.currentTimeMillis() + 5000;
        LatLong centre = mapView().getModel().mapViewPosition.getCenter();
        // Re-reads the map centre every 50 ms for up to 5 s until its latitude is within 1e-4 of
        // the fix.
        while (Math.abs(centre.latitude - 52.52) > 1e-4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            centre = mapView().getModel().mapViewPosition.getCenter();
        }
        assertEquals(52.52, centre.latitude, 1e-4);
        assertEquals(13.41, centre.longitude, 1e-4);
    }

    @Test
    public void navigatorStepsToThePreviousAndNextMeasurementDay() {
        View bar = activity.getSupportActionBar().getCustomView();
        // The navigator opens on the latest measurement start of the area.
        assertEquals(data.start, SelectionModel.getInstance().getMeasStartTime());

        bar.findViewById(UiResources.UiIds.ivNavigationBackward).performClick();
        // Backward moves to the only earlier measurement, the first logger's day1 reading, and the
        // selected date becomes the start of that day.
        assertEquals(data.day1, SelectionModel.getInstance().getMeasStartTime());
        assertEquals(DateUtils.startOfDay(data.day1), SelectionModel.getInstance().getDate());

        bar.findViewById(UiResources.UiIds.ivNavigationForward).performClick();
        // Forward returns to the main measurement and to its day.
        assertEquals(data.start, SelectionModel.getInstance().getMeasStartTime());
        assertEquals(DateUtils.startOfDay(data.start), SelectionModel.getInstance().getDate());
    }
}
