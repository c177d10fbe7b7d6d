/*
 * Checks the SQLite schema that DatabaseManager's helper builds. A fresh install must contain
 * every listed table at version 46. A file turned back into version 43, by dropping the newer
 * deployment columns and setting the version, must be brought back to 46 with those columns when
 * it is opened again.
 */
package eu.alvavan.common.android.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.alvavan.common.android.model.db.helper.DatabaseManager;

/** The schema a fresh install gets, and an upgrade of an older file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    /**
     * Only a subset is checked with containsAll, so extra tables, such as Android's
     * android_metadata, do not fail the test.
     */
    private static final List<String> TABLES = Arrays.asList("appsetting", "project", "projectsetting", "area",
            "logger", "deviceset", "loggersetentry", "loggerdeployment", "loggerpicture", "measurement",
            "measurementhistogram", "soundsignal", "signalmeasblock", "pipelayer", "pipenode", "pipesegment",
            "loggerconnection", "loggerconnectionentry", "correlation", "correlationcurve", "correlationspectrum",
            "calculationstatus", "correlationmetainfo", "correlationcalculationdate", "event",
            "measurementevententry", "filterband2", "measurementperiod", "correlationcoherencespectrum", "alpha",
            "repeater", "alphapicture", "repeaterpicture", "alphadeployment", "repeaterdeployment",
            "alphameasurement", "repeatermeasurement", "alphasetting");

    /**
     * The three deployment tables that all gain the "unreached" column.
     */
    private static final String[] DEPLOYMENTS = {"loggerdeployment", "repeaterdeployment", "alphadeployment"};

    @Test
    public void freshInstallCreatesEveryTable() {
        DatabaseManager.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DatabaseManager.getInstance().getDb().getWritableDatabase();

        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table in the file; try-with-resources closes the cursor even
        // if reading fails.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        // The found list is the failure message, so a missing table shows up in the report.
        assertTrue(tables.toString(), tables.containsAll(TABLES));
        assertEquals(46, db.getVersion());
    }

    @Test
    public void upgradeFromVersion43AddsTheDeploymentColumns() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.init(app);
        SQLiteDatabase db = DatabaseManager.getInstance().getDb().getWritableDatabase();
        // Turn the file into one of schema version 43: the columns of the "< 44" to "< 46" blocks go.
        for (String table : DEPLOYMENTS) {
            for (String column : new String[]{"unreached", "antennaConnectorType", "rssiValue"}) {
                // Not every table has every column, and dropping a missing column raises an SQL
                // error, so each drop first checks whether the column exists.
                if (hasColumn(db, table, column)) {
                    db.execSQL("ALTER TABLE " + table + " DROP COLUMN " + column);
                }
            }
        }
        // Marks the file as version 43 and closes it, so the next open sees an old version and the
        // helper runs its upgrade steps up to 46.
        db.setVersion(43);
        DatabaseManager.getInstance().getDb().close();

        // Initialising again reopens the same database file, which starts the upgrade.
        DatabaseManager.init(app);
        db = DatabaseManager.getInstance().getDb().getWritableDatabase();

        assertEquals(46, db.getVersion());
        for (String table : DEPLOYMENTS) {
            assertTrue(table, hasColumn(db, table, "unreached"));
        }
        // Only loggerdeployment is expected to regain antennaConnectorType, and only
        // repeaterdeployment to regain rssiValue.
        assertTrue(hasColumn(db, "loggerdeployment", "antennaConnectorType"));
        assertTrue(hasColumn(db, "repeaterdeployment", "rssiValue"));
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // LIMIT 0 returns no rows but still describes the columns; getColumnIndex gives -1 for a
        // column that is not there.
        try (Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return c.getColumnIndex(column) != -1;
        }
    }
}
