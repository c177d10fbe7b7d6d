package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.sensor.device.HumidityDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.datetime.DateUtils;

import java.util.Date;

/**
 * Class represents readout measurement data of an alpha logger within a measurement project.
 *
 */
@DatabaseTable
public class AlphaMeasurement implements HumidityDevice<Date>
{
	/**
	 * Internal identification number.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Deployment of the alpha logger being read out.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnDefinition =
			"integer references alphadeployment(id) on delete cascade")
	private AlphaDeployment alphaDeployment;

	/**
	 * Time when measurement started.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, indexName = "idx_meas_start_time")
	private Date measStartTime;

	/**
	 * Date of the measurement.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyy-MM-dd", indexName
			= "idx_meas_date")
	private Date measDate;

	/**
	 * Time when measurement was read out.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date readTime;

	/**
	 * Minimal detected humidity.
	 */
	@DatabaseField
	private int minHumidity;

	/**
	 * Maximal detected humidity.
	 */
	@DatabaseField
	private int maxHumidity;

	/**
	 * Temperature at minimal detected humidity.
	 */
	@DatabaseField
	private double minHumidityTemp;

	/**
	 * Temperature at maximal detected humidity.
	 */
	@DatabaseField
	private double maxHumidityTemp;

	/**
	 * Battery level of the logger.
	 */
	@DatabaseField
	private int battLevel;

	/**
	 * Sensitivity of the logger.
	 */
	@DatabaseField
	private int sensitivity;

	/**
	 * Battery voltage of the logger.
	 */
	@DatabaseField
	private double battVoltage;

	/**
	 * Minimal measured temperature.
	 */
	@DatabaseField
	private double tempMin;

	/**
	 * Maximal measured temperature.
	 */
	@DatabaseField
	private double tempMax;

	/**
	 * Empty constructor for OrmLite.
	 */
	public AlphaMeasurement()
	{
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	/**
	 * Sets the internal identification.
	 *
	 * @param id to be set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Each of these setters unboxes into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	@Override
	public void setMinHumidity(Integer value)
	{
		this.minHumidity = value;
	}

	@Override
	public void setMaxHumidity(Integer value)
	{
		this.maxHumidity = value;
	}

	@Override
	public void setMinHumidityTemp(Double value)
	{
		this.minHumidityTemp = value;
	}

	@Override
	public void setMaxHumidityTemp(Double value)
	{
		this.maxHumidityTemp = value;
	}

	@Override
	public void setBatteryLevel(Integer value)
	{
		this.battLevel = value;
	}

	@Override
	public Date getMeasStartTime()
	{
		return measStartTime;
	}

	@Override
	public void setMeasStartTime(Date measStartTime)
	{
		this.measStartTime = measStartTime;
		// measDate is derived here and has no setter, so it only stays consistent with
		// measStartTime when changed through this method; for a start at 14:30 on a day, measDate
		// is that day at 00:00. It is stored with the "yyy-MM-dd" format, so the time part is
		// never persisted.
		this.measDate = DateUtils.truncateTime(measStartTime);
	}

	/**
	 * Returns the start date of the measurement (time truncated)
	 *
	 * @return date of measurement start
	 */
	public Date getMeasDate()
	{
		return measDate;
	}

	/**
	 * Returns read time of the measurement.
	 *
	 * @return read time
	 */
	public Date getReadTime()
	{
		return readTime;
	}

	/**
	 * @see #getReadTime()
	 */
	@Override
	public void setReadTime(Date readTime)
	{
		this.readTime = readTime;
	}

	/**
	 * Getters box the primitive fields, so they never return null; an unset value reads as 0 or
	 * 0.0.
	 */
	@Override
	public Double getBattVoltage()
	{
		return battVoltage;
	}

	@Override
	public void setBattVoltage(Double battVoltage)
	{
		this.battVoltage = battVoltage;
	}

	@Override
	public Double getTempMin()
	{
		return tempMin;
	}

	@Override
	public void setTempMin(Double tempMin)
	{
		this.tempMin = tempMin;
	}

	@Override
	public Double getTempMax()
	{
		return tempMax;
	}

	@Override
	public void setTempMax(Double tempMax)
	{
		this.tempMax = tempMax;
	}

	@Override
	public LoggerDevice<Date> getDeployment()
	{
		return this.alphaDeployment;
	}

	@Override
	public void setDeployment(Deployment<?, ?> deployment)
	{
		// Only AlphaDeployment is accepted; any other Deployment throws ClassCastException, while
		// null clears the link.
		this.alphaDeployment = (AlphaDeployment) deployment;
	}

	@Override
	public Integer getDeploymentId()
	{
		// Null when no deployment is set; otherwise 0 means the deployment is not yet stored.
		return this.alphaDeployment == null ? null : this.alphaDeployment.getId();
	}

}
