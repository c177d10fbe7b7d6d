/*
 * Seeds two deployed loggers with recordings, computes their first correlation synchronously and
 * selects it, then opens ManualCorrelationActivity with only the correlation id as extra. The
 * activity's main looper is pumped until the activity finishes on its own. The stored
 * correlations, the selection model and the intent the activity started must then all agree on one
 * recalculated correlation for the same logger pair. The selection model is process-wide state, so
 * it is stopped after each run.
 */
package eu.alvavan.common.android.zonescan.correlation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.calculation.CorrelationCalculationTask;
import eu.alvavan.common.android.model.calculation.Recordings;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.setup2.SetupController;
import eu.alvavan.zonescan.multiscan.Launcher;

/**
 * The manual correlation screen, opened as the detail panel opens it for a correlation of two
 * loggers: it correlates the pair again and returns to the map with the new correlation.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualCorrelationActivityTest {

    @After
    public void tearDown() {
        // Stops the shared selection model so the next test class does not see this correlation or
        // its database.
        FreshSelectionModel.stop();
    }

    @Test
    public void correlatesThePairAgainAndReturnsToTheMapWithTheNewCorrelation() throws Exception {
        Recordings recordings = new Recordings("Manual");
        // The second logger sits 0.0009 degrees of latitude north of the first, roughly 100 m, so
        // the pair has a real separation to correlate over.
        LoggerDeployment d1 = recordings.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = recordings.deploy(1002, 52.5009, 13.4);
        Date start = new Date(1700090000000L);
        // Both recordings start at the same instant, so the two signals overlap in time as a
        // correlation needs.
        recordings.record(d1, start, Recordings.noise(7, 0));
        recordings.record(d2, start, Recordings.noise(7, 37));
        // Builds the initial correlation through the same calculation task the app uses, so the
        // activity has a real row to recalculate.
        CorrelationCalculationTask task = new CorrelationCalculationTask(RuntimeEnvironment.getApplication(), true);
        task.execute(d1.getId(), d2.getId());
        // Recordings.finish waits for the task here, so the query below sees the stored
        // correlation.
        Recordings.finish(task);
        Correlation old = recordings.db.getCorrelationDao().queryForAll().get(0);
        // The activity is given only an id, and the final assertion compares against the model's
        // selection, so the old correlation is selected first as the detail panel would leave it.
        SelectionModel.getInstance().selectCorrelation(old);

        // the intent the detail panel's btManualCorr builds (ZoneScanActivity.openManualCorrelation)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualCorrelationActivity.class);
        intent.putExtra("correlationId", old.getId());
        ActivityController<ManualCorrelationActivity> controller =
                Robolectric.buildActivity(ManualCorrelationActivity.class, intent).setup();
        // Polls for up to 60 s, sleeping 20 ms and then running the posted main-looper work each
        // turn. The recalculation's completion reaches the activity through that queue, so without
        // the idle call it could never finish.
        long end = System.currentTimeMillis() + 60000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Fails here if the loop ended only because the deadline ran out.
        assertTrue(controller.get().isFinishing());
        List<Correlation> stored = recordings.db.getCorrelationDao().queryForAll();
        // Exactly one row with a new id means the old correlation was replaced by a new row, not
        // updated in place and not kept next to the new one.
        assertEquals(1, stored.size());
        Correlation recalculated = stored.get(0);
        assertNotEquals(old.getId(), recalculated.getId());
        // The pair keeps its order: the first deployment stays logger 1 and the second stays
        // logger 2.
        assertEquals(d1.getId(), recalculated.getLoggerDeploymentId1());
        assertEquals(d2.getId(), recalculated.getLoggerDeploymentId2());
        assertEquals(recalculated.getId(), SelectionModel.getInstance().getCorrelation().getId());
        // back to the map through the launcher's splash, which hands on the new correlation to
        // show in its details
        new SetupController(RuntimeEnvironment.getApplication(), null).setLinkFound(true);
        Intent map = Launcher.throughSplash(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("eu.alvavan.zonescan.multiscan.MSNavigationActivity", map.getComponent().getClassName());
        // The map receives the id of the recalculated correlation, not the old one, along with the
        // flag that opens its details.
        assertEquals(recalculated.getId(), map.getSerializableExtra("correlationId"));
        assertTrue(map.getBooleanExtra("showDetailsFragment", false));
        // Runs the rest of the activity lifecycle so its resources are released before the model
        // is stopped.
        controller.pause().stop().destroy();
    }
}
