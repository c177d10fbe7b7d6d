/*
 * Records where and when a repeater was deployed: one Repeater and one Area tied together with
 * coordinates, deploy and collect times, signal data and an optional link to an AlphaDeployment.
 * The repeater, area and alpha links are loaded automatically when a row is read. The column
 * definitions ask the database to delete the deployment with its repeater or area, but only to
 * clear the alpha link when that row goes. Setters that accept interface types cast to the
 * concrete database classes, so only Repeater, Area and AlphaDeployment instances can be stored.
 * All coordinate accessors read and write the same two double fields.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.Picture;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.data.project.deployment.radio.DeviceInfo;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.device.AntennaType;

import java.util.Date;

/**
 * An {@link ExtendedDevice} that holds the deployment
 * data of a repeater (device, location, etc.).
 */
public class RepeaterDeployment implements ExtendedDevice<Date, Date> {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "integer references repeater(id) on delete cascade")
    private Repeater repeater;

    /**
     * When the area is auto-refreshed, maxForeignAutoRefreshLevel stops nested foreign objects
     * from loading beyond three levels.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3,
            columnDefinition = "integer references area(id) on delete cascade")
    private Area area;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date deployTime;

    @DatabaseField
    private int gpsQuality;

    /**
     * May be null; ON DELETE SET NULL keeps this row when the referenced alpha deployment row is
     * deleted.
     */
    @DatabaseField(columnDefinition = "integer references alphaDeployment(id) on delete set null",
            foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, foreign = true)
    private AlphaDeployment alphaDeployment;

    @DatabaseField(canBeNull = false)
    private double latitude;
    @DatabaseField(canBeNull = false)
    private double longitude;

    @DatabaseField
    private String position;

    @DatabaseField
    private String comment;

    /**
     * ORMLite fills this with the pictures whose foreign key points at this deployment; getPicture
     * uses only the first.
     */
    @ForeignCollectionField
    private ForeignCollection<RepeaterPicture> repeaterPicture;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date lastDataRcvd;

    @DatabaseField
    private int rssiValue;

    // stored reachability count
    @DatabaseField
    private int unreached;

    @DatabaseField
    private AntennaType antennaConnectorType;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date collectTime;

    public RepeaterDeployment() {
    }

    /**
     * Starts the reachability count at 5. The GeoPoint overload of setCoord is chosen because
     * coord is declared as GeoPoint.
     */
    public RepeaterDeployment(Area area, Repeater repeater, GeoPoint coord, Date deployTime) {
        setArea(area);
        setDevice(repeater);
        setCoord(coord);
        setDeployTime(deployTime);
        setReachabilityCount(5);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Any Area2 that is not an Area fails here with ClassCastException.
     */
    public void setArea(Area2 area) {
        this.area = (Area) area;
    }

    @Override
    public Area getArea() {
        return area;
    }

    /**
     * Always false; this class never reassigns its area from coordinates.
     */
    @Override
    public boolean updateAreaByCoordinates(Project2<?> project) {
        return false;
    }

    @Override
    public boolean wasMovedManually() {
        return false;
    }

    @Override
    public DeviceInfo<Date, Date> getDevice() {
        return repeater;
    }

    @Override
    public void setDevice(DeviceInfo<Date, Date> device) {
        // Accepts only Repeater instances; other DeviceInfo types throw ClassCastException.
        this.repeater = (Repeater) device;
    }

    /**
     * Returns null instead of failing when no repeater is set.
     */
    public Integer getDeviceId() {
        return repeater == null ? null : repeater.getId();
    }

    @Override
    public Date getDeployTime() {
        return deployTime;
    }

    @Override
    public void setDeployTime(Date deployTime) {
        this.deployTime = deployTime;
    }

    @Override
    public Date getCollectTime() {
        return collectTime;
    }

    @Override
    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    @Override
    public Date getLastDataRcvd() {
        return lastDataRcvd;
    }

    public void setLastDataRcvd(Date lastDataRcvd) {
        this.lastDataRcvd = lastDataRcvd;
    }

    /**
     * @deprecated use {@link #getCoord()} instead
     */
    @Deprecated
    public double getLatitude() {
        return latitude;
    }

    /**
     * @deprecated use {@link #setCoord(GeoCoord)} instead
     */
    @Deprecated
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @deprecated use {@link #getCoord()} instead
     */
    @Deprecated
    public double getLongitude() {
        return longitude;
    }

    /**
     * @deprecated use {@link #setCoord(GeoCoord)} instead
     */
    @Deprecated
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public GeoCoord getCoord() {
        // Builds a new GeoCoord from the two stored fields on each call, so changing the returned
        // object leaves this deployment unchanged.
        return new GeoCoord(latitude, longitude);
    }

    @Override
    public void setCoord(GeoCoord point) {
        // A null point throws NullPointerException. Both setCoord overloads write the same
        // latitude and longitude fields as the deprecated setters.
        setLat(point.getLat());
        setLon(point.getLon());
    }

    public void setCoord(GeoPoint point) {
        setLat(point.getLat());
        setLon(point.getLon());
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public Integer getGpsQuality() {
        return gpsQuality;
    }

    @Override
    public void setGpsQuality(Integer gpsQuality) {
        // The field is a primitive int, so a null quality fails with NullPointerException during
        // unboxing.
        this.gpsQuality = gpsQuality;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Picture getPicture() {
        return getRepeaterPicture();
    }

    /**
     * Returns the first picture in the collection, or null when there is none or the collection
     * was never set up. The while loop ends on its first pass.
     */
    private RepeaterPicture getRepeaterPicture() {
        if (repeaterPicture == null) {
            return null;
        }
        CloseableIterator<RepeaterPicture> iterator = repeaterPicture.closeableIterator();
        try {
            while (iterator.hasNext()) {
                return iterator.next();
            }
        } finally {
            // Closing in finally releases the database cursor behind the iterator even when the
            // loop returns early.
            iterator.closeQuietly();
        }
        return null;
    }

    @Override
    public void setReadOperateStartTime(Date readOperateStartTime) {
        // ignored
    }

    @Override
    public void setReadOperateStopTime(Date readOperateStopTime) {
        // ignored
    }

    @Override
    public void setLat(double lat) {
        latitude = lat;
    }

    @Override
    public void setLon(double lon) {
        longitude = lon;
    }

    @Override
    public double getLat() {
        return latitude;
    }

    @Override
    public double getLon() {
        return longitude;
    }

    @Override
    public void setAlphaDeployment(LoggerDevice deployment) {
        // Casts to AlphaDeployment, so other LoggerDevice types throw ClassCastException; passing
        // null clears the link.
        alphaDeployment = (AlphaDeployment) deployment;
    }

    @Override
    public LoggerDevice<Date> getAlphaDeployment() {
        return alphaDeployment;
    }

    @Override
    public void setAntennaConnectorType(AntennaType antennaConnectorType) {
        this.antennaConnectorType = antennaConnectorType;
    }

    public AntennaType getAntennaConnectorType() {
        return antennaConnectorType;
    }

    @Override
    public void setRssi(int rssiValue) {
        this.rssiValue = rssiValue;
    }

    @Override
    public int getRssi() {
        return rssiValue;
    }

    /**
     * Stored as given with no range check.
     */
    @Override
    public void setReachabilityCount(int unreached) {
        this.unreached = unreached;
    }

    @Override
    public int getReachabilityCount() {
        return unreached;
    }
}
