package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.AlphaDevice;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;

import java.util.Date;

/**
 * Class represents deployment of an alpha logger within measurement project.
 *
 */
@DatabaseTable
public class AlphaDeployment implements LoggerDevice<Date>
{

	/**
	 * Internal identification number.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Area where the logger is deployed.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnDefinition =
			"integer references area(id) on delete cascade", foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private Area area;

	/**
	 * Alpha logger being deployed.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnDefinition =
			"integer references alpha(id) on delete cascade", foreignAutoRefresh = true)
	private Alpha alpha;

	/**
	 * Time when alpha logger was deployed/activated.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date deployTime;

	/**
	 * Time when alpha logger was collected/deactivated.
	 */
	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date collectTime;

	/**
	 * Time when app received last data from this logger
	 */
	@DatabaseField(dataType = DataType.DATE_STRING)
	private Date lastDataRcvd;

	/**
	 * Latitude position of alpha logger deployment
	 */
	@DatabaseField(canBeNull = false)
	private double latitude;

	/**
	 * Longitude position of alpha logger deployment
	 */
	@DatabaseField(canBeNull = false)
	private double longitude;

	/**
	 * Position description of deployment location.
	 */
	@DatabaseField
	private String position;

	/**
	 * GPS quality of alpha logger deployment
	 */
	@DatabaseField
	private int gpsQuality;

	/**
	 * Comment to logger deployment
	 */
	@DatabaseField
	private String comment;

	/**
	 * Reachability counter of the logger
	 */
	@DatabaseField
	private int unreached;

	/**
	 * Picture associated with this deployment.
	 */
	@ForeignCollectionField
	private ForeignCollection<AlphaPicture> alphaPicture;

	/**
	 * Empty constructor for OrmLite.
	 */
	public AlphaDeployment()
	{
	}

	/**
	 * Creates new alpha deployment.
	 */
	public AlphaDeployment(Area area, Alpha alpha, GeoPoint coord, Date deployTime)
	{
		// Area and device are cast to Area and Alpha, so other implementations throw
		// ClassCastException; a null coord throws NullPointerException in setCoord.
		setArea(area);
		setDevice(alpha);
		setCoord(coord);
		setDeployTime(deployTime);
		// New deployments start with a reachability count of 5.
		setReachabilityCount(5);
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	/**
	 * Sets the internal id.
	 *
	 * @param id to be set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	@Override
	public Area getArea()
	{
		return area;
	}

	public void setArea(Area2 area)
	{
		// The column is not nullable, so a null area passes here but fails when the row is
		// written.
		this.area = (Area) area;
	}

	@Override
	public Alpha getDevice()
	{
		return alpha;
	}

	@Override
	public void setDevice(AlphaDevice<Date> device)
	{
		this.alpha = (Alpha) device;
	}

	public Integer getDeviceId()
	{
		// Null when no logger is attached, so callers can test for an id without touching the
		// Alpha.
		return alpha == null ? null : alpha.getId();
	}

	@Override
	public Date getDeployTime()
	{
		return deployTime;
	}

	@Override
	public void setDeployTime(Date deployTime)
	{
		this.deployTime = deployTime;
	}

	@Override
	public Date getCollectTime()
	{
		return collectTime;
	}

	@Override
	public void setCollectTime(Date collectTime)
	{
		this.collectTime = collectTime;
	}

	@Override
	public Date getLastDataRcvd()
	{
		return lastDataRcvd;
	}

	public void setLastDataRcvd(Date date)
	{
		this.lastDataRcvd = date;
	}

	/**
	 * Use {@link AlphaDeployment#getCoord()} instead.
	 *
	 * @return latitude of logger position
	 */
	@Deprecated
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Use {@link AlphaDeployment#setCoord(GeoCoord)} instead.
	 *
	 * @param latitude of logger position
	 */
	@Deprecated
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	/**
	 * Use {@link AlphaDeployment#getCoord()} instead.
	 *
	 * @return longitude of logger position
	 */
	@Deprecated
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Use {@link AlphaDeployment#setCoord(GeoCoord)} instead.
	 *
	 * @param longitude of logger position
	 */
	@Deprecated
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	@Override
	public GeoCoord getCoord()
	{
		// Builds a new GeoCoord on every call; changing it does not change this deployment, use
		// setCoord instead.
		return new GeoCoord(this.latitude, this.longitude);
	}

	@Override
	public void setCoord(GeoCoord coord)
	{
		setLat(coord.getLat());
		setLon(coord.getLon());
	}

	public void setCoord(GeoPoint coord)
	{
		setLat(coord.getLat());
		setLon(coord.getLon());
	}

	/**
	 * Logger count is not stored for a single alpha deployment; the value is dropped.
	 */
	@Override
	public void setLoggerCount(Integer count)
	{

	}

	@Override
	public String getPosition()
	{
		return this.position;
	}

	@Override
	public void setPosition(String position)
	{
		this.position = position;
	}

	/**
	 * Always reports that no area update happened; the area stays as assigned.
	 */
	@Override
	public boolean updateAreaByCoordinates(Project2<?> project)
	{
		return false;
	}

	@Override
	public Integer getGpsQuality()
	{
		return this.gpsQuality;
	}

	/**
	 * Unboxes into an int field, so a null quality throws NullPointerException.
	 */
	@Override
	public void setGpsQuality(Integer quality)
	{
		this.gpsQuality = quality;
	}

	/**
	 * Manual moves are not tracked here, so this is always false.
	 */
	@Override
	public boolean wasMovedManually()
	{
		return false;
	}

	@Override
	public String getComment()
	{
		return this.comment;
	}

	@Override
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	@Override
	public Picture getPicture()
	{
		return getAlphaPicture();
	}

	/**
	 * Returns a picture associated with this deployment. If none is associated null is returned.
	 *
	 * @return picture
	 */
	private AlphaPicture getAlphaPicture()
	{
		// The collection is null on objects not loaded through OrmLite, so such deployments report
		// no picture.
		if (alphaPicture == null)
		{
			return null;
		}
		// Only the first picture is returned; the iterator is closed in finally so the database
		// cursor is released even when next() throws.
		CloseableIterator<AlphaPicture> it = alphaPicture.closeableIterator();
		try
		{
			return it.hasNext() ? it.next() : null;
		}
		finally
		{
			it.closeQuietly();
		}
	}

	@Override
	public void setLat(double latitude)
	{
		this.latitude = latitude;
	}

	@Override
	public void setLon(double longitude)
	{
		this.longitude = longitude;
	}

	@Override
	public double getLat()
	{
		return this.latitude;
	}

	@Override
	public double getLon()
	{
		return this.longitude;
	}

	/**
	 * Stored in the unreached column; the constructor sets it to 5.
	 */
	@Override
	public void setReachabilityCount(int value)
	{
		this.unreached = value;
	}

	@Override
	public int getReachabilityCount()
	{
		return this.unreached;
	}

}
