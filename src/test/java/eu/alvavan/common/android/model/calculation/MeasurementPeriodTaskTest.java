/*
 * Tests MeasurementPeriodTask end to end under Robolectric. Each test builds a project with
 * Recordings, stores recordings at chosen dates, runs the task and spins the main looper until it
 * finishes. It then checks either the periods screen of the navigation activity or the period rows
 * in the database. The Recordings constructor starts a FreshSelectionModel, and tearDown stops it
 * again, so no test sees another's selection.
 */
package eu.alvavan.common.android.model.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.zonescan.multiscan.MSApplication;
import eu.alvavan.zonescan.multiscan.MSNavigationActivity;
import eu.alvavan.zonescan.multiscan.R;

/** Measurement periods of an area, from the recalculate menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementPeriodTaskTest {

    @After
    public void tearDown() {
        // Ends the selection model that the Recordings constructor started; without it the next
        // test would inherit this test's selected project and area.
        FreshSelectionModel.stop();
        // Resets the process-wide default uncaught exception handler, so a handler installed while
        // the app ran does not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    @Config(application = MSApplication.class)
    @SuppressWarnings("unchecked")
    public void periodsScreenListsEachAreasPeriodsAndChoosingOneSelectsAreaAndDate() throws Exception {
        Recordings r = new Recordings("Periods");
        // North is deployed in the area Recordings creates; South gets a second area below, by
        // setting it on the deployment and updating that row.
        LoggerDeployment north = r.deploy(1001, 52.5, 13.4);
        Area southArea = new Area("South", r.project);
        r.db.getAreaDao().create(southArea);
        LoggerDeployment south = r.deploy(1002, 52.4, 13.4);
        south.setArea(southArea);
        r.db.getLoggerDeploymentDao().update(south);
        Date first = new Date(1500000000000L);
        // 2 * 90 * 24 + 1 = 4321 days after first, well beyond the 2160-day merge margin, so
        // North's two measurements form two separate periods.
        Date apart = DateUtils.addDays(first, 2 * 90 * 24 + 1);
        // Five days after first but in another area; periods are formed per area, so South gets a
        // period of its own.
        Date southDay = DateUtils.addDays(first, 5);
        r.record(north, first, Recordings.noise(1, 0));
        r.record(north, apart, Recordings.noise(1, 0));
        r.record(south, southDay, Recordings.noise(1, 0));
        // The task is built for the project id, and finish() drives the main looper until its
        // status is FINISHED.
        MeasurementPeriodTask task = new MeasurementPeriodTask(r.project.getId(), RuntimeEnvironment.getApplication());
        task.execute();
        Recordings.finish(task);
        MSNavigationActivity app = Recordings.startApp();

        NavigationView drawer = app.findViewById(UiResources.UiIds.navigationView);
        // Opens the measurements entry of the drawer; idling the main looper lets the periods
        // screen fill its list before it is read.
        app.onDrawerItemSelected(drawer.getMenu().findItem(R.id.measurements));
        ShadowLooper.idleMainLooper();

        // the newest period first: North's two periods, then South's one
        ExpandableListView list = app.findViewById(UiResources.UiIds.lvExpandableMapfiles);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        assertEquals(2, groups.getChildrenCount(0));
        // The newer North period comes first: its end date is apart, and the older period at index
        // 1 ends at first.
        assertEquals("North", ((MeasurementPeriod2) groups.getChild(0, 0)).getArea().getName());
        assertEquals(apart, ((MeasurementPeriod2) groups.getChild(0, 0)).getEndDate());
        assertEquals(first, ((MeasurementPeriod2) groups.getChild(0, 1)).getEndDate());
        // South's group has no children, yet its group object is a one-element list of periods, so
        // an area with a single period appears as a bare group row.
        assertEquals(0, groups.getChildrenCount(1));
        assertEquals("South", ((List<MeasurementPeriod2>) groups.getGroup(1)).get(0).getArea().getName());

        // Clicks the header of group 1 at flat position 1, which is South's only period.
        list.performItemClick(groups.getGroupView(1, false, null, list), 1, groups.getGroupId(1));

        assertEquals("South", SelectionModel.getInstance().getAreaName());
        // The selected date is the start of the day of South's measurement, not its exact time.
        assertEquals(DateUtils.startOfDay(southDay), SelectionModel.getInstance().getDate());
        // Choosing a period makes the activity start MSNavigationActivity again.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MSNavigationActivity.class.getName(), restart.getComponent().getClassName());
    }


    @Test
    public void measurementsWithinTheMarginMergeIntoOnePeriod() throws Exception {
        // The same project name as the other test is safe here, because tearDown stops the
        // selection model in between.
        Recordings r = new Recordings("Periods");
        LoggerDeployment d = r.deploy(1001, 52.5, 13.4);
        Date first = new Date(1500000000000L);
        // the task merges measurements up to 90 * 24 days apart
        Date atMargin = DateUtils.addDays(first, 90 * 24);
        // Lies 2161 days after atMargin, one day beyond the margin, so it opens a second period.
        Date beyond = DateUtils.addDays(atMargin, 90 * 24 + 1);
        r.record(d, first, Recordings.noise(1, 0));
        r.record(d, atMargin, Recordings.noise(1, 0));
        r.record(d, beyond, Recordings.noise(1, 0));

        List<Bundle> results = new ArrayList<>();
        // setForceUpdate makes the task recalculate; the listener collects each result Bundle the
        // task reports.
        MeasurementPeriodTask task = new MeasurementPeriodTask(r.project.getId(), RuntimeEnvironment.getApplication())
                .setForceUpdate(true)
                .setListener(results::add);
        task.execute();
        Recordings.finish(task);

        List<MeasurementPeriod> periods = r.db.getMeasurementPeriodDao().queryForAll();
        assertEquals(2, periods.size());
        // The DAO returns rows in no stated order, so they are sorted by start date before being
        // compared.
        periods.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
        assertEquals(first, periods.get(0).getStartDate());
        // atMargin is exactly 2160 days after first and still merges, so the margin is inclusive.
        assertEquals(atMargin, periods.get(0).getEndDate());
        assertEquals(beyond, periods.get(1).getStartDate());
        assertEquals(beyond, periods.get(1).getEndDate());
        // One Bundle arrives for the whole run, and UPDATED_KEY is true because periods were
        // written.
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBoolean(MeasurementPeriodTask.UPDATED_KEY));
    }
}
