/*
 * Links one Logger to one DeviceSet as an ORMLite join row, so a logger can belong to several
 * device sets and a set can hold several loggers; deleting either side deletes the link through
 * its cascading foreign key.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LoggerSetEntry {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references deviceset(id) on delete cascade", foreign = true)
    private DeviceSet deviceSet;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references logger(id) on delete cascade", foreign = true)
    private Logger logger;

    /**
     * Package-private no-argument constructor that ORMLite uses when reading rows.
     */
    LoggerSetEntry() { }

    public LoggerSetEntry(DeviceSet deviceSet, Logger logger) {
        this.deviceSet = deviceSet;
        this.logger = logger;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DeviceSet getDeviceSet() {
        return deviceSet;
    }

    public void setDeviceSet(DeviceSet deviceSet) {
        this.deviceSet = deviceSet;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
