/*
 * Watches the device's GPS and network location providers and reports availability and position
 * changes to one registered listener. start() clears any earlier registration, checks whether
 * either provider is enabled, registers this object for updates from each enabled provider and
 * seeds lastLocation from their last known fixes. Later fixes arrive through onLocationChanged and
 * are merged with lastLocation by pickBetterLocation before being forwarded. Provider enable,
 * disable and status callbacks recompute the status and send it. removeUpdates() stops the
 * provider callbacks and release() drops the listener, while startTracking and stopTracking only
 * set the tracking flag and send a status.
 */
package eu.alvavan.common.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import eu.alvavan.common.android.map.util.LatLongUtils2;

import org.mapsforge.core.model.LatLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the device location using the GPS and network providers
 */
public class LocationTracker implements LocationListener {

    /**
     * start() reads the network fix before the GPS fix, but neither provider wins by name;
     * pickBetterLocation decides between their fixes.
     */
    private final static String FALLBACK_PROVIDER = LocationManager.NETWORK_PROVIDER;
    private final static String MAIN_PROVIDER = LocationManager.GPS_PROVIDER;

    //time difference in ms after which a location counts as significantly newer or older
    private final static long TWO_MINUTES = 120000L;
    //accuracy difference in meters after which a location counts as significantly less accurate
    private final static int SIGNIFICANT_ACCURACY_DISTANCE = 200;

	/**
	 * Holds the last result of queryProviderStatus(), so it is only ever AVAILABLE or UNAVAILABLE;
	 * it stays UNAVAILABLE until start() or refreshStatus() runs.
	 */
	private TrackingState status = TrackingState.UNAVAILABLE;
	
	/**
	 * Single receiver of status and location callbacks; it is null after release(), and
	 * notifications are then skipped.
	 */
	private LocationTrackerListener listener = null;
	
	/**
	 * Best fix seen so far; it is null until start() finds a last known location or the first
	 * update arrives.
	 */
	private Location lastLocation;

    /**
     * Set by startTracking and stopTracking and read only by isTracking; it does not gate any
     * notification.
     */
    private boolean tracking;
	
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private LocationManager locationManager;

    /**
	 * Listener for GPS status updates
	 */
	public interface LocationTrackerListener
	{				
		/**
		 * Called when tracker status has been updated
		 *
		 * @param status - the new status
		 */
		public void onStatusUpdate(TrackingState status);

        /**
         * Called when there is a new location
         *
         * @param location - new location
         */
        public void onLocationUpdate(Location location);
	}

	/**
	 * Start listener for GPS status updates
	 *
	 * @param context - Android context
	 * @param listener - the listener for updates
	 */
	public LocationTracker(Context context, LocationTrackerListener listener)
	{
        // The manager is looked up once and reused, so removeUpdates(this) matches the
        // registrations made in start().
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        this.listener = listener;
		
		log.info("GpsManager onCreate instance :" + toString() + " with the context " + context.toString());
	}

    /**
     * Enables notifications of the tracker status etc
     */
    public void startTracking() {
        tracking = true;

        notifyStatus(TrackingState.TRACKING_ENABLED);
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
	 * Notify listener about a new status (if one was registered)
	 * 
	 * @param newStatus		the new status
	 */
	private void notifyStatus(TrackingState newStatus)
	{
		// Messages are dropped, not queued, while no listener is set.
		if (listener != null)
		{
            log.info("GpsManager status " + newStatus);
			listener.onStatusUpdate(newStatus);
        }
	}

    private void notifyLocation(Location location)
    {
        if (listener != null)
        {
            listener.onLocationUpdate(location);
        }
    }
	
	/**
	 * Halt status / location notifications to the listener
	 */
    public void stopTracking() {
        tracking = false;
        notifyStatus(TrackingState.TRACKING_DISABLED);
    }

    /**
	 * Halt location updates from GPS
	 */
	public void removeUpdates()
	{
        log.info("GpsManager Stop location updates");
		if (locationManager != null)
		{
            locationManager.removeUpdates(this);
        }
	}
	
	/**
	 * We no longer need this manager - clean up all references
	 */
	public void release()
	{
        log.info("GpsManager onDestroy instance :" + toString());

		// Only the listener is cleared; provider registrations stay until removeUpdates() is
		// called, and later callbacks still update status and lastLocation without notifying
		// anyone.
		listener = null;

	}


    /**
	 * Start the manager by requesting location updates from the enabled providers
	 */
	public void start()
	{
		try 
        {
            log.info("GpsManager Start location updates");

			// Clears registrations from an earlier start() before registering again.
			locationManager.removeUpdates(this);

			//update status immediately
            status = queryProviderStatus();

			// When neither provider is enabled, no updates are requested and lastLocation keeps
			// its previous value.
			if (status == TrackingState.AVAILABLE)
            {
                Location netLocation = requestProviderLocation(FALLBACK_PROVIDER);
                Location gpsLocation =  requestProviderLocation(MAIN_PROVIDER);

                // Example: a GPS fix 90 s older than the network fix is not significantly older,
                // so accuracy decides; if neither provider has a last known fix, lastLocation is
                // left unchanged.
                if (gpsLocation != null && netLocation != null) {
                    lastLocation = pickBetterLocation(gpsLocation, netLocation);
                } else if (gpsLocation != null) {
                    lastLocation = gpsLocation;
                } else if (netLocation != null) {
                    lastLocation = netLocation;
                }
			}
			
			//overwrite status with a new report
            log.info("GpsManager Provider status " + status + " current location " + lastLocation);
            // The status is sent even when UNAVAILABLE, so the listener learns that nothing was
            // registered.
            notifyStatus(status);
			
		}
		catch (Exception e) {
            // Any exception, for example from a provider call, is only logged; status may already
            // hold the new value even though no notification was sent.
            log.error("Error starting location service " + e.getMessage());
		}
	}

	
	/**
	 * Find if the provider is enabled or not
     *
     * @return whether located is available
	 */
	private TrackingState queryProviderStatus()
	{
        // One enabled provider is enough for AVAILABLE.
        boolean gpsEnabled  = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !netEnabled) {
            return TrackingState.UNAVAILABLE;
        }

		return TrackingState.AVAILABLE;
	}
		
