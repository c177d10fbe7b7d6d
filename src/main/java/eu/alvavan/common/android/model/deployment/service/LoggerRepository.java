/*
 * Implements ConfigAccess storage for loggers, device sets and the entries that link a logger to a
 * device set. Each interface method casts its Device or NamedItem argument to the concrete Logger
 * or DeviceSet class and forwards to a typed public method, so callers must pass those classes.
 * The class holds no fields: every method fetches the DatabaseHelper from SelectionModel's
 * database manager on each call and works through the DAO it needs. The get-or-create and
 * add/remove methods look a row up first and only write when the lookup's result calls for it.
 */
package eu.alvavan.common.android.model.deployment.service;

import android.annotation.SuppressLint;

import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDaoImpl;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;

import java.util.List;

@SuppressLint("UseSparseArrays")
public class LoggerRepository implements ConfigAccess {

    @Override
    public void update(Device logger) {
        // The argument must be a Logger instance, or the cast throws ClassCastException.
        updateLogger((Logger2) logger);
    }

    @Override
    public NamedItem findDeviceSet(String name) {
        return findDeviceSetForName(name);
    }

    @Override
    public Device findBySerialNo(int sn) {
        return findLoggerBySerialNo(sn);
    }

    @Override
    public NamedItem getOrCreateDeviceSetByName(String name) {
        return getOrCreateDeviceSet(name);
    }

    @Override
    public Device load(int id) {
        return findLoggerById(id);
    }

    @Override
    public Device getOrCreate(int sn) {
        return getOrCreateLogger(sn);
    }

    @Override
    public Device create(int sn) {
        return newLogger(sn);
    }

    @Override
    public NamedItem getDeviceSetById(int id) {
        return findDeviceSetById(id);
    }

    /**
     * Creates the object only; nothing is stored until store or update.
     */
    public Logger newLogger(int sn) {
        return new Logger(sn);
    }

    @Override
    public void store(Device device) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        // Upsert by id: the id is looked up first, so an object already stored is updated and any
        // other is inserted. Both branches cast to Logger.
        if (dao.queryForId(device.getId()) != null) {
            dao.update((Logger) device);
        } else {
            dao.create((Logger) device);
        }
    }

    public Logger getOrCreateLogger(int sn) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        // A null result means no logger has this serial number yet.
        Logger logger = dao.findLoggerForSerialNo(sn);

        if(logger == null) {
            // The new logger is stored at once, so a later lookup by the same serial number finds
            // this row instead of creating another.
            logger = new Logger(sn);
            dao.create(logger);
        }

        return logger;
    }

    public void updateLogger(Logger2 logger) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        // Unlike store, no existence check is made; the row is expected to be stored already.
        dao.update((Logger)logger);
    }

    @Override
    public void remove(int id) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        dao.deleteById(id);
    }

    public Logger findLoggerById(int id) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        return dao.queryForId(id);
    }

    public Logger findLoggerBySerialNo(int sn) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        return dao.findLoggerForSerialNo(sn);
    }

    @Override
    public List<DeviceSet> getAllDeviceSets() {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        return db.getDeviceSetDao().queryForAll();
    }

    public DeviceSet getOrCreateDeviceSet(String name) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        // Same get-or-create pattern as getOrCreateLogger, keyed by name instead of serial number.
        DeviceSet deviceSet = db.getDeviceSetDao().findDeviceSetForName(name);

        if (deviceSet == null) {
            deviceSet = new DeviceSet(name);
            db.getDeviceSetDao().create(deviceSet);
        }

        return deviceSet;
    }

    @Override
    public void deleteDeviceSet(String name) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        db.getDeviceSetDao().deleteDeviceSetForName(name);
    }

    public DeviceSet findDeviceSetById(int id) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        return db.getDeviceSetDao().queryForId(id);
    }

    public DeviceSet findDeviceSetForName(String name) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        return db.getDeviceSetDao().findDeviceSetForName(name);
    }

    @Override
    public void addLoggerToDeviceSet(String deviceSetName, int loggerId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        // check if entry is there
        LoggerSetEntry entry = db.getLoggerSetEntryDao().findEntryForDeviceSetNameAndLoggerId(deviceSetName, loggerId);

        // A link is only created when none exists for this name and logger id, so calling this
        // twice adds one entry, not two.
        if (entry == null) {
            // The entry is built from the device set found by name and the logger found by id.
            DeviceSet deviceSet = db.getDeviceSetDao().findDeviceSetForName(deviceSetName);
            Logger logger = db.getLoggerDao().queryForId(loggerId);

            entry = new LoggerSetEntry(deviceSet, logger);
            db.getLoggerSetEntryDao().create(entry);
        }
    }

    @Override
    public void removeLoggerFromDeviceSet(String deviceSetName, int loggerId) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        // check if entry is there
        LoggerSetEntry entry = db.getLoggerSetEntryDao().findEntryForDeviceSetNameAndLoggerId(deviceSetName, loggerId);

        // Removing a link that does not exist does nothing.
        if (entry != null) {
            db.getLoggerSetEntryDao().delete(entry);
        }
    }

    @Override
    public List<Logger> findLoggersForDeviceSet(String deviceSetName) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();
        LoggerDaoImpl dao = db.getLoggerDao();

        return dao.findLoggersForDeviceSet(deviceSetName);
    }

    @Override
    public void updateDeviceSet(NamedItem deviceSet) {
        DatabaseHelper db = SelectionModel.getDatabaseManager().getDb();

        // The argument must be a DeviceSet, or the cast throws ClassCastException.
        db.getDeviceSetDao().update((DeviceSet)deviceSet);
    }
}
