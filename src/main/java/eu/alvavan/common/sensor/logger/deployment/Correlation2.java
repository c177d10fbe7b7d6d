package eu.alvavan.common.sensor.logger.deployment;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.geo.GeoCoord;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

/**
 * Base interface for signal correlations.
 */
public interface Correlation2 extends Identifiable {

    /**
     * Returns a representation of the quality of the signal correlation
     * analysis.
     *
     * @return Representation of the quality of the signal correlation analysis.
     */
    double getQuality();

    /**
     * Returns the logger deployment associated with the correlation.
     *
     * @return The logger deployment associated with the correlation
     */
    LoggerDeployment2<?, ?> getLoggerDeployment1();

    /**
     * Returns the ID of the logger deployment associated with the correlation.
     *
     * @return The ID of the logger deployment associated with the correlation.
     */
    Integer getLoggerDeploymentId1();

    /**
     * Returns the second logger deployment associated with the correlation.
     *
     * @return The second logger deployment associated with the correlation
     */
    LoggerDeployment2<?, ?> getLoggerDeployment2();

    /**
     * Returns the ID of the second logger deployment associated with the
     * correlation.
     *
     * @return The ID of the second logger deployment associated with the
     * correlation.
     */
    Integer getLoggerDeploymentId2();

    /**
     * Latitude and longitude are plain doubles, alongside the coordinate object from getCoord.
     */
    double getLatitude();

    double getLongitude();

    /**
     * Returns the distance between the first deployment and the leak.
     *
     * @return The distance between the first deployment and the leak.
     */
    double getDistA();

    /**
     * Returns the distance between the second deployment and the leak.
     *
     * @return The distance between the second deployment and the leak.
     */
    double getDistB();

    /**
     * True if both sound signals where high compressed. Otherwise false.
     *
     * @return True if both sound signals where high compressed. Otherwise
     * false.
     */
    boolean isBothHighCompr();

    /**
     * Location of the correlation result as a coordinate object; setCoord replaces it.
     */
    GeoCoord getCoord();

    /**
     * Curve produced by the correlation analysis.
     */
    DataCurve getCorrelationCurve();

    /**
     * Time position of the correlation maximum; setMaxVal stores the matching value.
     */
    double getMaxTime();

    void setCoord(GeoCoord coord);

    void setDistA(double distA);

    void setDistB(double distB);

    /**
     * The first deployment is the one getDistA measures from, the second the one getDistB measures
     * from.
     */
    void setLoggerDeployment1(LoggerDeployment2<?, ?> deployment);

    void setLoggerDeployment2(LoggerDeployment2<?, ?> deployment);

    void setMaxTime(double maxTime);

    void setMaxVal(double maxVal);

    /**
     * Records whether pipe data was supplied for this correlation.
     */
    void setPipeProvided(boolean pipeProvided);

    void setQuality(double quality);

    /**
     * Sampling rate used for the correlation, stored as a double.
     */
    void setSamplingRate(double smplRate);

}
