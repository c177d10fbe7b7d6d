/*
 * Exercises LeakScoreCalculationTask both through the app's recalculation menu items and by
 * running it directly. Recordings builds an area with deployed loggers and their measurements, the
 * task runs over a range of days, and the test reads correlations, measurement periods and leak
 * scores back from the database. The menu tests run under MSApplication and poll with
 * Recordings.until, because the work finishes away from the test thread; one of them checks that
 * the recalculation dialog keeps its title when the activity is recreated. The direct test gives
 * each measurement a dbMin and a histogram, so the scores can separate the loud pair with a flat
 * spectrum from the quiet logger with a peaked one.
 */
package eu.alvavan.common.android.model.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.function.Supplier;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.fragments.CalculateMeasurementsFragment;
import eu.alvavan.zonescan.multiscan.Launcher;
import eu.alvavan.zonescan.multiscan.MSApplication;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;

/** The day-by-day calculation of an area: correlations of the loggers recorded together, then leak scores. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeakScoreCalculationTaskTest {

    @After
    public void tearDown() {
        // Resets the singleton selection model and removes the app's crash handler, so later tests
        // are not affected.
        FreshSelectionModel.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    @Config(application = MSApplication.class)
    public void recalculateMenuItemsRerunTheirTaskOverTheChosenRange() throws Exception {
        Recordings r = new Recordings("Town");
        LoggerDeployment d1 = r.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = r.deploy(1002, 52.5009, 13.4);
        // The same pair records on two days, so a run limited to one day can be told apart from a
        // run over all periods.
        Date nextDay = DateUtils.addDays(START, 1);
        r.record(d1, START, Recordings.noise(7, 0));
        r.record(d2, START, Recordings.noise(7, 21));
        r.record(d1, nextDay, Recordings.noise(8, 0));
        r.record(d2, nextDay, Recordings.noise(8, 21));
        MSNavigationActivity app = Recordings.startApp();
        SelectionModel.getInstance().selectAreaAndDate(r.area.getId(), START);
        ShadowLooper.idleMainLooper();

        // "Recalculate measurements": the dialog's range is the selected day, its start button
        // correlates the loggers of that day only
        shadowOf(app).clickMenuItem(ZonescanResources.IdRes.recalculate_measurements);
        // The dialog fragment is added through a transaction, so it can be found by its tag only
        // after the pending transactions have run.
        app.getFragmentManager().executePendingTransactions();
        CalculateMeasurementsFragment dialog = (CalculateMeasurementsFragment) app.getFragmentManager()
                .findFragmentByTag(CalculateMeasurementsFragment.class.getName());
        dialog.getView().findViewById(ZonescanResources.IdRes.start_button).performClick();
        // The start button runs the work in the background, so the test polls for the first stored
        // correlation.
        Recordings.until(() -> r.db.getCorrelationDao().queryForAll().size() > 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, r.db.getCorrelationDao().queryForAll().size());
        // The single correlation belongs to the selected day, since its start equals that day's
        // start.
        assertEquals(DateUtils.startOfDay(START), r.db.getCorrelationDao().queryForAll().get(0).getMeasStartTime());
        // the summary names the correlation distance, the default that the calculation used
        Supplier<String> shown = () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Recordings.until(() -> shown.get().startsWith("1 correlations"));
        // The summary is the latest alert dialog's message: a count of 1, storage quality 0, then
        // a distance value.
        assertTrue(shown.get(), shown.get().matches("1 correlations, storage quality 0, distance \\d.*"));

        // "Recalculate measurement periods": all periods of the project anew, then the app restarts
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start asked for (permissions) is not the restart
        }
        // This option recalculates all periods of the project rather than the chosen range.
        shadowOf(app).clickMenuItem(ZonescanResources.IdRes.recalculate_meas_periods);
        Recordings.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(1, r.db.getMeasurementPeriodDao().queryForAll().size());
        // A single period covers both days and ends at nextDay.
        assertEquals(nextDay, r.db.getMeasurementPeriodDao().queryForAll().get(0).getEndDate());
        // The restart passes through the splash screen first, and Launcher.throughSplash yields
        // the intent that follows it.
        Intent restart = Launcher.throughSplash(shadowOf(app).getNextStartedActivity());
        assertEquals(MSNavigationActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    @Config(application = MSApplication.class)
    public void recalculateDialogShowsItsTitleAgainWhenTheActivityIsRecreated() throws Exception {
        Recordings r = new Recordings("Town");
        MSNavigationActivity app = Recordings.startApp();
        SelectionModel.getInstance().selectAreaAndDate(r.area.getId(), START);
        ShadowLooper.idleMainLooper();

        shadowOf(app).clickMenuItem(ZonescanResources.IdRes.recalculate_measurements);
        app.getFragmentManager().executePendingTransactions();
        // Recreating the activity recreates the dialog fragment from saved state, and its title
        // must still name the area.
        app.recreate();
        ShadowLooper.idleMainLooper();
        TextView title = ShadowDialog.getLatestDialog().findViewById(ZonescanResources.IdRes.tvCalMeasurementHeadline);
        assertEquals("Recalculate measurements of area North", title.getText().toString());
    }

    private static final Date START = new Date(1700090000000L);

    private Measurement measure(Recordings r, LoggerDeployment d, int[] bits, double dbMin, int[] histogram) {
        // Records at the fixed start instant; dbMin is set afterwards and saved with update, and
        // the histogram row is linked to the measurement.
        Measurement m = r.record(d, START, bits);
        m.setDbMin(dbMin);
        r.db.getMeasurementDao().update(m);
        MeasurementHistogram h = new MeasurementHistogram(histogram);
        h.setMeasurement(m);
        r.db.getMeasurementHistogramDao().create(h);
        return m;
    }

    @Test
    public void correlatesTheLoggersOfADayAndScoresEachMeasurement() throws Exception {
        Recordings r = new Recordings("Town");
        LoggerDeployment d1 = r.deploy(1001, 52.5, 13.4);
        LoggerDeployment d2 = r.deploy(1002, 52.5009, 13.4);
        LoggerDeployment d3 = r.deploy(1003, 52.5, 13.4015);
        int[] flat = new int[40];
        java.util.Arrays.fill(flat, 50);
        int[] peaked = new int[40];
        // The peak lies at bin 12, where the value is 10 + 200/1 = 210. Bins 11 and 13 hold 110,
        // and bin 0 holds 10 + 200/145 = 11 by integer division.
        for (int i = 0; i < peaked.length; i++) peaked[i] = 10 + 200 / (1 + (i - 12) * (i - 12));
        // a leak heard by the first two loggers, loud and with a flat spectrum
        Measurement loud1 = measure(r, d1, Recordings.noise(7, 0), 50, flat);
        Measurement loud2 = measure(r, d2, Recordings.noise(7, 21), 48, flat);
        // the third hears only its own noise, quietly
        Measurement quiet = measure(r, d3, Recordings.noise(99, 0), 12, peaked);

        LeakScoreCalculationTask task = new LeakScoreCalculationTask(r.project.getId(), RuntimeEnvironment.getApplication(), true)
                .setAreaId(r.area.getId())
                .setSkipLeakScores(false);
        Date day = DateUtils.startOfDay(START);
        // Start and end are the same day, so the range covers just that one day.
        task.execute(new Date[]{day, day});
        Recordings.finish(task);

        // each pair within the correlation distance recorded together is correlated
        assertEquals(3, r.db.getCorrelationDao().queryForAll().size());
        // The correlation whose second deployment is d2 is the pair of d1 and d2, recorded 21
        // samples apart.
        Correlation clean = r.db.getCorrelationDao().queryForEq("loggerDeployment2_id", d2.getId()).get(0);
        assertEquals(-21, clean.getMaxTime() * Recordings.RATE, 1.0);
        for (Correlation c : r.db.getCorrelationDao().queryForEq("loggerDeployment2_id", d3.getId())) {
            // Every correlation that has d3 as its second logger scores at least 30 quality points
            // below the clean pair.
            assertTrue(clean.getQuality() + " over " + c.getQuality(), clean.getQuality() > c.getQuality() + 30);
        }

        double[] scores = new double[3];
        Measurement[] ms = {loud1, loud2, quiet};
        for (int i = 0; i < 3; i++) {
            Double score = r.db.getMeasurementDao().queryForId(ms[i].getId()).getLeakScore();
            // Every measurement receives a score between 0 and 100.
            assertTrue("score " + score, score != null && score >= 0 && score <= 100);
            scores[i] = score;
        }
        // Both loud loggers score above the quiet one.
        assertTrue(scores[0] > scores[2]);
        assertTrue(scores[1] > scores[2]);
    }
}
