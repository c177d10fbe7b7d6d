/*
 * Lists the four kinds of device in a project.
 */
package eu.alvavan.common.project.deployment;

public enum DeviceType {
	ALPHA,
	REPEATER,
	LOGGER,
	COMMLINK;
}
