package eu.alvavan.common.android.zonescan.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

import eu.alvavan.common.android.location.TrackingState;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.gps.AbstractMapFragment;
import eu.alvavan.common.android.ui.gps.GpsControlsFragment;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.controllers.NaviBarController;

/**
 * Test host until ZoneScanActivity compiles: shows the map screen as ZoneScanActivity.initMapFragment
 * builds it and answers its fragments the way ZoneScanActivity does.
 */
public class MapHost extends BaseActivity implements AbstractMapFragment.OnLayerSelectListener,
        MapFragment.MapInteractionListener, GpsControlsFragment.GpsControlsListener,
        LoggerDetailsFragment.CorrelationActionListener {

    ZoneScanMapFragment mapFragment;
    GpsControlsFragment trackingController;
    LoggerDetailsFragment detailsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(UiResources.UiIds.flContent);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        FrameLayout details = new FrameLayout(this);
        details.setId(UiResources.IdRes.fl_details_content);
        root.addView(details, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        mapFragment = (ZoneScanMapFragment) new ZoneScanMapFragment()
                .setSelectedIds(ZonescanResources.MenuRes.zs_map_context_menu, ZonescanResources.MenuRes.map_context_menu)
                .setContextMenuEnabled(true)
                .setNavigationPanel(new NaviBarController())
                .setSelectable(false);
        mapFragment.setShowLabels(false).setLayerTypes(MapElement.PIPE_SEGMENT, MapElement.LOGGER, MapElement.TEXT,
                MapElement.CORRELATION);
        trackingController = new GpsControlsFragment().setEnableGpsTrackingByDefault(false);
        getSupportFragmentManager().beginTransaction()
                .add(UiResources.UiIds.flContent, mapFragment)
                .add(UiResources.UiIds.flContent, trackingController)
                .commitNow();
    }

    @Override
    public void onLayerSelected(Layer layer, int groupId) {
        if (groupId == ZonescanResources.IdRes.Select && detailsFragment == null) {
            detailsFragment = new LoggerDetailsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(UiResources.IdRes.fl_details_content, detailsFragment).commitNow();
        }
    }

    @Override
    public void onMapTouch(MotionEvent m, MapView mapView) {
    }

    @Override
    public void onLayoutReady() {
        mapFragment.zoomToFit();
    }

    @Override
    public void onLocationUpdated(Location location) {
        if (trackingController.getGpsTracker().isTracking()) {
            mapFragment.animateToPosition(LatLongUtils2.fromLocation(location));
        }
    }

    @Override
    public void onMapSelected(TrackingState status) {
        if (status == TrackingState.TRACKING_ENABLED) {
            mapFragment.animateToPosition(trackingController.getGpsTracker().getLatLong());
        }
    }

    @Override
    public Intent getPipeWizardIntent(Integer correlationId) {
        return null;
    }

    @Override
    public Intent getCorrelationFilterIntent(Integer correlationId) {
        return null;
    }

    @Override
    public void openManualCorrelation(Integer correlationId) {
    }
}
