/*
 * Records one placement of a logger at a location inside an area, persisted with ORMLite and
 * exposed through LoggerDeployment2 with Date time types. Position is stored as separate latitude
 * and longitude columns and read or written as a coordinate object, while foreign fields tie the
 * deployment to its area, logger, optional pipe node and optional alpha or repeater deployment,
 * with cascading or null-setting deletes declared per column. Several setters take broader
 * interface types and cast them to the concrete entity classes before storing. Foreign collections
 * give the pictures and measurements of the deployment, and the first picture is read through a
 * closeable iterator.
 */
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
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.Logger2;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.data.device.AntennaType;
import eu.alvavan.common.pipenetwork.PipeNode2;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;

import java.util.Date;

@DatabaseTable
public class LoggerDeployment implements LoggerDeployment2<Date, Date>  {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Non-null column stored as a date string, so it must be set before the row is created; Logger
     * orders its deployments newest first by this column.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
    private Date deployTime;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date collectTime;

    @DatabaseField(dataType = DataType.DATE_STRING)
    private Date lastDataRcvd;

    /**
     * Non-null primitive doubles, so a deployment saved without a coordinate stores 0.0 for both
     * values rather than null.
     */
    @DatabaseField(canBeNull = false)
    private double latitude;

    @DatabaseField(canBeNull = false)
    private double longitude;

    @DatabaseField
    private String position;

    @DatabaseField
    private int gpsQuality;

    @DatabaseField
    private double dbEnv;

    @DatabaseField
    private AntennaType antennaConnectorType;

    @DatabaseField
    private int rssiValue;

    /**
     * The column is named unreached, but it holds the reachability count written and read through
     * setReachabilityCount and getReachabilityCount.
     */
    @DatabaseField
    private int unreached;

    /**
     * When the pipe node is deleted this column becomes null instead of the deployment being
     * deleted; columnName pins the column to pipenode_id.
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references pipenode(id) on delete set null", columnName = "pipenode_id")
    private PipeNode pipeNode;

    /**
     * Auto-refresh loads the full Area when the deployment is read, following nested foreign
     * fields up to three levels deep; deleting the area deletes the deployment.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, columnDefinition = "integer references area(id) on delete cascade")
    private Area area;

    /**
     * Auto-refresh loads the full Logger with the deployment, so getDevice returns a populated
     * object rather than one carrying only its id; deleting the logger deletes the deployment.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "integer references logger(id) on delete cascade")
    private Logger logger;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, columnDefinition = "integer references alphadeployment(id) on delete set null", columnName = "alphadeployment_id")
    private AlphaDeployment alphaDeployment;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, columnDefinition = "integer references repeaterdeployment(id) on delete set null", columnName = "repeaterdeployment_id")
    private RepeaterDeployment repeaterDeployment;

    @ForeignCollectionField
    private ForeignCollection<LoggerPicture> loggerPicture;

    /**
     * Measurements come back newest first, ordered by measDate descending.
     */
    @ForeignCollectionField(orderAscending = false, orderColumnName = "measDate")
    private ForeignCollection<Measurement> measurements;

    /**
     * No-argument constructor that ORMLite uses when reading rows; reachability stays 0 here until
     * set.
     */
    public LoggerDeployment() {
    }

