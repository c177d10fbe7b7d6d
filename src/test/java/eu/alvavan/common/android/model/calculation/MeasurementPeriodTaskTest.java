package eu.alvavan.common.android.model.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.selection.FreshSelectionModel;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.datetime.DateUtils;

/** Measurement periods of an area, from the recalculate menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementPeriodTaskTest {

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
    }


    @Test
    public void measurementsWithinTheMarginMergeIntoOnePeriod() throws Exception {
        Recordings r = new Recordings("Periods");
        LoggerDeployment d = r.deploy(1001, 52.5, 13.4);
        Date first = new Date(1500000000000L);
        // the task merges measurements up to 90 * 24 days apart
        Date atMargin = DateUtils.addDays(first, 90 * 24);
        Date beyond = DateUtils.addDays(atMargin, 90 * 24 + 1);
        r.record(d, first, Recordings.noise(1, 0));
        r.record(d, atMargin, Recordings.noise(1, 0));
        r.record(d, beyond, Recordings.noise(1, 0));

        List<Bundle> results = new ArrayList<>();
        MeasurementPeriodTask task = new MeasurementPeriodTask(r.project.getId(), RuntimeEnvironment.getApplication())
                .setForceUpdate(true)
                .setListener(results::add);
        task.execute();
        Recordings.finish(task);

        List<MeasurementPeriod> periods = r.db.getMeasurementPeriodDao().queryForAll();
        assertEquals(2, periods.size());
        periods.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
        assertEquals(first, periods.get(0).getStartDate());
        assertEquals(atMargin, periods.get(0).getEndDate());
        assertEquals(beyond, periods.get(1).getStartDate());
        assertEquals(beyond, periods.get(1).getEndDate());
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBoolean(MeasurementPeriodTask.UPDATED_KEY));
    }
}
