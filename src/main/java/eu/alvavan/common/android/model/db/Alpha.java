/*
 * Stores one alpha logger as a database row through ORMLite annotations and exposes it through the
 * AlphaDevice<Date> interface. The serial number must be unique across rows, while the id is
 * generated by ORMLite when the row is first created. Type, version, device state and device time
 * are kept in columns, with the device time written as a date string. Timezone offset, last GPS
 * time and LED color have no column: their setters discard the argument and their getters return
 * null.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.data.device.DeviceState;
import eu.alvavan.common.data.device.LedColor;

import java.util.Date;

/**
 * Class represents alpha logger within database.
 *
 */
@DatabaseTable
public class Alpha implements AlphaDevice<Date>
{

	/**
	 * Serial number of the logger.
	 */
	@DatabaseField(canBeNull = false, unique = true, uniqueIndexName = "idx_logger_no")
	private int serialNo;

	/**
	 * State of the logger.
	 */
	@DatabaseField
	private DeviceState deviceState;

	/**
	 * Model type of the logger.
	 */
	@DatabaseField
	private DeviceModel type;

	/**
	 * Version of the logger.
	 */
	@DatabaseField
	private int version;

	/**
	 * Current device time of logger.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date deviceTime;

	/**
	 * Internal identification number.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * ORMLite needs this no-argument constructor to build instances from rows it reads.
	 */
	public Alpha()
	{
	}

	/**
	 * Only the serial is set, and the id stays 0 until ORMLite creates the row.
	 */
	public Alpha(int serial)
	{
		setSerialNo(serial);
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
	public DeviceModel getType()
	{
		return type;
	}

	@Override
	public void setType(DeviceModel type)
	{
		this.type = type;
	}

	@Override
	public Integer getVersion()
	{
		return version;
	}

	@Override
	public void setVersion(Integer version)
	{
		// The Integer is unboxed into an int field, so passing null throws a NullPointerException.
		this.version = version;
	}

	@Override
	public int getSerialNo()
	{
		return serialNo;
	}

	public void setSerialNo(int serialNo)
	{
		this.serialNo = serialNo;
	}

	@Override
	public Date getDeviceTime()
	{
		return deviceTime;
	}

	@Override
	public void setDeviceTime(Date deviceTime)
	{
		this.deviceTime = deviceTime;
	}

	public DeviceState getDeviceState()
	{
		return deviceState;
	}

	@Override
	public void setDeviceState(DeviceState deviceState)
	{
		this.deviceState = deviceState;
	}

	/**
	 * Nothing is stored, so the offset is lost; getTimezoneOffsetMinutes always returns null.
	 */
	@Override
	public void setTimezoneOffsetMinutes(Integer timezoneOffsetMinutes) {

	}

	/**
	 * The date is dropped because there is no column for it.
	 */
	@Override
	public void setLastGpsTimeLocal(Date date) {

	}

	public Integer getTimezoneOffsetMinutes() {
		return null;
	}

	@Override
	public LedColor getDeviceColor() {
		// Always null, whatever was passed to setDeviceColor.
		return null;
	}

	@Override
	public void setDeviceColor(LedColor ledColor) {

	}

}
