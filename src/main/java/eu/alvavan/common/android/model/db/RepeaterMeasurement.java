/*
 * Stores one RSSI measurement read from a repeater deployment: read time, measurement start,
 * battery voltage, sensitivity, RSSI and temperature range. Each row is linked to the
 * RepeaterDeployment that was measured. The start time and a day value derived from it are both
 * indexed, and the day value is computed inside setMeasStartTime.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.project.deployment.radio.RssiDevice;
import eu.alvavan.common.datetime.DateUtils;

import java.util.Date;

/**
 * A {@link RssiDevice} that represents general data
 * of a repeater measurement. This also defines
 * the deployment that was measured.
 */
public class RepeaterMeasurement implements RssiDevice<Date> {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date readTime;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING,
                   indexName = "idx_meas_start_time")
    private Date measStartTime;

    /**
     * @see #measStartTime
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd", indexName = "idx_meas_date")
    private Date measDate;

    @DatabaseField
    private double battVoltage;

    @DatabaseField
    private int sensitivity;

    @DatabaseField
    private int rssi;

    @DatabaseField
    private double tempMax;

    @DatabaseField
    private double tempMin;

    /**
     * The column definition asks the database to delete measurements together with their
     * deployment row.
     */
    @DatabaseField(canBeNull = false, foreign = true,
                   columnDefinition = "integer references repeaterdeployment(id) on delete cascade")
    private RepeaterDeployment repeaterDeployment;

    public Date getReadTime() {
        return readTime;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A null argument is ignored, which leaves the previous value in place, or 0 if none was ever
     * set.
     */
    @Override
    public void setRssi(Integer rssi) {
        if (rssi != null) {
            this.rssi = rssi;
        }
    }

    @Override
    public Date getMeasStartTime() {
        return measStartTime;
    }

    @Override
    public void setMeasStartTime(Date measStartTime) {
        this.measStartTime = measStartTime;
        // measDate has no setter, so it stays in step with the start time only because it is
        // recomputed here. Assigning measStartTime any other way would leave the indexed day value
        // stale.
        measDate = DateUtils.truncateToDay(measStartTime);
    }

    public Date getMeasDate() {
        return measDate;
    }

    @Override
    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    @Override
    public Double getBattVoltage() {
        return battVoltage;
    }

    /**
     * The field is a primitive double, so a null argument fails with NullPointerException when
     * unboxed; setTempMin and setTempMax behave the same way. The getters box the primitives and
     * never return null.
     */
    @Override
    public void setBattVoltage(Double batteryVoltage) {
        this.battVoltage = batteryVoltage;
    }

    @Override
    public Double getTempMin() {
        return tempMin;
    }

    @Override
    public void setTempMin(Double tempMin) {
        this.tempMin = tempMin;
    }

    @Override
    public Double getTempMax() {
        return tempMax;
    }

    @Override
    public void setTempMax(Double tempMax) {
        this.tempMax = tempMax;
    }

    @Override
    public ExtendedDevice<Date, Date> getDeployment() {
        return repeaterDeployment;
    }

    @Override
    public void setDeployment(Deployment<?, ?> deployment) {
        // Accepts only RepeaterDeployment instances; other Deployment types throw
        // ClassCastException.
        repeaterDeployment = (RepeaterDeployment) deployment;
    }

    @Override
    public Integer getDeploymentId() {
        if (repeaterDeployment == null) {
            return null;
        }
        return repeaterDeployment.getId();
    }
}
