/*
 * Opens the app's SQLite database through ORMLite, builds or migrates its schema, and hands out
 * one cached DAO per entity table. Android's open-helper machinery calls onCreate for a fresh
 * file, onUpgrade when the stored schema version is below DATABASE_VERSION, and onOpen after
 * either of them and on every later open. onCreate delegates to createTablesIfNotExist. onUpgrade
 * applies version-gated steps in ascending order, using the DAO getters to run raw ALTER and
 * CREATE INDEX statements and the two private schema probes to skip steps whose effect is already
 * present. Each getter builds its DAO on first call through createDao and keeps it in a field,
 * while dropTables removes the tables in the reverse of their creation order.
 */
package eu.alvavan.common.android.model.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaMeasurement;
import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.AlphaSetting;
import eu.alvavan.common.android.model.db.AppSetting;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.CalculationStatus;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationCalculationDate;
import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;
import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.CorrelationMetaInfo;
import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.FilterBand;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerConnectionEntry;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.PipeLayer;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.ProjectSetting;
import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterMeasurement;
import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.LoggerDeploymentDao;
import eu.alvavan.common.android.model.db.dao.PipeSegmentDao;
import eu.alvavan.common.android.model.db.dao.ProjectDao;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaPictureDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaSettingDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AppSettingDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AreaDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CalculationStatusDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationCalculationDateDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationCoherenceSpectrumDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationCurveDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationMetaInfoDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationSpectrumDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.DeviceSetDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.EventDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.FilterBand2DaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.FilterBandDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerConnectionDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerConnectionEntryDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerPictureDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerSetEntryDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementEventEntryDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementHistogramDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementPeriodDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeLayerDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeNodeDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeSegmentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.ProjectDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.ProjectSettingDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterPictureDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.SignalMeasBlockDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.SoundSignalDaoImpl;
import eu.alvavan.common.android.model.calc.AppSettings;

import java.sql.SQLException;

import org.slf4j.LoggerFactory;