	/**
	 * Get the current GPS status
	 * 
	 * @return the current tracking state
	 */
	public TrackingState getStatus()
	{
		return status;
	}

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return the better of both locations
     */
    private Location pickBetterLocation(Location location, Location currentBestLocation)
    {
        Location goodLocation;
        if( currentBestLocation == null )
        {
            // A new location is always better than no location
            goodLocation = location;
        }
        else
        {

            //Obtain better of both locations
            boolean useNew = true;
            // Check whether the new location fix is newer or older
            long age = location.getTime() - currentBestLocation.getTime();
            // Age is in milliseconds from Location.getTime(); a gap of more than 120000 ms in
            // either direction decides the result without looking at accuracy.
            boolean isSignificantlyNewer = age > TWO_MINUTES;
            boolean isSignificantlyOlder = age < -TWO_MINUTES;
            boolean isNewer = age > 0;

            if (isSignificantlyNewer)
            {
                //use new
                useNew = true;
            }
            else if (isSignificantlyOlder)
            {
                //use old
                useNew = false;
            }
            else
            {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                //positive number means new location has worse accuracy then old one!
                boolean isLessAccurate = accuracyDelta > 0f;
                // The int cast truncates, so a gap below one metre, such as 20.6 against 20.0
                // giving 0, counts as neither more nor less accurate.
                boolean isMoreAccurate = accuracyDelta < 0f;
                boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DISTANCE;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // A more accurate fix wins even when it is up to two minutes older. Worked case:
                // new fix 30 s newer, accuracy 50 m against 20 m, delta 30, so it is less
                // accurate; it is kept only if both share a provider, because 30 is within 200,
                // and with different providers the old fix stays.
                if (isMoreAccurate)
                {
                    //use new cause it's more accurate
                    useNew = true;
                }
                else if (isNewer && !isLessAccurate)
                {
                    //use new coz it's newer and not less accurate
                    useNew = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                {
                    //use new coz it's newer and not significantly less accurate and from the same provider
                    useNew = true;
                }
                else
                {
                    //keep old one
                    useNew = false;
                }
            }


            if (useNew) {
                goodLocation = location;

            } else {
                goodLocation = currentBestLocation;
            }
        }

        return goodLocation;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null and one non-null do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private Location requestProviderLocation(String provider) {
        Location location = null;
        // A disabled provider gets no registration and yields null.
        if (locationManager.isProviderEnabled(provider)) {
            // Zero minimum time and zero distance ask for every update the provider produces.
            locationManager.requestLocationUpdates(provider, 0L, 0.0F, this);
            //for decent last know position
            location = locationManager.getLastKnownLocation(provider);
        } else {
            log.info("GpsManager location provider not supported: " + provider);
        }
        return location;
    }

    /**
     * Get the current location as LatLong
     *
     * @return the current position
     */
	public LatLong getLatLong()
	{
		// lastLocation may still be null here when no fix has been seen.
		return LatLongUtils2.fromLocation(lastLocation);
	}

    public void refreshStatus() {
        // Runs on every provider callback, so each enable, disable or status change reports the
        // recomputed state even when it did not change.
        status = queryProviderStatus();
        notifyStatus(status);
    }


    @Override
    public void onLocationChanged(Location loc)
    {
        //pick best location
        lastLocation = pickBetterLocation(loc, lastLocation);

        if (lastLocation != null) {
            notifyLocation(lastLocation);
        }
    }


    /**
     * LocationListener - provider status changed
     *
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     *      int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
        // The provider's own status code and extras are ignored; only whether the providers are
        // enabled is checked again.
        refreshStatus();
    }


    /**
     * LocationListener - provider status changed
     *
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
        refreshStatus();
    }

    /**
     * LocationListener - provider status changed
     *
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
        refreshStatus();
    }

}
