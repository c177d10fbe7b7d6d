/*
 * Shows a GPS tracking button and a blinking centre marker over a map, and passes location and
 * tracking-state changes from a LocationTracker on to the host activity. The tracker is created in
 * onCreate, started once the views are bound, and released on detach. Its status callbacks set the
 * button icon and the marker animation, and decide which prompts to show. If location services are
 * off, an "enable_location" prompt opens the system location settings, and returning from there
 * refreshes the tracker status. The locationPromptPending flag carries across these callbacks, so
 * the next AVAILABLE status can show the follow-up prompt once.
 */
package eu.alvavan.common.android.ui.gps;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import eu.alvavan.common.android.location.LocationTracker;
import eu.alvavan.common.android.location.TrackingState;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.contact.SubFragment;

public class GpsControlsFragment extends SubFragment implements View.OnClickListener,
        LocationTracker.LocationTrackerListener {

    /**
     * Assigned in bindViews; visible and blinking while tracking is enabled, hidden otherwise.
     */
    public ImageView centerGpsIcon;

    public interface GpsControlsListener{
        void onLocationUpdated(final Location location);

        void onMapSelected(TrackingState status);
    }

    private LocationTracker gpsTracker;

    private GpsControlsListener listener;
    private ImageButton gpsButton;
    /**
     * Set when location services are found unavailable; cleared on the next AVAILABLE status.
     */
    private boolean locationPromptPending = false;
    /**
     * Read in onStatusUpdate on each AVAILABLE status, so a change takes effect on the next one.
     * When false, the user is asked through the "enable_tracking" prompt instead, but only if a
     * location prompt was pending.
     */
    private boolean enableGpsTrackingByDefault = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker gets this fragment as its listener, so its callbacks arrive in
        // onStatusUpdate and onLocationUpdate.
        if(getActivity() != null) gpsTracker = new LocationTracker(getActivity(), this);
    }

    public GpsControlsFragment setEnableGpsTrackingByDefault(final boolean enableGpsTrackingByDefault){
        this.enableGpsTrackingByDefault = enableGpsTrackingByDefault;
        return this;
    }

    private void applyDefaultTracking(){
        logger.info("enableGpsTrackingByDefault " + enableGpsTrackingByDefault);
        // Refreshes first so that the status read next reflects the provider state now, not the
        // state from before the pause.
        gpsTracker.refreshStatus();
        TrackingState status = gpsTracker.getStatus();
        if(status == TrackingState.UNAVAILABLE){
            // ask the user to switch on location services
            locationPromptPending = true;
            showProgressMessage("enable_location");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                UiResources.LayoutIds.fragment_map_controls_gps, container, false);

        bindViews(view);

        // Started after bindViews, because status callbacks write to gpsButton and centerGpsIcon.
        gpsTracker.start();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings screen, so the prompt
        // appears again while location stays off.
        applyDefaultTracking();
    }

    private void bindViews(View view){
        gpsButton = (ImageButton) view.findViewById(UiResources.UiIds.bEnableGpsTracking);
        centerGpsIcon = (ImageView) view.findViewById(UiResources.UiIds.ivMapCenterGps);
        gpsButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GpsControlsListener; otherwise attaching fails with
            // a ClassCastException.
            listener = (GpsControlsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Updates are removed before release, and both references are cleared so the detached
        // fragment gets no further callbacks.
        gpsTracker.removeUpdates();
        gpsTracker.release();

        listener = null;
        gpsTracker = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == UiResources.UiIds.bEnableGpsTracking) {
            toggleTracking();
        }
    }

    @Override
    public void onStatusUpdate(TrackingState gpsStatus) {
        logger.info("GPS tracking status in gps fragment: " + gpsStatus.toString());

        // The host is told of every status before the button and marker change.
        if(listener != null) listener.onMapSelected(gpsStatus);

        switch (gpsStatus) {
            case TRACKING_ENABLED:
                setTrackingIndicator(true);
                break;
            case TRACKING_DISABLED:
                setTrackingIndicator(false);
                break;
            case AVAILABLE:
                // Example: services were off, so the flag is true. With the default off, the
                // "enable_tracking" prompt is shown once. With the default on, tracking simply
                // starts below.
                if(locationPromptPending){
                    if(!enableGpsTrackingByDefault){
                        showProgressMessage("enable_tracking");
                    }
                    locationPromptPending = false;
                }
                if(enableGpsTrackingByDefault){
                    gpsTracker.startTracking();
                }
                break;
            case UNAVAILABLE:
                // Sets the flag again and stops tracking, so the AVAILABLE branch handles the
                // moment services come back.
                locationPromptPending = true;
                showToast(getResources().getString(UiResources.StringIds.GPS_Tracking_Not_Available));
                gpsTracker.stopTracking();
                break;
        }
    }

    public void setTrackingIndicator(final boolean enabled) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Returns early when detached, because the drawables come from the activity.
        if(activity == null) return;

        if(enabled) {
            gpsButton.setImageDrawable(activity.getResources().getDrawable(UiResources.DrawableIds.gps_active));
            setMarkerVisibility(centerGpsIcon, View.VISIBLE);
        } else {
            gpsButton.setImageDrawable(activity.getResources().getDrawable(UiResources.DrawableIds.gps));
            setMarkerVisibility(centerGpsIcon, View.INVISIBLE);
        }
    }

    public LocationTracker getGpsTracker(){
        return gpsTracker;
    }

    private void setMarkerVisibility(ImageView marker, int visibility) {
        marker.setVisibility(visibility);

        // VISIBLE starts the blink animation and INVISIBLE clears it; any other value only sets
        // the visibility.
        if(visibility == View.VISIBLE){
            marker.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), UiResources.AnimIds.marker_blink));
        } if(visibility == View.INVISIBLE){
            marker.clearAnimation();
            marker.setVisibility(visibility);
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        if(listener != null) listener.onLocationUpdated(location);
    }

    @Override
    public void onFinished(String tag) {
        super.onFinished(tag);
        switch (tag){
            case "enable_location":
                // Uses request code 0; onActivityResult refreshes the status whatever the code or
                // result.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                break;
            case "enable_tracking":
                // Reached only when the user confirms the prompt that onStatusUpdate shows when
                // the default is off.
                gpsTracker.startTracking();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gpsTracker.refreshStatus();
    }

    @Override
    public void onSkipped(String tag) {
        super.onSkipped(tag);
        switch (tag){
            case "enable_location":
                break;
        }
    }

    /**
     * Acts only on UNAVAILABLE and AVAILABLE; on any other status the click does nothing. When
     * AVAILABLE, it flips tracking: it stops if tracking is running and starts otherwise.
     */
    public void toggleTracking(){
        if(gpsTracker != null){
            switch (gpsTracker.getStatus()){
                case UNAVAILABLE:
                    showToast(getResources().getString(UiResources.StringIds.GPS_Tracking_Not_Available));
                    gpsTracker.stopTracking();
                    break;
                case AVAILABLE:
                    if(gpsTracker.isTracking()){
                        gpsTracker.stopTracking();
                    }else{
                        gpsTracker.startTracking();
                    }
                    break;
            }
        }
    }

    /**
     * Like toggleTracking, but it never stops a running tracker while AVAILABLE. It does nothing
     * when the tracker is null, that is, before onCreate or after onDetach.
     */
    public void startTrackingIfAvailable(){
        if(gpsTracker != null){
            switch (gpsTracker.getStatus()){
                case UNAVAILABLE:
                    showToast(getResources().getString(UiResources.StringIds.GPS_Tracking_Not_Available));
                    gpsTracker.stopTracking();
                    break;
                case AVAILABLE:
                    gpsTracker.startTracking();
                    break;
            }
        }
    }

}
