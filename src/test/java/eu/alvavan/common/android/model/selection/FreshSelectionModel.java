/*
 * Gives each test a newly built SelectionModel singleton. start() first clears ORMLite's static
 * object caches, then resets the private static "instance" field to null by reflection, then calls
 * initialize on the Robolectric application and returns getInstance(). Tests call start() in setup
 * and stop() in teardown.
 */
package eu.alvavan.common.android.model.selection;

import android.app.Application;

import com.j256.ormlite.dao.BaseDaoImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: the model is a process-wide singleton, so each test starts it again on the test's
 * own (empty) database.
 */
public final class FreshSelectionModel {

    private FreshSelectionModel() {
    }

    /**
     * The field is reset so that initialize builds a new model for this test rather than keeping
     * the previous test's instance.
     */
    public static SelectionModel start() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        stop();
        Field instance = SelectionModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SelectionModel.initialize(app);
        return SelectionModel.getInstance();
    }

    /**
     * Drops the rows of this test's database from ORMLite's static object cache, so later tests
     * on other databases do not get them.
     */
    public static void stop() {
        BaseDaoImpl.clearAllInternalObjectCaches();
    }
}
