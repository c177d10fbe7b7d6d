/*
 * Holds a repeater's device data as a database row: serial number, device family, version, device
 * clock time, daily operating window and state. It fulfils DeviceInfo, but the LED colour, minor
 * version and RSSI parts of that contract are not kept. Their setters discard the argument and
 * their getters return fixed values.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.device.LedColor;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.data.device.DeviceFamily;

import java.util.Date;

/**
 * A {@link DeviceInfo} that represents a repeater device.
 */
public class Repeater implements DeviceInfo<Date, Date> {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Each serial number may appear in only one row, which the unique index enforces.
     */
    @DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_logger_no")
    private int serialNo;

    @DatabaseField
    private DeviceFamily type;

    @DatabaseField
    private int version;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date deviceTime;

    /**
     * With the HH:mm:ss format only the time of day is written, so a value read back has lost its
     * calendar date; the same holds for the stop time.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStartTime;

    @DatabaseField(dataType = DataType.DATE_STRING, format = "HH:mm:ss")
    private Date operateStopTime;

    @DatabaseField
    private DeviceState deviceState;

    /**
     * Sets only the serial number; every other field keeps its default until set.
     */
    public Repeater() {
    }

    public Repeater(int serialNo) {
        setSerialNo(serialNo);
    }

    @Override
    public DeviceFamily getType() {
        return type;
    }

    @Override
    public void setType(DeviceFamily type) {
        this.type = type;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    /**
     * The field is a primitive int, so a null argument fails with NullPointerException during
     * unboxing.
     */
    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public Date getDeviceTime() {
        return deviceTime;
    }

    @Override
    public void setDeviceTime(Date deviceTime) {
        this.deviceTime = deviceTime;
    }

    /**
     * @return the repeater's device state.
     */
    public DeviceState getDeviceState() {
        return deviceState;
    }

    @Override
    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    @Override
    public void setDeviceColor(LedColor deviceColor) {
        //ignored
    }

    /**
     * Always null, since setDeviceColor stores nothing.
     */
    @Override
    public LedColor getDeviceColor() {
        //ignored
        return null;
    }

    @Override
    public Integer getId() {
        return id;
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

    @Override
    public void setMinorVersion(Integer minorVersion) {
        //ignored
    }

    /**
     * Always reports 0, whatever was passed to setMinorVersion.
     */
    @Override
    public Integer getMinorVersion() {
        //ignored
        return 0;
    }

    @Override
    public void setRssi(Integer distance) {
        //ignored
    }

    /**
     * Always null, since setRssi stores nothing.
     */
    @Override
    public Integer getRssi() {
        //ignored
        return null;
    }
}
