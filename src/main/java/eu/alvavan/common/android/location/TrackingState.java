/*
 * Lists the availability and enable states the location tracker reports.
 */
package eu.alvavan.common.android.location;

/**
 * Status of the tracker
 */
public enum TrackingState
{
    TRACKING_ENABLED,
    TRACKING_DISABLED,
    AVAILABLE,
    UNAVAILABLE
}
