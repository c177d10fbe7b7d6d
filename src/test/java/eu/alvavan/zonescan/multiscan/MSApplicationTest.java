/*
 * Tests that each start of MSApplication selects a project and area: the first start selects
 * Default, and a later one restores a stored selection. start simulates a new process on the same
 * database: it closes the previous database, clears ORMLite's object caches and nulls the
 * SelectionModel singleton, then calls onCreate. areaNames reads one project's areas through the
 * current model. Other tests in the package call both helpers.
 */
package eu.alvavan.zonescan.multiscan;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.j256.ormlite.dao.BaseDaoImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** MSApplication, the manifest's application, selects a project and area at every start. */
@RunWith(RobolectricTestRunner.class)
public class MSApplicationTest {

    @Test
    public void startSelectsTheDefaultProjectOnceNextStartRestoresTheStoredSelection()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app);
        SelectionModel model = SelectionModel.getInstance();
        assertEquals("Default", model.getProjectName());
        assertEquals("Default", model.getAreaName());
        // The first start creates Default with exactly one area.
        assertEquals(List.of("Default"), areaNames("Default"));

        // another project and area are chosen and stored, as an activity stops
        RecordRepository<Date> projects = model.getProjectRepository();
        // create returns the new project, and its id makes "Zone 1" an area of North.
        projects.createEntry(projects.create("North", OperatingType.LIFT_AND_SHIFT).getId(), "Zone 1");
        model.selectProject("North");
        model.selectArea("Zone 1");
        model.persistSelection();

        // The restart reads the selection that persistSelection stored.
        start(app);
        model = SelectionModel.getInstance();
        assertEquals("North", model.getProjectName());
        assertEquals("Zone 1", model.getAreaName());
        // The restart adds no second Default area.
        assertEquals(List.of("Default"), areaNames("Default"));
    }

    /** The crash handler that MSApplication installs would end the test JVM on a later test's error. */
    @After
    public void removeCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Starts the app as a new process on the app's database: the model and ORMLite's object cache
     * start empty, then MSApplication is created.
     */
    public static void start(Application app) throws ReflectiveOperationException {
        // This is null on the first start in this JVM, when no database is open yet.
        if (DatabaseManager.getInstance() != null) {
            DatabaseManager.getInstance().getDb().close();
        }
        // Without this, the DAOs could hand back objects cached from the previous start instead of
        // rows read from the database.
        BaseDaoImpl.clearAllInternalObjectCaches();
        // Reflection sets the static instance to null, so the next getInstance builds a fresh
        // model.
        Field instance = SelectionModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // onCreate runs again on the same Application object; no new application is created.
        app.onCreate();
    }

    /** The area names of the one project of that name (fails if there are more or none). */
    public static List<String> areaNames(String projectName) {
        RecordRepository<Date> projects = SelectionModel.getInstance().getProjectRepository();
        List<Project2<Date>> named = new ArrayList<>();
        for (Project2<Date> project : projects.getEntries()) {
            if (projectName.equals(project.getName())) {
                named.add(project);
            }
        }
        // Fails unless exactly one project has that name.
        assertEquals(1, named.size());
        List<String> names = new ArrayList<>();
        for (Area2 area : projects.listEntries(named.get(0).getId())) {
            names.add(area.getName());
        }
        return names;
    }
}
