/*
 * Defines a logger measurement that is linked to a deployment and holds temperature extremes and
 * battery voltage.
 */
package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;

public interface LoggerMeasurement<DT> extends Identifiable {

	DT getMeasStartTime();
	void setMeasStartTime(DT measStartTime);
	void setReadTime(DT readTime);
	
	Deployment<?,?> getDeployment();
	void setDeployment(Deployment<?,?> deployment);
	/**
	 * Returns the deployment's id separately from the deployment object itself.
	 */
	Integer getDeploymentId();
	
	Double getTempMax();
	void setTempMax(Double tempMax);
	
	Double getTempMin();
	void setTempMin(Double tempMin);	
	
	Double getBattVoltage();
	void setBattVoltage(Double battVoltage);
}