    /**
     * Each value goes through its setter, so area and device are cast to Area and Logger, and the
     * GeoPoint overload of setCoord copies the coordinate into the two columns.
     */
    public LoggerDeployment(Area area, Logger device, GeoPoint coord, Date deployTime) {
        setArea(area);
        setDevice(device);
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

    @Override
    public Date getDeployTime() {
        return deployTime;
    }

    @Override
    public void setDeployTime(Date nonNullDate) {
        this.deployTime = nonNullDate;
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
     * @deprecated Use {@link #getCoord()} instead
     */
    @Deprecated
    public double getLatitude() {
        return latitude;
    }

    /**
     * @deprecated Use {@link #setCoord(GeoCoord)} instead
     */
    @Deprecated
    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    @Override
    public void setLat(double lat) {
        this.latitude = lat;
    }

    /**
     * @deprecated Use {@link #getCoord()} instead
     */
    @Deprecated
    public double getLongitude() {
        return longitude;
    }

    /**
     * @deprecated Use {@link #setCoord(GeoCoord)} instead
     */
    @Deprecated
    public void setLongitude(double lon) {
        this.longitude = lon;
    }

    @Override
    public void setLon(double lon) {
        this.longitude = lon;
    }

    @Override
    public GeoCoord getCoord() {
        // Builds a new GeoCoord on each call, so changing the returned object does not change the
        // stored latitude and longitude.
        return new GeoCoord(this.latitude, this.longitude);
    }

    @Override
    public void setCoord(GeoCoord coord) {
        // Copies both parts through setLat and setLon; a null coord throws NullPointerException
        // before either column changes.
        setLat(coord.getLat());
        setLon(coord.getLon());
    }

    public void setCoord(GeoPoint coord) {
        setLat(coord.getLat());
        setLon(coord.getLon());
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
        // gpsQuality is a primitive int column, so passing null throws NullPointerException on
        // unboxing, and getGpsQuality returns 0 when nothing was set.
        this.gpsQuality = gpsQuality;
    }

    /**
     * New objects start with an empty comment rather than null; a row loaded from the database
     * takes whatever the column holds.
     */
    @DatabaseField
    private String comment = "";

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
        // Delegates to the private lookup further down, so the result is the first LoggerPicture
        // or null.
        return getLoggerPicture();
    }

    public Double getDbEnv() {
        return dbEnv;
    }

    /**
     * dbEnv is stored as a primitive double, so a null argument throws NullPointerException on
     * unboxing and the getter never returns null.
     */
    public void setDbEnv(Double dbEnv) {
        this.dbEnv = dbEnv;
    }

    // Not implemented, always returns false
    @Override
    public boolean wasMovedManually() {
        return false;
    }

    @Override
    public PipeNode2 getPipeNode() {
        return pipeNode;
    }

    @Override
    public void setPipeNode(PipeNode2 pipeNode) {
        // The cast requires the PipeNode entity class; a null node passes through and stores a
        // null foreign key.
        this.pipeNode = (PipeNode) pipeNode;
    }

    @Override
    public void setAntennaConnectorType(AntennaType antennaConnectorType) {
        this.antennaConnectorType = antennaConnectorType;
    }

    @Override
    public AntennaType getAntennaConnectorType() {
        return antennaConnectorType;
    }

    @Override
    public Logger getDevice() {
        return logger;
    }

    @Override
    public void setDevice(Logger2<Date, Date> device) {
        // Any Logger2 that is not a Logger throws ClassCastException here.
        this.logger = (Logger) device;
    }

    public Integer getDeviceId() {
        // Returns null when no logger is attached, otherwise the logger's generated id, which is 0
        // for a Logger not yet saved.
        return logger == null ? null : logger.getId();
    }

    @Override
    public Area getArea() {
        return area;
    }

    /**
     * Sets the area of this deployment.
     * @param area The area to set.
     */
    public void setArea(Area2 area) {
        this.area = (Area) area;
    }

    // Not implemented, always returns false
    @Override
    public boolean updateAreaByCoordinates(Project2<?> project) {
        return false;
    }

    /**
     * @deprecated Use {@link #getDevice()} instead
     */
    @Override
    @Deprecated
    public Logger getLogger() {
        return logger;
    }

    /**
     * @deprecated Use {@link #getDeviceId()} instead
     */
    @Deprecated
    public Integer getLoggerId() {
        return logger == null ? null : logger.getId();
    }

    @Override
    public void setReadOperateStartTime(Date readOperateStartTime) { }

    @Override
    public void setReadOperateStopTime(Date readOperateStopTime) { }

    /**
     * Returns the associated logger picture of this deployment or null if there is none.
     * @return The first associated logger picture of this logger deployment.
     */
    private LoggerPicture getLoggerPicture() {
        // Get reference to foreign collection
        ForeignCollection<LoggerPicture> pics = this.loggerPicture;
        // ORMLite assigns the collection only when the deployment is loaded through a DAO, so an
        // instance built with a constructor has none and gets null here.
        if (pics == null) {
            return null;
        }

        // A closeable iterator holds an open database cursor; closing it in finally releases the
        // cursor on the early return inside the try as well as when the collection is empty.
        CloseableIterator<LoggerPicture> iterator = pics.closeableIterator();
        try {
            // No ordering is declared on this collection, so the first picture is whichever row
            // the query returns first.
            if (iterator.hasNext()) {
                return iterator.next();
            }
        } finally {
            iterator.closeQuietly();
        }
        return null;
    }

    public ForeignCollection<Measurement> getMeasurements() {
        return measurements;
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
    public RepeaterDeployment getRepeaterDeployment() {
        return repeaterDeployment;
    }

    @Override
    public void setRepeaterDeployment(ExtendedDevice repeaterDeployment) {
        // Casts to RepeaterDeployment; this column is set to null when that repeater deployment is
        // deleted, unlike the cascading area and logger columns.
        this.repeaterDeployment = (RepeaterDeployment) repeaterDeployment;
    }

    @Override
    public AlphaDeployment getAlphaDeployment() {
        return alphaDeployment;
    }

    @Override
    public void setAlphaDeployment(LoggerDevice<Date> alphaDeployment) {
        // Casts to AlphaDeployment, so any other LoggerDevice implementation throws
        // ClassCastException; a null clears the link.
        this.alphaDeployment = (AlphaDeployment) alphaDeployment;
    }

    /**
     * Sets the RSSI value.
     * @param rssiValue The new RSSI value.
     */
    @Override
    public void setRssi(int rssiValue) {
        this.rssiValue = rssiValue;
    }

    /**
     * Gets the RSSI value.
     * @return The last RSSI value or 0, if no RSSI value has been set.
     */
    @Override
    public int getRssi() {
        return rssiValue;
    }

    /**
     * Sets the reachability count.
     *
     * <p>Initially set to 5 in {@link #LoggerDeployment(Area, Logger, GeoPoint, Date) constructor}.
     *
     * @param reachabilityCount The new reachability count.
     */
    @Override
    public void setReachabilityCount(int reachabilityCount) {
        // Stored in the unreached column.
        this.unreached = reachabilityCount;
    }

    /**
     * Returns the reachability count.
     *
     * <p>Initially set to 5 in {@link #LoggerDeployment(Area, Logger, GeoPoint, Date) constructor}.
     *
     * @return The reachability count.
     */
    @Override
    public int getReachabilityCount() {
        return unreached;
    }
}
