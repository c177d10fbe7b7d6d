/*
 * Defines a device placed at a geographic point, with position, area, comment, picture, GPS
 * quality, and deploy, collect and last-data times.
 */
package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.geo.GeoPoint;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

public interface Deployment<D extends Device<DT>, DT> extends GeoPoint, Identifiable {

	String getComment();
	void setComment(String comment);
	
	D getDevice();
	void setDevice(D device);
	
	String getPosition();
	void setPosition(String position);
	
	Area2 getArea();
	
	DT getCollectTime();
	void setCollectTime(DT collectTime);
	
	DT getLastDataRcvd();
	Integer getGpsQuality();
	void setGpsQuality(Integer gpsQuality);
	
	Picture getPicture();
	
	void setLat(double lat);
	void setLon(double lon);
	GeoCoord getCoord();
	void setCoord(GeoCoord coord);
	/**
	 * Given the project, assigns the deployment's area from its current coordinates. The boolean
	 * result is left to implementations.
	 */
	boolean updateAreaByCoordinates(Project2<?> project);
	
	DT getDeployTime();
	void setDeployTime(DT deployTime);
	
	int getReachabilityCount();
	/**
	 * Both signal defaults ignore writes and report an RSSI of 0, so implementations that track
	 * these values must override the pair.
	 */
	default void setReachabilityCount(int count) {}
	
	default int getRssi() { return 0; }
	default void setRssi(int rssi) {}
	
	boolean wasMovedManually();
}