/**
 * Database helper for ORMLite.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper, which compares it with the version stored in the
     * database file: a file with no version leads to onCreate, and a lower stored value leads to
     * onUpgrade. It must equal the highest threshold tested in onUpgrade, currently the < 46 step.
     * Raising it needs a matching new step there, because createTablesIfNotExist never alters a
     * table that already exists.
     */
    private static final int DATABASE_VERSION = 46;

    /**
     * The class logger.
     */
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

    // The DAOs.
    private AppSettingDaoImpl appSettingDao;
    /**
     * Each DAO field starts null and is filled by its getter on first use. From then on the field
     * holds that same instance for the helper's lifetime.
     */
    private AreaDaoImpl areaDao;
    private LoggerDaoImpl loggerDao;
    private LoggerPictureDaoImpl loggerPictureDao;
    private LoggerSetEntryDaoImpl loggerSetEntryDao;
    private DeviceSetDaoImpl deviceSetDao;
    private LoggerDeploymentDaoImpl loggerDeploymentDao;
    /**
     * Typed as LoggerMeasurementDaoImpl but serves the Measurement entity's table; see
     * getMeasurementDao.
     */
    private LoggerMeasurementDaoImpl measurementDao;
    private LoggerConnectionDaoImpl loggerConnectionDao;
    private LoggerConnectionEntryDaoImpl loggerConnectionEntryDao;
    private SignalMeasBlockDaoImpl signalMeasBlockDao;
    private MeasurementHistogramDaoImpl measurementHistogramDao;
    private SoundSignalDaoImpl soundSignalDao;
    private ProjectDaoImpl projectDao;
    private ProjectSettingDaoImpl projectSettingDao;
    private PipeLayerDaoImpl pipeLayerDao;
    private PipeNodeDaoImpl pipeNodeDao;
    private PipeSegmentDaoImpl pipeSegmentDao;
    private AlphaSettingDaoImpl alphaSettingDao;
    private CorrelationDaoImpl correlationDao;
    private CorrelationCurveDaoImpl correlationCurveDao;
    private FilterBandDaoImpl filterbandDao;
    private CorrelationMetaInfoDaoImpl correlationMetaInfoDao;
    private CorrelationCalculationDateDaoImpl correlationCalculationDateDao;
    private CorrelationSpectrumDaoImpl correlationSpectrumDao;
    private CorrelationCoherenceSpectrumDaoImpl correlationCoherenceSpectrumDao;
    private CalculationStatusDaoImpl calculationStatusDao;
    private EventDaoImpl eventDao;
    private MeasurementEventEntryDaoImpl measurementEventEntryDao;
    private FilterBand2DaoImpl filterband2Dao;
    private MeasurementPeriodDaoImpl measurementPeriodDao;
    private AlphaDaoImpl alphaDao;
    private RepeaterDaoImpl repeaterDao;
    private AlphaPictureDaoImpl alphaPictureDao;
    private RepeaterPictureDaoImpl repeaterPictureDao;
    private AlphaDeploymentDaoImpl alphaDeploymentDao;
    private RepeaterDeploymentDaoImpl repeaterDeploymentDao;
    private AlphaMeasurementDaoImpl alphaMeasurementDao;
    private RepeaterMeasurementDaoImpl repeaterMeasurementDao;

    /**
     * Constructs database helper for ORMLite.
     *
     * @param context Context of application
     */
    public DatabaseHelper(Context context) {
        // The file name comes from AppSettings for this context, and null means no custom cursor
        // factory. No database is opened yet here: SQLiteOpenHelper defers opening until a
        // readable or writable database is first requested, and that first request is when
        // onCreate or onUpgrade runs.
        super(context, AppSettings.getDatabaseFileName(context), null, DATABASE_VERSION);
        log.info("Connecting to database {} using schema version {}", AppSettings.getDatabaseFileName(context), DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only for a file with no schema version yet, inside a transaction
     * it wraps around creation. A throw therefore rolls back any tables made so far and leaves the
     * version unset, so the next open runs onCreate again.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            log.debug("Creating database schema");
            // Builds every table, including those that upgrade steps add, straight from the
            // current entity classes, so a fresh database needs none of onUpgrade's steps.
            createTablesIfNotExist();
        } catch (SQLException e) {
            log.error("Database creation failed", e);
            // The overridden signature cannot declare the checked SQLException, so it is wrapped
            // to make the failure abort the open.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs after onCreate or onUpgrade have finished and on every later open. Settings made here
     * therefore hold for the rest of the connection but are not in force while the schema is being
     * created or upgraded.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // Turns write-ahead logging off on each open, so the connection uses SQLite's rollback
        // journal.
        database.disableWriteAheadLogging();
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Upgrade database to new schema.
     *
     * @param database              Database
     * @param connectionSource      Connection source
     * @param oldDatabaseVersion    Old version of database
     * @param newDatabaseVersion    New version of database
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldDatabaseVersion, int newDatabaseVersion) {
    	// The steps are cumulative and ordered: each if compares the old version with the version
    	// that introduced a change. A database at 23 runs every step from top to bottom, while one
    	// at 43 runs only the < 44, < 45 and < 46 steps. The thresholds are not consecutive, so a
    	// database at 40 or 41 starts at the < 42 step. The whole method runs inside the helper's
    	// upgrade transaction, so an exception leaving it rolls back all steps, keeps the old
    	// version stored, and makes the next open repeat them from the same start.
    	log.debug("Upgrading database schema from version {} to {}", oldDatabaseVersion, newDatabaseVersion);
        // The steps before < 44 add columns with no existence check. SQLite refuses to add a
        // column whose name the table already has, so these steps rely on the stored version
        // matching the real schema.
        if (oldDatabaseVersion < 24) {
            // SQLite accepts any declared type name in ADD COLUMN and derives the column's
            // affinity from that name. Rows already in the table read the new column as NULL.
            getMeasurementDao().executeRaw("ALTER TABLE `measurement` ADD COLUMN leakScore DOUBLE;");
        }
        if (oldDatabaseVersion < 25) {
            // The version-28 step below uses this column to mark segments with a custom diameter.
            getPipeSegmentDao().executeRaw("ALTER TABLE `pipesegment` ADD COLUMN diameter_mm DOUBLE;");
        }
        if (oldDatabaseVersion < 26) {
            // TableUtils.createTableIfNotExists throws the checked SQLException, which is why the
            // table-creating steps catch it. Tables created this way are built from the current
            // entity class, so they may already have columns that later steps add, which is why
            // the < 44 and newer steps check columnExistsInTable first.
            try {
                // Correlation meta info + calculation date
                TableUtils.createTableIfNotExists(connectionSource, CorrelationMetaInfo.class);
                TableUtils.createTableIfNotExists(connectionSource, CorrelationCalculationDate.class);
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 28) {
            getMeasurementDao().executeRaw("ALTER TABLE `measurement` ADD COLUMN isListeningMeasurement BOOLEAN;");
            // Worked example: a row with diameter_mm 150.0 gets diameter 'DIAM_CUSTOM'. A row with
            // 0.0 keeps its diameter, and so does a row with NULL, because NULL != 0.0 evaluates
            // to NULL and fails the WHERE. For a database older than 25, diameter_mm was just
            // added as NULL, so no row changes.
            getPipeSegmentDao().executeRaw("UPDATE `pipesegment` SET diameter = 'DIAM_CUSTOM' WHERE diameter_mm != 0.0;");
        }
        if (oldDatabaseVersion < 29) {
            try {
                // Event is created before MeasurementEventEntry, the same order that
                // createTablesIfNotExist uses.
                TableUtils.createTableIfNotExists(connectionSource, Event.class);
                TableUtils.createTableIfNotExists(connectionSource, MeasurementEventEntry.class);
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 30) {
            // One DAO is fetched and reused for both ALTER statements on soundsignal.
            final SoundSignalDaoImpl soundSignalDao = getSoundSignalDao();
            // added columns min amp lvl & signal purpose
            soundSignalDao.executeRaw("ALTER TABLE `soundsignal` ADD COLUMN minAmpLvl DOUBLE;");
            soundSignalDao.executeRaw("ALTER TABLE `soundsignal` ADD COLUMN soundSignalPurpose SoundSignalPurpose;");

            // rename table storedcorrelation to correlationmetainfo
            if (tableExists("storedcorrelation", database)) {
                // Renames only when the old table is present. tableExists queries sqlite_master,
                // so a database that never had storedcorrelation skips the rename without an
                // error.
                getCorrelationMetaInfoDao().executeRaw("ALTER TABLE `storedcorrelation` RENAME TO correlationmetainfo;");
            }
        }
        if (oldDatabaseVersion < 31) {
            try {

                // With ignoreErrors set to true, a missing filterband table does not stop the
                // step. Any rows in the old table are dropped with it, not copied into
                // filterband2.
                TableUtils.dropTable(connectionSource, FilterBand.class, true);
                TableUtils.createTableIfNotExists(connectionSource, FilterBand2.class);

                //PipeNode gets 2 additional indexes
                final PipeNodeDaoImpl pipeNodeDao = getPipeNodeDao();
                // These CREATE INDEX statements have no IF NOT EXISTS, so they fail if an index of
                // that name already exists. Such a failure propagates past the SQLException
                // handler here, and the upgrade transaction rolls back.
                pipeNodeDao.executeRaw("CREATE INDEX idx_pipe_node_lat ON pipenode (latitude)");
                pipeNodeDao.executeRaw("CREATE INDEX idx_pipe_node_lon ON pipenode (longitude)");

                //PipeSegment gets some more columns
                final PipeSegmentDaoImpl pipeSegmentDao = getPipeSegmentDao();
                // Existing segments read NULL in both UUID halves. The following index on
                // (uuidLsb, uuidMsb) is issued through the pipe node DAO, but raw SQL acts on
                // whichever table its text names, here pipesegment. Because uuidLsb is the leading
                // column, that index also serves lookups on uuidLsb alone.
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN uuidLsb LONG;");
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN uuidMsb LONG;");

                //Index for uuid
                pipeNodeDao.executeRaw("CREATE INDEX idx_pipe_segment_uuid ON pipesegment (uuidLsb,uuidMsb)");

            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 33) {
            try {
                // Creates the measurementperiod table from the current entity class. An existing
                // table is left as it is.
                TableUtils.createTableIfNotExists(connectionSource, MeasurementPeriod.class);
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        // SQLite allows ADD COLUMN with a REFERENCES clause only when the column's default is
        // NULL. No DEFAULT is given, so existing deployments start with pipenode_id NULL. This
        // step catches RuntimeException, as the note inside explains, and logs and wraps it again
        // before it leaves the upgrade.
        if (oldDatabaseVersion < 34) {
            try {
                // The ON DELETE SET NULL action is enforced only while foreign keys are on. onOpen
                // turns them on for writable connections. The DAO's executeRaw rethrows an
                // SQLException unchecked, so that is what this block and those below catch.
                getLoggerDeploymentDao().executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN pipenode_id integer REFERENCES `pipenode`(id) on delete set null;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 35) {
            try {
                // Only the coherence spectrum table is new in this step. Existing correlation
                // tables are untouched.
                TableUtils.createTableIfNotExists(connectionSource, CorrelationCoherenceSpectrum.class);
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 36) {
            try {
                // Holding the DAO through the PipeSegmentDao interface is what lets this catch of
                // the checked SQLException compile, since executeRaw is the only call in the block
                // that can throw it. A RuntimeException from these calls is not caught here and
                // leaves onUpgrade directly.
                final PipeSegmentDao pipeSegmentDao = getPipeSegmentDao();
                // modifiedBy and modified are added together, and existing segments read NULL in
                // both.
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN modifiedBy STRING;");
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN modified DATE_STRING;");
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 37) {
            try {
                final PipeSegmentDao pipeSegmentDao = getPipeSegmentDao();
                // importSource and imported are added to pipesegment here. The next step adds an
                // imported column to pipelayer as well.
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN importSource STRING;");
                pipeSegmentDao.executeRaw("ALTER TABLE `pipesegment` ADD COLUMN imported DATE_STRING;");
            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 38) {
            try {
                // Adds pipelayer's imported column. A failure is caught as RuntimeException,
                // logged and rethrown wrapped.
                getPipeLayerDao().executeRaw("ALTER TABLE `pipelayer` ADD COLUMN imported DATE_STRING;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 39) {
            try {
                // Existing loggers read NULL for color until it is written.
                getLoggerDao().executeRaw("ALTER TABLE `logger` ADD COLUMN color ENUM_STRING;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 40) {
            try {
                // Creates the nine tables of this step from the current entity classes, in the
                // same order that createTablesIfNotExist uses for them.
                TableUtils.createTableIfNotExists(connectionSource, Alpha.class);
                TableUtils.createTableIfNotExists(connectionSource, Repeater.class);
                TableUtils.createTableIfNotExists(connectionSource, AlphaPicture.class);
                TableUtils.createTableIfNotExists(connectionSource, RepeaterPicture.class);
                TableUtils.createTableIfNotExists(connectionSource, AlphaDeployment.class);
                TableUtils.createTableIfNotExists(connectionSource, RepeaterDeployment.class);
                TableUtils.createTableIfNotExists(connectionSource, AlphaMeasurement.class);
                TableUtils.createTableIfNotExists(connectionSource, RepeaterMeasurement.class);
                TableUtils.createTableIfNotExists(connectionSource, AlphaSetting.class);

                // The two tables these columns reference are created just above in the same block.
                // As in the < 34 step, the columns start NULL for existing rows. Deleting a
                // referenced deployment sets them back to NULL only while foreign keys are on.
                final LoggerDeploymentDao loggerDeploymentDao =  getLoggerDeploymentDao();
                loggerDeploymentDao.executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN alphadeployment_id integer REFERENCES `alphadeployment`(id) on delete set null;");
                loggerDeploymentDao.executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN repeaterdeployment_id integer REFERENCES `repeaterdeployment`(id) on delete set null;");

            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 42) {
            try {
                // Adds zsNetName and zsNetId with no existence check, so this step relies on the
                // project table not already having them.
                final ProjectDao projectDao = getProjectDao();
                projectDao.executeRaw("ALTER TABLE `project` ADD COLUMN zsNetName STRING;");
                projectDao.executeRaw("ALTER TABLE `project` ADD COLUMN zsNetId INTEGER;");

            } catch (SQLException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 44) {
            try {
                // Each ALTER runs only when the column is missing. Example: a database at 39 gets
                // alphadeployment from the current AlphaDeployment class in the < 40 step, which
                // may already include unreached, so the check skips that ALTER, while the older
                // loggerdeployment table still gets the column. columnExistsInTable returns false
                // on any query error, so a missing table leads to an ALTER that throws and aborts
                // the upgrade.
                if (!columnExistsInTable("alphadeployment", "unreached", database))
                    getAlphaDeploymentDao().executeRaw("ALTER TABLE `alphadeployment` ADD COLUMN unreached INTEGER;");
                if (!columnExistsInTable("repeaterdeployment", "unreached", database))
                    getRepeaterDeploymentDao().executeRaw("ALTER TABLE `repeaterdeployment` ADD COLUMN unreached INTEGER;");
                if (!columnExistsInTable("loggerdeployment", "unreached", database))
                    getLoggerDeploymentDao().executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN unreached INTEGER;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
        if (oldDatabaseVersion < 45) {
            try {
                // Applies the same existence guard to antennaConnectorType on loggerdeployment and
                // repeaterdeployment.
                if (!columnExistsInTable("loggerdeployment", "antennaConnectorType", database))
                    getLoggerDeploymentDao().executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN antennaConnectorType AntennaConnectorType;");
                if (!columnExistsInTable("repeaterdeployment", "antennaConnectorType", database))
                    getRepeaterDeploymentDao().executeRaw("ALTER TABLE `repeaterdeployment` ADD COLUMN antennaConnectorType AntennaConnectorType;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }

        if (oldDatabaseVersion < 46) {
            try {
                // This is the last step and matches DATABASE_VERSION 46; a new schema change goes
                // in a new block below it.
                if (!columnExistsInTable("loggerdeployment", "rssiValue", database))
                    getLoggerDeploymentDao().executeRaw("ALTER TABLE `loggerdeployment` ADD COLUMN rssiValue INTEGER;");
                if (!columnExistsInTable("repeaterdeployment", "rssiValue", database))
                    getRepeaterDeploymentDao().executeRaw("ALTER TABLE `repeaterdeployment` ADD COLUMN rssiValue INTEGER;");
            } catch (RuntimeException e) {
                log.error("Database creation failed", e);
                throw new RuntimeException(e);
            }
        }
    }

    // Sql Lite
    private boolean columnExistsInTable(String table, String columnToCheck, SQLiteDatabase database) {
        // Detects a column from the shape of an empty result instead of schema metadata: LIMIT 0
        // returns no rows, yet the cursor still lists every column of the table, and
        // getColumnIndex gives -1 for a name that is absent. The table name is concatenated into
        // the SQL text, so it must be a bare identifier; every caller here passes a fixed literal.
        // The finally block closes the cursor on every path.
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names are needed
            mCursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column -
            // otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception e) {
            // Something went wrong. Missing the database? The table?
            log.error("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
            // Any failure, such as a missing table, is reported as "column absent", so the caller
            // goes on to attempt the ALTER.
            return false;
        } finally {
            // The cursor is still null if rawQuery threw, so there is nothing to close then.
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Checks whether a table exists in a database.
     *
     * @param table name of the table
     * @param db    database to be checked
     * @return true, when table exists false otherwise
     */
    private boolean tableExists(String table, SQLiteDatabase db) {
        // The name is bound as a parameter rather than concatenated. sqlite_master lists tables,
        // indexes, views and triggers, and each row's tbl_name names the table it belongs to, so a
        // table and its indexes all match; DISTINCT collapses them, and any row at all means the
        // table exists. Unlike columnExistsInTable, a failing query here propagates to the caller.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        // The cursor is closed on both the found and the not-found path before returning.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Create any missing tables if they don't exist.
     */
    public void createTablesIfNotExist() throws SQLException {
        //1 create table if not exists appsetting;
        TableUtils.createTableIfNotExists(connectionSource, AppSetting.class);
        //2 create table if not exists project;
        TableUtils.createTableIfNotExists(connectionSource, Project.class);
        //3 create table if not exists projectsetting;
        TableUtils.createTableIfNotExists(connectionSource, ProjectSetting.class);
        //4 create table if not exists area;
        TableUtils.createTableIfNotExists(connectionSource, Area.class);
        //5 create table if not exists logger;
        TableUtils.createTableIfNotExists(connectionSource, Logger.class);
        //6 create table if not exists deviceset;
        TableUtils.createTableIfNotExists(connectionSource, DeviceSet.class);
        //7 create table if not exists loggersetentry;
        TableUtils.createTableIfNotExists(connectionSource, LoggerSetEntry.class);
        //8 create table if not exists loggerdeployment;
        TableUtils.createTableIfNotExists(connectionSource, LoggerDeployment.class);
        //9 create table if not exists loggerpicture;
        TableUtils.createTableIfNotExists(connectionSource, LoggerPicture.class);
        //10 create table if not exists measurement;
        TableUtils.createTableIfNotExists(connectionSource, Measurement.class);
        //11 create table if not exists measurementhistogram;
        TableUtils.createTableIfNotExists(connectionSource, MeasurementHistogram.class);
        //12 create table if not exists soundsignal;
        TableUtils.createTableIfNotExists(connectionSource, SoundSignal.class);
        //13 create table if not exists signalmeasblock;
        TableUtils.createTableIfNotExists(connectionSource, SignalMeasBlock.class);
        //14 create table if not exists pipeLayer;
        TableUtils.createTableIfNotExists(connectionSource, PipeLayer.class);
        //15 create table if not exists pipeNode;
        TableUtils.createTableIfNotExists(connectionSource, PipeNode.class);
        //16 create table if not exists pipeSegment;
        TableUtils.createTableIfNotExists(connectionSource, PipeSegment.class);
        //17 create table if not exists loggerConnection;
        TableUtils.createTableIfNotExists(connectionSource, LoggerConnection.class);
        //18 create table if not exists loggerConnectionEntry;
        TableUtils.createTableIfNotExists(connectionSource, LoggerConnectionEntry.class);
        //create table if not exists correlation;
        TableUtils.createTableIfNotExists(connectionSource, Correlation.class);
        //create table if not exists correlationcurve;
        TableUtils.createTableIfNotExists(connectionSource, CorrelationCurve.class);
        //create table if not exists correlationspectrum;
        TableUtils.createTableIfNotExists(connectionSource, CorrelationSpectrum.class);
        //create table if not exists calculationstatus;
        TableUtils.createTableIfNotExists(connectionSource, CalculationStatus.class);
        //create table if not exists correlationmetainfo;
        TableUtils.createTableIfNotExists(connectionSource, CorrelationMetaInfo.class);
        //create table if not exists correlationcalculationdate;
        TableUtils.createTableIfNotExists(connectionSource, CorrelationCalculationDate.class);
        //create table if not exists event, measurementevententry;
        TableUtils.createTableIfNotExists(connectionSource, Event.class);
        // Each call in this method creates its table only when missing and never alters an
        // existing one, so calling the method again is harmless. It also means a column added to
        // an entity class reaches existing databases only through an onUpgrade step.
        TableUtils.createTableIfNotExists(connectionSource, MeasurementEventEntry.class);

        //create table if not exists filterband2, measurementperiod;
        TableUtils.createTableIfNotExists(connectionSource, FilterBand2.class);
        // FilterBand2 takes the place of FilterBand from the < 31 step on, and only the newer
        // table is created here.
        TableUtils.createTableIfNotExists(connectionSource, MeasurementPeriod.class);

        //create table if not exists correlationcoherencespectrum
        TableUtils.createTableIfNotExists(connectionSource, CorrelationCoherenceSpectrum.class);

        //create table if not exists alpha, repeater, alphapicture, repeaterpicture, alphadeployment, repeaterdeployment, alphameasurement, repeatermeasurement, alphasetting;
        TableUtils.createTableIfNotExists(connectionSource, Alpha.class);
        // These device tables are the ones the < 40 upgrade step creates, listed in the same
        // order.
        TableUtils.createTableIfNotExists(connectionSource, Repeater.class);
        TableUtils.createTableIfNotExists(connectionSource, AlphaPicture.class);
        TableUtils.createTableIfNotExists(connectionSource, RepeaterPicture.class);
        TableUtils.createTableIfNotExists(connectionSource, AlphaDeployment.class);
        TableUtils.createTableIfNotExists(connectionSource, RepeaterDeployment.class);
        TableUtils.createTableIfNotExists(connectionSource, AlphaMeasurement.class);
        TableUtils.createTableIfNotExists(connectionSource, RepeaterMeasurement.class);
        TableUtils.createTableIfNotExists(connectionSource, AlphaSetting.class);
    }

    /**
     * Drop all tables without deleting the database.
     */
    public void dropTables() throws SQLException {
        // Drops in the exact reverse of the creation order in createTablesIfNotExist. With
        // ignoreErrors set to true, a missing table or failed drop is passed over and the next
        // drop still runs. The database file and its stored version remain, so SQLiteOpenHelper
        // will not call onCreate again, and createTablesIfNotExist has to be called to rebuild the
        // schema.
        TableUtils.dropTable(connectionSource, AlphaSetting.class, true);
        TableUtils.dropTable(connectionSource, RepeaterMeasurement.class, true);
        TableUtils.dropTable(connectionSource, AlphaMeasurement.class, true);
        TableUtils.dropTable(connectionSource, RepeaterDeployment.class, true);
        TableUtils.dropTable(connectionSource, AlphaDeployment.class, true);
        TableUtils.dropTable(connectionSource, RepeaterPicture.class, true);
        TableUtils.dropTable(connectionSource, AlphaPicture.class, true);
        TableUtils.dropTable(connectionSource, Repeater.class, true);
        TableUtils.dropTable(connectionSource, Alpha.class, true);
        TableUtils.dropTable(connectionSource, CorrelationCoherenceSpectrum.class, true);
        TableUtils.dropTable(connectionSource, MeasurementPeriod.class, true);
        TableUtils.dropTable(connectionSource, FilterBand2.class, true);
        TableUtils.dropTable(connectionSource, MeasurementEventEntry.class, true);
        TableUtils.dropTable(connectionSource, Event.class, true);
        TableUtils.dropTable(connectionSource, CorrelationCalculationDate.class, true);
        TableUtils.dropTable(connectionSource, CorrelationMetaInfo.class, true);
        TableUtils.dropTable(connectionSource, CalculationStatus.class, true);
        TableUtils.dropTable(connectionSource, CorrelationSpectrum.class, true);
        TableUtils.dropTable(connectionSource, CorrelationCurve.class, true);
        TableUtils.dropTable(connectionSource, Correlation.class, true);
        TableUtils.dropTable(connectionSource, LoggerConnectionEntry.class, true);
        TableUtils.dropTable(connectionSource, LoggerConnection.class, true);
        TableUtils.dropTable(connectionSource, PipeSegment.class, true);
        TableUtils.dropTable(connectionSource, PipeNode.class, true);
        TableUtils.dropTable(connectionSource, PipeLayer.class, true);
        TableUtils.dropTable(connectionSource, SignalMeasBlock.class, true);
        TableUtils.dropTable(connectionSource, SoundSignal.class, true);
        TableUtils.dropTable(connectionSource, MeasurementHistogram.class, true);
        TableUtils.dropTable(connectionSource, Measurement.class, true);
        TableUtils.dropTable(connectionSource, LoggerPicture.class, true);
        TableUtils.dropTable(connectionSource, LoggerDeployment.class, true);
        TableUtils.dropTable(connectionSource, LoggerSetEntry.class, true);
        TableUtils.dropTable(connectionSource, DeviceSet.class, true);
        TableUtils.dropTable(connectionSource, Logger.class, true);
        TableUtils.dropTable(connectionSource, Area.class, true);
        TableUtils.dropTable(connectionSource, ProjectSetting.class, true);
        TableUtils.dropTable(connectionSource, Project.class, true);
        // AppSetting was created first, so it is dropped last.
        TableUtils.dropTable(connectionSource, AppSetting.class, true);
    }

    /**
     * Dao-getters.
     * AppSetting DAO.
     *
     * @return AppSetting DAO.
     */
    public AppSettingDaoImpl getAppSettingDao() {
        // Every getter follows this pattern: on the first call it wraps the ORMLite base DAO from
        // createDao in the project's Impl class, passing this helper along, and later calls return
        // that same wrapper.
        if (appSettingDao == null) {
            appSettingDao = new AppSettingDaoImpl(this, this.<AppSetting, Integer>createDao(AppSetting.class, Integer.class));
        }
        return appSettingDao;
    }

    /**
     * Area DAO.
     *
     * @return Area DAO.
     */
    public AreaDaoImpl getAreaDao() {
        if (areaDao == null) {
            areaDao = new AreaDaoImpl(this, this.<Area, Integer>createDao(Area.class, Integer.class));
        }
        return areaDao;
    }

    /**
     * DeviceSet DAO.
     *
     * @return DeviceSet DAO.
     */
    public DeviceSetDaoImpl getDeviceSetDao() {
        if (deviceSetDao == null) {
            deviceSetDao = new DeviceSetDaoImpl(this, this.<DeviceSet, Integer>createDao(DeviceSet.class, Integer.class));
        }
        return deviceSetDao;
    }

    /**
     * LoggerDeployment DAO.
     *
     * @return LoggerDeployment DAO.
     */
    public LoggerDeploymentDaoImpl getLoggerDeploymentDao() {
        if (loggerDeploymentDao == null) {
            // onUpgrade calls this and several other getters, so their DAOs may first be built
            // during an upgrade and then kept for the rest of the helper's life.
            loggerDeploymentDao = new LoggerDeploymentDaoImpl(this, this.<LoggerDeployment, Integer>createDao(LoggerDeployment.class, Integer.class));
        }
        return loggerDeploymentDao;
    }

    /**
     * AlphaDeployment DAO.
     *
     * @return AlphaDeployment DAO.
     */
    public AlphaDeploymentDaoImpl getAlphaDeploymentDao() {
        if (alphaDeploymentDao == null) {
            alphaDeploymentDao = new AlphaDeploymentDaoImpl(this, this.<AlphaDeployment, Integer>createDao(AlphaDeployment.class, Integer.class));
        }
        return alphaDeploymentDao;
    }

    /**
     * RepeaterDeployment DAO.
     *
     * @return RepeaterDeployment DAO.
     */
    public RepeaterDeploymentDaoImpl getRepeaterDeploymentDao() {
        if (repeaterDeploymentDao == null) {
            repeaterDeploymentDao = new RepeaterDeploymentDaoImpl(this, this.<RepeaterDeployment, Integer>createDao(RepeaterDeployment.class, Integer.class));
        }
        return repeaterDeploymentDao;
    }

    /**
     * Logger DAO.
     *
     * @return Logger DAO.
     */
    public LoggerDaoImpl getLoggerDao() {
        if (loggerDao == null) {
            loggerDao = new LoggerDaoImpl(this, this.<Logger, Integer>createDao(Logger.class, Integer.class));
        }
        return loggerDao;
    }

    /**
     * Alpha DAO.
     *
     * @return Alpha DAO.
     */
    public AlphaDaoImpl getAlphaDao() {
        if (alphaDao == null) {
            alphaDao = new AlphaDaoImpl(this, this.<Alpha, Integer>createDao(Alpha.class, Integer.class));
        }
        return alphaDao;
    }

    /**
     * Repeater DAO.
     *
     * @return Repeater DAO.
     */
    public RepeaterDaoImpl getRepeaterDao() {
        if (repeaterDao == null) {
            repeaterDao = new RepeaterDaoImpl(this, this.<Repeater, Integer>createDao(Repeater.class, Integer.class));
        }
        return repeaterDao;
    }

    /**
     * LoggerPicture DAO.
     *
     * @return LoggerPicture DAO.
     */
    public LoggerPictureDaoImpl getLoggerPictureDao() {
        if (loggerPictureDao == null) {
            loggerPictureDao = new LoggerPictureDaoImpl(this, this.<LoggerPicture, Integer>createDao(LoggerPicture.class, Integer.class));
        }
        return loggerPictureDao;
    }

    /**
     * AlphaPicture DAO.
     *
     * @return AlphaPicture DAO.
     */
    public AlphaPictureDaoImpl getAlphaPictureDao() {
        if (alphaPictureDao == null) {
            alphaPictureDao = new AlphaPictureDaoImpl(this, this.<AlphaPicture, Integer>createDao(AlphaPicture.class, Integer.class));
        }
        return alphaPictureDao;
    }

    /**
     * RepeaterPicture DAO.
     *
     * @return RepeaterPicture DAO.
     */
    public RepeaterPictureDaoImpl getRepeaterPictureDao() {
        if (repeaterPictureDao == null) {
            repeaterPictureDao = new RepeaterPictureDaoImpl(this, this.<RepeaterPicture, Integer>createDao(RepeaterPicture.class, Integer.class));
        }
        return repeaterPictureDao;
    }

    /**
     * LoggerSetEntry DAO.
     *
     * @return LoggerSetEntry DAO.
     */
    public LoggerSetEntryDaoImpl getLoggerSetEntryDao() {
        if (loggerSetEntryDao == null) {
            loggerSetEntryDao = new LoggerSetEntryDaoImpl(this, this.<LoggerSetEntry, Integer>createDao(LoggerSetEntry.class, Integer.class));
        }
        return loggerSetEntryDao;
    }

    /**
     * Measurement DAO.
     *
     * @return Measurement DAO.
     */
    public LoggerMeasurementDaoImpl getMeasurementDao() {
        if (measurementDao == null) {
            // The Measurement entity is served by LoggerMeasurementDaoImpl. onUpgrade also runs
            // its raw ALTER statements on the measurement table through this DAO.
            measurementDao = new LoggerMeasurementDaoImpl(this, this.<Measurement, Integer>createDao(Measurement.class, Integer.class));
        }
        return measurementDao;
    }

    /**
     * AlphaMeasurement DAO.
     *
     * @return AlphaMeasurement DAO.
     */
    public AlphaMeasurementDaoImpl getAlphaMeasurementDao() {
        if (alphaMeasurementDao == null) {
            alphaMeasurementDao = new AlphaMeasurementDaoImpl(this, this.<AlphaMeasurement, Integer>createDao(AlphaMeasurement.class, Integer.class));
        }
        return alphaMeasurementDao;
    }

    /**
     * RepeaterMeasurement DAO.
     *
     * @return RepeaterMeasurement DAO.
     */
    public RepeaterMeasurementDaoImpl getRepeaterMeasurementDao() {
        if (repeaterMeasurementDao == null) {
            repeaterMeasurementDao = new RepeaterMeasurementDaoImpl(this, this.<RepeaterMeasurement, Integer>createDao(RepeaterMeasurement.class, Integer.class));
        }
        return repeaterMeasurementDao;
    }

    /**
     * MeasurementHistogram DAO.
     *
     * @return MeasurementHistogram DAO.
     */
    public MeasurementHistogramDaoImpl getMeasurementHistogramDao() {
        if (measurementHistogramDao == null) {
            measurementHistogramDao = new MeasurementHistogramDaoImpl(this, this.<MeasurementHistogram, Integer>createDao(MeasurementHistogram.class, Integer.class));
        }
        return measurementHistogramDao;
    }

    /**
     * Project DAO.
     *
     * @return Project DAO.
     */
    public ProjectDaoImpl getProjectDao() {
        if (projectDao == null) {
            projectDao = new ProjectDaoImpl(this, this.<Project, Integer>createDao(Project.class, Integer.class));
        }
        return projectDao;
    }

    /**
     * ProjectSetting DAO.
     *
     * @return ProjectSetting DAO.
     */
    public ProjectSettingDaoImpl getProjectSettingDao() {
        if (projectSettingDao == null) {
            projectSettingDao = new ProjectSettingDaoImpl(this, this.<ProjectSetting, Integer>createDao(ProjectSetting.class, Integer.class));
        }
        return projectSettingDao;
    }

    /**
     * Returns the cached AlphaSetting DAO, created on first call like the others; its table comes
     * from the < 40 upgrade step or from createTablesIfNotExist.
     */
    public AlphaSettingDaoImpl getAlphaSettingDao() {
        if (alphaSettingDao == null) {
            alphaSettingDao = new AlphaSettingDaoImpl(this, this.<AlphaSetting, Integer>createDao(AlphaSetting.class, Integer.class));
        }
        return alphaSettingDao;
    }

    /**
     * SignalMeasBlock DAO.
     *
     * @return SignalMeasBlock DAO.
     */
    public SignalMeasBlockDaoImpl getSignalMeasBlockDao() {
        if (signalMeasBlockDao == null) {
            signalMeasBlockDao = new SignalMeasBlockDaoImpl(this, this.<SignalMeasBlock, Integer>createDao(SignalMeasBlock.class, Integer.class));
        }
        return signalMeasBlockDao;
    }

    /**
     * SoundSignal DAO.
     *
     * @return SoundSignal DAO.
     */
    public SoundSignalDaoImpl getSoundSignalDao() {
        if (soundSignalDao == null) {
            soundSignalDao = new SoundSignalDaoImpl(this, this.<SoundSignal, Integer>createDao(SoundSignal.class, Integer.class));
        }
        return soundSignalDao;
    }

    /**
     * Correlation DAO.
     *
     * @return Correlation DAO.
     */
    public CorrelationDaoImpl getCorrelationDao() {
        if (correlationDao == null) {
            correlationDao = new CorrelationDaoImpl(this, this.<Correlation, Integer>createDao(Correlation.class, Integer.class));
        }
        return correlationDao;
    }

    /**
     * CorrelationCurve DAO.
     *
     * @return CorrelationCurve DAO.
     */
    public CorrelationCurveDaoImpl getCorrelationCurveDao() {
        if (correlationCurveDao == null) {
            correlationCurveDao = new CorrelationCurveDaoImpl(this, this.<CorrelationCurve, Integer>createDao(CorrelationCurve.class, Integer.class));
        }
        return correlationCurveDao;
    }

    /**
     * FilterBand DAO.
     *
     * @return FilterBand DAO.
     */
    public FilterBandDaoImpl getFilterBandDao() {
        if (filterbandDao == null) {
            filterbandDao = new FilterBandDaoImpl(this, this.<FilterBand, Integer>createDao(FilterBand.class, Integer.class));
        }
        return filterbandDao;
    }

    public FilterBand2DaoImpl getFilterBand2Dao() {
        if (filterband2Dao == null) {
            // Returns the cached DAO for filterband2, the table that replaced filterband in the <
            // 31 upgrade step.
            filterband2Dao = new FilterBand2DaoImpl(this, this.<FilterBand2, Integer>createDao(FilterBand2.class, Integer.class));
        }
        return filterband2Dao;
    }

    /**
     * CorrelationCalculationDate DAO.
     *
     * @return CorrelationCalculationDate DAO.
     */
    public CorrelationCalculationDateDaoImpl getCorrelationCalculationDateDao() {
        if (correlationCalculationDateDao == null) {
            correlationCalculationDateDao = new CorrelationCalculationDateDaoImpl(this, this.<CorrelationCalculationDate, Integer>createDao(CorrelationCalculationDate.class, Integer.class));
        }
        return correlationCalculationDateDao;
    }

    /**
     * CorrelationMetaInfo DAO.
     *
     * @return CorrelationMetaInfo DAO.
     */
    public CorrelationMetaInfoDaoImpl getCorrelationMetaInfoDao() {
        if (correlationMetaInfoDao == null) {
            // The < 30 upgrade step issues the storedcorrelation rename through this DAO.
            correlationMetaInfoDao = new CorrelationMetaInfoDaoImpl(this, this.<CorrelationMetaInfo, Integer>createDao(CorrelationMetaInfo.class, Integer.class));
        }
        return correlationMetaInfoDao;
    }

    /**
     * CorrelationSpectrum DAO.
     *
     * @return CorrelationSpectrum DAO.
     */
    public CorrelationSpectrumDaoImpl getCorrelationSpectrumDao() {
        if (correlationSpectrumDao == null) {
            correlationSpectrumDao = new CorrelationSpectrumDaoImpl(this, this.<CorrelationSpectrum, Integer>createDao(CorrelationSpectrum.class, Integer.class));
        }
        return correlationSpectrumDao;
    }

    /**
     * @return CorrelationCoherenceSpectrum DAO
     */
    public CorrelationCoherenceSpectrumDaoImpl getCorrelationCoherenceSpectrumDao() {
        if (correlationCoherenceSpectrumDao == null) {
            correlationCoherenceSpectrumDao = new CorrelationCoherenceSpectrumDaoImpl(this, this.<CorrelationCoherenceSpectrum, Integer>createDao(CorrelationCoherenceSpectrum.class, Integer.class));
        }
        return correlationCoherenceSpectrumDao;
    }

    /**
     * PipeLayer DAO.
     *
     * @return PipeLayer DAO.
     */
    public PipeLayerDaoImpl getPipeLayerDao() {
        if (pipeLayerDao == null) {
            pipeLayerDao = new PipeLayerDaoImpl(this, this.<PipeLayer, Integer>createDao(PipeLayer.class, Integer.class));
        }
        return pipeLayerDao;
    }

    /**
     * PipeNode DAO.
     *
     * @return PipeNode DAO.
     */
    public PipeNodeDaoImpl getPipeNodeDao() {
        if (pipeNodeDao == null) {
            // onUpgrade issues index statements for both pipenode and pipesegment through this
            // DAO.
            pipeNodeDao = new PipeNodeDaoImpl(this, this.<PipeNode, Integer>createDao(PipeNode.class, Integer.class));
        }
        return pipeNodeDao;
    }

    /**
     * PipeSegment DAO.
     *
     * @return PipeSegment DAO.
     */
    public PipeSegmentDaoImpl getPipeSegmentDao() {
        if (pipeSegmentDao == null) {
            pipeSegmentDao = new PipeSegmentDaoImpl(this, this.<PipeSegment, Integer>createDao(PipeSegment.class, Integer.class));
        }
        return pipeSegmentDao;
    }

    /**
     * LoggerConnection DAO.
     *
     * @return LoggerConnection DAO.
     */
    public LoggerConnectionDaoImpl getLoggerConnectionDao() {
        if (loggerConnectionDao == null) {
            loggerConnectionDao = new LoggerConnectionDaoImpl(this, this.<LoggerConnection, Integer>createDao(LoggerConnection.class, Integer.class));
        }
        return loggerConnectionDao;
    }

    /**
     * LoggerConnectionEntry DAO.
     *
     * @return LoggerConnectionEntry DAO.
     */
    public LoggerConnectionEntryDaoImpl getLoggerConnectionEntryDao() {
        if (loggerConnectionEntryDao == null) {
            loggerConnectionEntryDao = new LoggerConnectionEntryDaoImpl(this, this.<LoggerConnectionEntry, Integer>createDao(LoggerConnectionEntry.class, Integer.class));
        }
        return loggerConnectionEntryDao;
    }

    /**
     * @return Event DAO
     */
    public EventDaoImpl getEventDao() {
        if (eventDao == null) {
            eventDao = new EventDaoImpl(this, this.<Event, Integer>createDao(Event.class, Integer.class));
        }
        return eventDao;
    }

    /**
     * MeasurementEventEntry DAO.
     *
     * @return MeasurementEventEntry DAO.
     */
    public MeasurementEventEntryDaoImpl getMeasurementEventEntryDao() {
        if (measurementEventEntryDao == null) {
            measurementEventEntryDao = new MeasurementEventEntryDaoImpl(this, this.<MeasurementEventEntry, Integer>createDao(MeasurementEventEntry.class, Integer.class));
        }
        return measurementEventEntryDao;
    }

    /**
     * CalculationStatus DAO.
     *
     * @return CalculationStatus DAO.
     */
    public CalculationStatusDaoImpl getCalculationStatusDao() {
        if (calculationStatusDao == null) {
            calculationStatusDao = new CalculationStatusDaoImpl(this, this.<CalculationStatus, Integer>createDao(CalculationStatus.class, Integer.class));
        }
        return calculationStatusDao;
    }


    /**
     * MeasurementPeriod DAO.
     *
     * @return MeasurementPeriod DAO.
     */
    public MeasurementPeriodDaoImpl getMeasurementPeriodDao() {
        if (measurementPeriodDao == null) {
            // MeasurementPeriod DAO, created on first call; its table comes from the < 33 upgrade
            // step or from createTablesIfNotExist.
            measurementPeriodDao = new MeasurementPeriodDaoImpl(this, this.<MeasurementPeriod, Integer>createDao(MeasurementPeriod.class, Integer.class));
        }
        return measurementPeriodDao;
    }

    /**
     * Creates and opens a DAO object for a given class.
     *
     * @param <T>   expects a class type
     * @param clazz expects a class type (<code>MyClass.class</code>
     * @return returns a created DAO
     */
    private <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> id) {
        try {
            // getDao is OrmLiteSqliteOpenHelper's lookup, which goes through ORMLite's DaoManager
            // for this helper's connection source.
            Dao<T, ID> dao = getDao(clazz);
            // Turns on ORMLite's default object cache, which holds weak references, so lookups of
            // the same id can return the same Java instance while it is still referenced. Changes
            // made with raw SQL do not pass through this cache, so objects already held may not
            // reflect them.
            dao.setObjectCache(true);
            return dao;
        } catch (java.sql.SQLException sqlex) {
            // Wrapping lets the getters omit a throws clause. When building a DAO fails, the first
            // caller gets the RuntimeException, the getter's field stays null, and the next call
            // tries again.
            throw new RuntimeException(sqlex);
        }
    }

}
