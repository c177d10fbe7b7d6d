package eu.alvavan.zonescan.multiscan.pipewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.model.calc.PipeSettings;
import eu.alvavan.common.android.model.calculation.CorrelationCalculationTask;
import eu.alvavan.common.android.model.calculation.Recordings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.ui.pipe.DiameterModel;
import eu.alvavan.common.android.ui.pipe2.PipeDataInputFragment;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;

/**
 * The pipe wizard on a correlation of two deployed loggers 100 m apart, the source 37 samples
 * nearer the first one: draw the pipe, enter its segments, save and recalculate.
 */
@RunWith(RobolectricTestRunner.class)
public class PipeWizardTest {

    private static final Date START = new Date(1700090000000L);

    private Recordings r;
    private LoggerDeployment d1;
    private LoggerDeployment d2;
    private ActivityController<MSPipeWizardActivity> controller;
    private MSPipeWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the online map's tiles from this machine
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("online.map.tile.host", "localhost").commit();
        r = new Recordings("Harbour");
        SelectionModel.getInstance().selectArea(r.area.getName());
        d1 = r.deploy(1001, 52.5, 13.4);
        d2 = r.deploy(1002, 52.5009, 13.4);
        r.record(d1, START, Recordings.noise(7, 0));
        r.record(d2, START, Recordings.noise(7, 37));
        CorrelationCalculationTask task = new CorrelationCalculationTask(RuntimeEnvironment.getApplication(), true);
        task.execute(d1.getId(), d2.getId());
        Recordings.finish(task);
        Correlation correlation = r.db.getCorrelationDao().queryForAll().get(0);
        // the detail panel of the selected correlation opens the wizard
        SelectionModel.getInstance().selectCorrelation(correlation);

