/*
 * Records a located, dated and commented event inside an Area, with a status whose column default
 * is INVESTIGATION. The position is stored as separate latitude and longitude columns and
 * exchanged as a GeoCoord through getCoord and setCoord. The area link is required, and deleting
 * the area deletes its events.
 */
package eu.alvavan.common.android.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import eu.alvavan.common.event.EventStatus;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.data.project.annotation.AnnotatedEntry;

import java.util.Date;

@DatabaseTable
public class Event implements AnnotatedEntry {

    @DatabaseField(generatedId=true)
    private int id;
    @DatabaseField
    private String comment;
    @DatabaseField(canBeNull = false)
    private double latitude;
    @DatabaseField(canBeNull = false)
    private double longitude;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date createdTime;
    /**
     * The column default is the enum constant's name as text, because ORMLite stores enums by
     * name.
     */
    @DatabaseField(canBeNull = false, defaultValue="INVESTIGATION")
    private EventStatus status;
    @DatabaseField(canBeNull = false, columnDefinition = "integer references area(id) on delete cascade", foreign=true)
    private Area area;
    
    public Event() {
    }

    /**
     * Sets each field through its setter. A null coord throws NullPointerException, because
     * setCoord reads it, and an area that is not this package's Area fails the cast in setArea.
     */
    public Event(Area area, GeoCoord coord, Date created, String comment, EventStatus status) {
    	this.setArea(area);
    	this.setCoord(coord);
    	this.setCreated(created);
    	this.setComment(comment);
    	this.setStatus(status);
	}
    
	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Built anew on each call, so editing the result does not change this event.
	 */
	@Override
	public GeoCoord getCoord() {
		return new GeoCoord(this.latitude, this.longitude);
	}

	public void setCoord(GeoCoord coord) {
		this.setLatitude(coord.getLat());
    	this.setLongitude(coord.getLon());
	}

	@Override
	public Date getCreated() {
		return createdTime;
	}

	public void setCreated(Date created) {
		this.createdTime = created;
	}

	@Override
	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}

	public void setArea(Area2 area) {
		this.area = (Area) area;
	}

	@Override
	public Area getArea() {
		return area;
	}
}
