/*
 * Drives the SelectionModel on a new database for each test. It checks that project and area
 * selection is idempotent, that project properties are written and read back, and that a logger
 * set links to loggers without owning them. setUp builds the model with
 * FreshSelectionModel.start(), and tearDown clears the ORMLite caches so no rows leak into the
 * next test.
 */
package eu.alvavan.common.android.model.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.alvavan.common.android.ui.setup.DefaultProjectProvider;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;

import java.util.Date;

/** Selection, project settings and logger sets through the SelectionModel on a fresh database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectionModelTest {

    private SelectionModel model;

    @Before
    public void setUp() throws Exception {
        model = FreshSelectionModel.start();
    }

    @After
    public void tearDown() {
        FreshSelectionModel.stop();
    }

    @Test
    public void selectingProjectAndAreaTwiceCreatesEachOnce() {
        // The same repository object is used both to create rows and to count them, so the counts
        // below see everything the model created.
        RecordRepository<Date> projects = model.getProjectRepository();
        // The start of the app: the default project and its area are made on the first run only.
        model.ensureProject(new DefaultProjectProvider());
        // The second call must not add a project or an area; the asserts on the entry counts check
        // this.
        model.ensureProject(new DefaultProjectProvider());
        model.selectArea("Default");
        // Read after selectArea so the id belongs to the project that ensureProject made.
        int defaultId = model.getProjectId();
        // Created through the repository, not the model, so the selection still points at Default.
        int north = projects.create("North", OperatingType.LIFT_AND_SHIFT).getId();
        Area2 zone = projects.createEntry(north, "Zone 1");

        model.selectProject("North");
        model.selectArea("Zone 1");
        // Switching away stores the area of North; coming back restores it by lookup.
        model.selectProject("Default");
        model.selectProject("North");
        // Clearing the area and then selecting it by name again checks that selectArea finds the
        // stored entry rather than creating a new one.
        model.selectArea(null);
        model.selectArea("Zone 1");

        // Two projects, each with exactly one area: neither ensureProject nor the repeated
        // selections created duplicates.
        assertEquals(2, projects.getEntries().size());
        assertEquals(1, projects.listEntries(defaultId).size());
        assertEquals(1, projects.listEntries(north).size());
        assertEquals(zone.getId(), model.getAreaId());
        // Both the id and the loaded area object must refer to the area created above.
        assertEquals(zone.getId(), model.getArea().getId());
    }

    @Test
    public void projectPropertyIsWrittenAndReadBack() {
        int id = model.getProjectRepository().create("West", OperatingType.AMI).getId();
        model.selectProject("West");

        // These overloads without an id write to the selected project, West.
        model.setProjectProperty("project.hiscan", true);
        model.setProjectProperty("spinner.item.type", "DEPLOYED");
        // Writing a key a second time replaces the value; the read below expects only the last
        // value.
        model.setProjectProperty("spinner.item.type", "LOGGERSET");
        Date synced = new Date(1500000000000L);
        // This overload takes the project id explicitly; the value is read back below through the
        // repository, not through the model.
        model.setProjectProperty(id, "sync.last", synced);

        assertEquals(Boolean.TRUE, model.getProjectProperty("project.hiscan"));
        assertEquals("LOGGERSET", model.getProjectProperty("spinner.item.type"));
        assertEquals(synced, model.getProjectRepository().readValue(id, "sync.last"));
        // A key that was never written reads as null rather than throwing.
        assertNull(model.getProjectProperty("never.written"));
    }

    @Test
    public void loggerSetKeepsItsLoggersUntilDeleted() {
        ConfigAccess<Date, Date> sets = model.getLoggerRepository();
        NamedItem set = sets.getOrCreateDeviceSetByName("Street");
        // A second call with the same name returns the existing set, with the same id.
        assertEquals(set.getId(), sets.getOrCreateDeviceSetByName("Street").getId());

        Logger2<Date, Date> logger = sets.getOrCreate(40123);
        // getOrCreate keys on the serial number, so a repeated call returns the same logger.
        assertEquals(logger.getId(), sets.getOrCreate(40123).getId());
        sets.addLoggerToDeviceSet("Street", logger.getId());
        sets.addLoggerToDeviceSet("Street", logger.getId());
        // The duplicate add did not create a second link.
        assertEquals(1, sets.findLoggersForDeviceSet("Street").size());
        assertEquals(40123, sets.findLoggersForDeviceSet("Street").get(0).getSerialNo());

        sets.removeLoggerFromDeviceSet("Street", logger.getId());
        assertTrue(sets.findLoggersForDeviceSet("Street").isEmpty());
        sets.deleteDeviceSet("Street");
        assertNull(sets.findDeviceSet("Street"));
        // Deleting the set removes only the set; the logger stays findable by its serial number.
        assertEquals(40123, sets.findBySerialNo(40123).getSerialNo());
    }
}
