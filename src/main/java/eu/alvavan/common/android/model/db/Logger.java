/*
 * Persists a physical logger device as an ORMLite row with a generated id, made unique by its
 * serial number, and implements Logger2 with Date for both time types. A logger built from a
 * serial number gets its device series derived from that number, and equality between loggers is
 * decided by serial number alone. Two foreign collections link back to the deployments of this
 * logger and to the device-set membership rows in LoggerSetEntry.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.data.device.DeviceSeries;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.data.device.LedColor;

import java.util.Date;

@DatabaseTable
public class Logger implements Logger2<Date, Date> {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The unique index stops two rows from sharing a serial number, so inserting a second Logger
     * with the same serialNo fails at the database level.
     */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_logger_no")
    private int serialNo;

    @DatabaseField
    private int version;

    @DatabaseField
    private DeviceSeries type;

    @DatabaseField
    private DeviceState deviceState;

    @DatabaseField(canBeNull = false, defaultValue = "UNDEFINED")
    private LedColor color;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date deviceTime;

    /**
     * The HH:mm:ss format keeps only the time of day, so after a save and reload the date part of
     * operateStartTime and operateStopTime is lost.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStartTime;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStopTime;

    /**
     * Foreign collection of all logger deployments for this logger
     */
    @ForeignCollectionField(orderAscending = false, orderColumnName = "deployTime")
    private ForeignCollection<LoggerDeployment> loggerDeployments;

    /**
     * Holds the LoggerSetEntry rows whose logger column points at this logger, which is how the
     * device sets a logger belongs to are read.
     */
    @ForeignCollectionField
    private ForeignCollection<LoggerSetEntry> loggerEntries;

    // not implemented
    @Override
    public Integer getMinorVersion() { return 0; }
    @Override
    public void setMinorVersion(Integer minorVersion) {}

    // not implemented
    @Override
    public Integer getRssi() { return null; }
    @Override
    public void setRssi(Integer rssi) {}

    /**
     * No-argument constructor that ORMLite uses when reading rows; type stays null until set.
     */
    public Logger() {
    }

    /**
     * Constructs a new logger from it's serial number
     * @param serialNo the serial number of the logger
     */
    public Logger(int serialNo) {
        setSerialNo(serialNo);
        // fromSerial may return null for a serial number it does not map to a series; in that case
        // ZS820 is used, so this constructor never leaves type null.
        DeviceSeries logType = DeviceSeries.fromSerial(serialNo);
        setType(logType != null ? logType : DeviceSeries.ZS820);
    }

    @Override
    public boolean equals(Object o) {
        // Any Logger2 implementation compares equal when the serial numbers match, so a Logger and
        // another Logger2 for the same device are equal regardless of id or other fields.
        if (o instanceof Logger2) {
            return getSerialNo() == ((Logger2<?,?>)o).getSerialNo();
        }
        return false;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public DeviceSeries getType() {
        return type;
    }

    @Override
    public void setDeviceColor(LedColor color) {
        this.color = color;
    }

    @Override
    public LedColor getDeviceColor() {
        return color;
    }

    @Override
    public void setType(DeviceSeries type) {
        this.type = type;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    /**
     * version is a primitive int column, so passing null throws NullPointerException on unboxing,
     * and getVersion never returns null, giving 0 for a row that never set it.
     */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public Date getDeviceTime() {
        return deviceTime;
    }

    @Override
    public void setDeviceTime(Date deviceTime) {
        this.deviceTime = deviceTime;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    public Date getOperateStartTime() {
        return operateStartTime;
    }

    public void setOperateStartTime(Date operateStartTime) {
        this.operateStartTime = operateStartTime;
    }

    @Override
    public Date getOperateStopTime() {
        return operateStopTime;
    }

    public void setOperateStopTime(Date operateStopTime) {
        this.operateStopTime = operateStopTime;
    }
}
