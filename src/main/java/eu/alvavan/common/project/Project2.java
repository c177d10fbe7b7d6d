/*
 * Defines the project contract, meaning name, areas, operating type, sound velocity, time zone and
 * last calculation run, plus shared device limits.
 */
package eu.alvavan.common.project;

import eu.alvavan.common.data.entity.Identifiable;
import eu.alvavan.common.data.entity.OperatingType;

import java.util.Collection;

/**
 * Base interface for Projects.
 */
public interface Project2<DT> extends Identifiable {
	
	/**
	 * Interface fields are implicitly public static final. The minimum and maximum pairs below
	 * bound logger, repeater and commlink temperatures, and the device and area counts.
	 */
	static final Double minTempLogger = Double.valueOf(-30.0);
	static final Double maxTempLogger = Double.valueOf(70.0);
	
	static final Double minTempRepeater = Double.valueOf(-30.);
	static final Double maxTempRepeater = Double.valueOf(70.0);
	
	/**
	 * Double.valueOf(-30) widens the int, so all three minimum temperatures equal -30.0.
	 */
	static final Double minTempCommlink = Double.valueOf(-30);
	static final Double maxTempCommlink = Double.valueOf(70.0);
	
	static final Integer loggerMinRepeaters = Integer.valueOf(2);
	static final Integer loggerMaxRepeaters = Integer.valueOf(4);
	
	static final Integer repeaterMinLoggers = Integer.valueOf(2);
	static final Integer repeaterMaxLoggers = Integer.valueOf(4);
	
	static final Integer alphaMinLoggers = Integer.valueOf(3);
	static final Integer alphaMaxLoggers = Integer.valueOf(6);
	
	static final Integer commlinkMinRepeaters = Integer.valueOf(3);
	static final Integer commlinkMaxRepeaters = Integer.valueOf(6);
	
	static final Integer loggerMinAreas = Integer.valueOf(4);
	static final Integer loggerMaxAreas = Integer.valueOf(8);
	static final Integer repeaterMinAreas = Integer.valueOf(4);
	static final Integer repeaterMaxAreas = Integer.valueOf(8);
	
	static final Integer minAreaCount = Integer.valueOf(1);
	static final Integer maxAreaCount = Integer.valueOf(2);
	
	String getName();
	void setName(String name);

	Collection<? extends Area2> getAreas();
	
	OperatingType getOperatingType();
	void setOperatingType(OperatingType operatingType);
	
	DT getLastCalculationRun();
	void setLastCalculationRun(DT lastCalcRun);
	
	/**
	 * This default does nothing, so implementations that must react to a new calculation run have
	 * to override it.
	 */
	default void onCalculationRun(DT calcRun) {
	}	
	
	double getSoundVelocity();
	
	String getTimeZoneId(); 
	
	/**
	 * Projects are writable unless an implementation overrides this.
	 */
	default boolean isReadOnly() {
		return false;
	}
}