        // the intent of MSNavigationActivity.getPipeWizardIntent
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSPipeWizardActivity.class);
        intent.putExtra("correlationId", correlation.getId());
        intent.putExtra("correlationName", "");
        intent.putExtra("firstOpen", true);
        controller = Robolectric.buildActivity(MSPipeWizardActivity.class, intent).setup();
        wizard = controller.get();
        // the drawing hint, then the map with the pipe the wizard proposes: one node midway
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(ShadowDialog.getLatestDialog(), R.id.tour_btn_main);
        waitFor(() -> map() != null && map().getMapController().getLayersOf(MapElement.PIPE_SEGMENT).size() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        FreshSelectionModel.stop();
        // the crash handler that MSApplication installs would end the test JVM on a later error
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private MapFragment map() {
        return (MapFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.pipewizard_map_container);
    }

    /** Idles the main looper until the wizard's timers have handed on what the condition waits for. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private PipeDataInputFragment dataStep() throws InterruptedException {
        wizard.findViewById(R.id.bSavePipe).performClick();
        waitFor(() -> wizard.getSupportFragmentManager().findFragmentById(R.id.pipewizard_fragment_container) instanceof PipeDataInputFragment);
        click(ShadowDialog.getLatestDialog(), R.id.tour_btn_main);
        return (PipeDataInputFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.pipewizard_fragment_container);
    }

    private void select(int spinnerId, Object item) {
        Spinner spinner = wizard.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types the length and presses the button; a length other than the drawn one is confirmed. */
    private void enter(String length, int buttonId) {
        ((EditText) wizard.findViewById(R.id.etPipeLength)).setText(length);
        wizard.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog(), R.id.tour_btn_main);
    }

    @Test
    public void twoSegmentsAreStoredAndTheCorrelationFollowsThem() throws Exception {
        // the wizard proposes one node between the loggers: select it and drag the map to place it
        wizard.findViewById(R.id.bRightNode).performClick();
        waitFor(() -> wizard.findViewById(R.id.ivEditCenterNode).getVisibility() == View.VISIBLE);
        MapView mapView = (MapView) ((ViewGroup) map().getView().findViewById(UiResources.UiIds.mapview_container)).getChildAt(0);
        // touches are projected through the position of the last drawn frame: each move is drawn
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        position.addObserver(() -> mapView.getModel().frameBufferModel.setMapPosition(position.getMapPosition()));
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 20 * i, y, 0));
        }
        // held still, then lifted: no fling
        for (int i = 1; i <= 5; i++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + 20 * i, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x - 100, y, 0));
        ShadowLooper.idleMainLooper();
        LatLong placed = position.getCenter();
        assertTrue(placed.longitude > 13.4);

        PipeDataInputFragment data = dataStep();

        select(R.id.spPipeMaterialMixed, PipeMaterial.CAST_IRON);
        enter("120", R.id.bSelectNextPipe);

        select(R.id.spPipeMaterialMixed, PipeMaterial.HDPE);
        Dialog custom = chooseCustomDiameter();
        ((EditText) custom.findViewById(R.id.etNewDia)).setText("110");
        click(custom, R.id.btn_ok);
        assertEquals(110, data.getSelectedDiameter().getDiameter(), 0);
        enter("80", R.id.bSaveMixedPipeData);

        List<? extends Pipe<Date>> pipe = SelectionModel.getInstance().getPipeNetworkRepository()
                .getSegmentsBetween(d1.getId(), d2.getId());
        assertEquals(2, pipe.size());
        // joined at the node placed on the map
        assertEquals(placed.latitude, pipe.get(0).getNode2().getLat(), 1e-9);
        assertEquals(placed.longitude, pipe.get(0).getNode2().getLon(), 1e-9);
        assertEquals(pipe.get(0).getNode2().getId(), pipe.get(1).getNode1().getId());
        assertEquals(120, pipe.get(0).getPipeLength(), 1e-9);
        assertEquals(PipeMaterial.CAST_IRON, pipe.get(0).getMaterial());
        assertEquals(PipeDiameter.DIAM_100, pipe.get(0).getDiameter());
        assertEquals(1292, pipe.get(0).getSoundVelocity(), 1e-9);
        assertEquals(80, pipe.get(1).getPipeLength(), 1e-9);
        assertEquals(PipeMaterial.HDPE, pipe.get(1).getMaterial());
        assertEquals(110, pipe.get(1).getDiameterMm(), 1e-9);
        // HDPE between 406 m/s at 100 mm and 405 m/s at 125 mm
        assertEquals(405.6, pipe.get(1).getSoundVelocity(), 1e-9);
        // the next pipe starts as this one ended, in what the settings screen shows: the material,
        // and for the custom size the default size
        assertEquals(PipeMaterial.HDPE, PipeSettings.getPipeMaterial(wizard));
        assertEquals(PipeDiameter.DIAM_100, PipeSettings.getPipeDiameter(wizard));

        // recalculated: the one correlation of the two now lies along the 200 m pipe; the sound
        // reaches the first logger 37 samples earlier, 120 m at 1292 m/s and x m at 405.6 m/s
        // against 80 - x m at 405.6 m/s, so x is about 19.3 m into the second segment
        List<Correlation> stored = r.db.getCorrelationDao().queryForAll();
        assertEquals(1, stored.size());
        Correlation c = stored.get(0);
        assertEquals(200, c.getDistA() + c.getDistB(), 1e-6);
        double delay = -37 / Recordings.RATE;
        double expected = 120 + (((120 / 1292.0 + 80 / 405.6) + delay) / 2 - 120 / 1292.0) * 405.6;
        assertEquals(expected, c.getDistA(), 1.0);
        // back to the map with the detail panel of the new correlation
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals("eu.alvavan.zonescan.multiscan.MSNavigationActivity", next.getComponent().getClassName());
        assertEquals((int) c.getId(), next.getIntExtra("correlationId", 0));
        assertTrue(next.getBooleanExtra("showDetailsFragment", false));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void anEndNodeCannotBeDeletedOrPassedOnceItIsHighlighted() throws Exception {
        wizard.findViewById(R.id.bRightNode).performClick();
        waitFor(() -> wizard.findViewById(R.id.ivEditCenterNode).getVisibility() == View.VISIBLE);
        // one step back: the first logger's end of the pipe
        wizard.findViewById(R.id.bLeftNode).performClick();
        waitFor(() -> wizard.findViewById(R.id.ivEditCenterNode).getVisibility() == View.VISIBLE);
        assertFalse(wizard.findViewById(R.id.bDeleteNode).isClickable());
        assertFalse(wizard.findViewById(R.id.bLeftNode).isClickable());
        assertTrue(wizard.findViewById(R.id.bRightNode).isClickable());
    }

    @Test
    public void aCustomDiameterThatIsNoNumberIsRefusedADecimalCommaIsRead() throws Exception {
        PipeDataInputFragment data = dataStep();
        Dialog custom = chooseCustomDiameter();
        ((EditText) custom.findViewById(R.id.etNewDia)).setText("12a");
        click(custom, R.id.btn_ok);
        assertEquals(wizard.getString(R.string.Invalid_Pipe_Diameter), ShadowToast.getTextOfLatestToast());
        assertTrue(custom.isShowing());

        ((EditText) custom.findViewById(R.id.etNewDia)).setText("110,5");
        click(custom, R.id.btn_ok);
        assertEquals(110.5, data.getSelectedDiameter().getDiameter(), 1e-9);
    }

    /** Picks the custom size in the diameter spinner, which opens the dialog to enter it. */
    private Dialog chooseCustomDiameter() {
        Spinner diameters = wizard.findViewById(R.id.spPipeDiameterMixed);
        for (int i = 0; i < diameters.getCount(); i++) {
            if (((DiameterModel.DiameterItem) diameters.getItemAtPosition(i)).getDiameterType() == PipeDiameter.DIAM_CUSTOM) {
                diameters.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEmptyOrZeroLengthIsRefused() throws Exception {
        PipeDataInputFragment data = dataStep();
        String refused = wizard.getString(R.string.Invalid_Pipe_Segment_Length);
        for (String length : new String[]{"", "0"}) {
            ShadowToast.reset();
            ((EditText) wizard.findViewById(R.id.etPipeLength)).setText(length);
            wizard.findViewById(R.id.bSelectNextPipe).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // still on the first segment, nothing stored
        assertEquals(data, wizard.getSupportFragmentManager().findFragmentById(R.id.pipewizard_fragment_container));
        assertEquals(null, SelectionModel.getInstance().getPipeNetworkRepository().getSegmentsBetween(d1.getId(), d2.getId()));
    }
}
