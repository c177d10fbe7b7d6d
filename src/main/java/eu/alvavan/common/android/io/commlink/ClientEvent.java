/*
 * Coarse outcome categories that CommlinkClient attaches to each link status callback.
 */
package eu.alvavan.common.android.io.commlink;

public enum ClientEvent {
	PROGRESS, FOUND, SUCCESS, FAILURE, WAKEUP
}
