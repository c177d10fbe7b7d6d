/*
 * Defines an operating period as a start and stop time.
 */
package eu.alvavan.common.project.deployment;

public interface OperatingPeriod<TI> {

	TI getOperateStartTime();
	
	TI getOperateStopTime();
}
