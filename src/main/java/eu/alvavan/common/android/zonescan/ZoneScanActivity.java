/*
 * Base activity for the app's screens with a navigation drawer. It routes drawer and options-menu
 * choices to fragments, dialogs and the MainActionHelper, and it receives the callbacks of the
 * map, the GPS controls, the chooser dialogs and the setup fragments. Most selection changes
 * (project, area, measurement period) are written to the SelectionModel singleton and then applied
 * by relaunching the app instead of updating views in place. selectedIndex records which drawer
 * item owns the screen, and that decides whether the options menu groups are shown. The map and
 * its GPS controls are only created in initMapFragment, and the GPS callbacks do nothing before
 * that has run.
 */
package eu.alvavan.common.android.zonescan;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.alvavan.common.android.share.ShareIntentHelper;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.location.TrackingState;
import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.map.util.MapElement;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.dialogs.AreaChooserDialog;
import eu.alvavan.common.android.ui.dialogs.MapChooserDialog;
import eu.alvavan.common.android.ui.commlink.setup.MapDownloadFragment;
import eu.alvavan.common.android.ui.commlink.setup.MapFileListFragment;
import eu.alvavan.common.android.ui.fragments.ContactDeviceFragment;
import eu.alvavan.common.android.ui.fragments.StatusFragment;
import eu.alvavan.common.android.ui.contact.SubFragment;
import eu.alvavan.common.android.ui.correlation.CorrelationFilterActivity;
import eu.alvavan.common.android.ui.navigation.NavigationDrawerActivity;
import eu.alvavan.common.android.ui.navigation.NavigationPanel;
import eu.alvavan.common.android.ui.navigation.measurement.MeasurementPeriodsFragment;
import eu.alvavan.common.android.ui.main.actions.MainActions;
import eu.alvavan.common.android.ui.gps.AbstractMapFragment;
import eu.alvavan.common.android.ui.gps.GpsControlsFragment;
import eu.alvavan.common.android.ui.gps.MapFragment;
import eu.alvavan.common.android.ui.support.SupportDialog;
import eu.alvavan.common.android.ui.upload.AccountSettingsActivity;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.zonescan.correlation.ManualCorrelationActivity;
import eu.alvavan.common.android.zonescan.fragments.LoggerDetailsFragment;
import eu.alvavan.common.android.zonescan.fragments.ZoneScanMapFragment;
import eu.alvavan.common.android.zonescan.dialogs.ProjectChooserDialog;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.android.zonescan.setup.AddLoggersFragment;
import eu.alvavan.common.android.zonescan.setup.LoggerSetFragment;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.DeviceType;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;
import eu.alvavan.common.units.UnitFormatter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * Abstract base class for zonescan app activities with navigation drawer menu.
 */
public abstract class ZoneScanActivity extends NavigationDrawerActivity implements
        MainActions.Listener,
        AreaChooserDialog.OnAreaSelectedListener,
        ContactDeviceFragment.ContactStatusListener,
        GpsControlsFragment.GpsControlsListener,
        AbstractMapFragment.OnLayerSelectListener,
        MapFragment.MapInteractionListener,
        MeasurementPeriodsFragment.MeasurementPeriodListener,
        ProjectChooserDialog.ProjectSelectionListener,
        LoggerDetailsFragment.CorrelationActionListener,
        AddLoggersFragment.ScanListener,
        LoggerSetFragment.LoggerSetListener {

    /**
     * Created anew each time the contact-logger drawer item is chosen. showStatusText writes to it
     * and does nothing while it is null.
     */
    protected StatusFragment loggerFragment;
    /**
     * Null until initMapFragment runs. The menu, layout and GPS callbacks check it before use.
     */
    protected MapFragment mapFragment;
    protected GpsControlsFragment trackingController;

    protected MainActionHelper actionHelper;
    /**
     * Kept so that onBackPressed can tell when the map file list is on screen and restart the app
     * instead of going back.
     */
    private MapFileListFragment mapDownloadFragment;
    /**
     * Points to the most recently created setup screen, and onActivityResult forwards every result
     * to it.
     */
    private AddLoggersFragment setupFragment;
    /**
     * Replaced whenever it is not visible, and set back to null only after a visible instance has
     * been removed.
     */
    private LoggerDetailsFragment detailsFragment;

    /**
     * The unit system and actionHelper are set before any screen is shown, because later menu and
     * drawer handlers rely on them. When no area is selected yet, the areas navigation item is
     * selected right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setMenuVisible(true);
        // Starting on the default item makes isCurrentFragment true, so the dialog items keep the
        // options menu visible on the first screen.
        selectedIndex = this.getDefaultMenuItemId();
        UnitFormatter.getInstance().setUnitSystem(PrefsHelper.getUnitSystem(this));
        this.actionHelper = new MainActionHelper(this, getFragmentManager());
        if (SelectionModel.getInstance().getAreaId() == null)
            selectNavigationItem(ZonescanResources.IdRes.areas);
    }

    /**
     * The four menu resources are added after the parent's items. onPrepareOptionsMenu later hides
     * their groups whenever menuVisible is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(ZonescanResources.MenuRes.map_menu, menu);
        getMenuInflater().inflate(ZonescanResources.MenuRes.recalculate_menu, menu);
        getMenuInflater().inflate(ZonescanResources.MenuRes.upload_menu, menu);
        getMenuInflater().inflate(ZonescanResources.MenuRes.im_export_menu, menu);
        return true;
    }

    /**
     * Handled items return true. The map download, map selection and device-number items, as well
     * as unknown items, fall through to the parent's handler and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == ZonescanResources.IdRes.recalculate_measurements) {
            actionHelper.showSampleDialog(getFragmentManager());
            return true;
        } else if (itemId == ZonescanResources.IdRes.recalculate_meas_periods) {
            actionHelper.startRecalculation(SelectionModel.getInstance().getProjectId(), true);
            return true;
        } else if (itemId == ZonescanResources.IdRes.upload_menu) {
            // Uploads need all four server settings. Without them, a snackbar offers to open the
            // account settings instead of the upload dialog.
            if (hasServerSettings()) {
                // The stored password is encoded for the device once. The 'server.password.hashed'
                // flag is set right after the write, so later uploads skip this block and never
                // encode the already encoded value a second time.
                if (!AppSettings.getBooleanPreference(this, "server.password.hashed")) {
                    String password = AppSettings.getStringPreference(this, "server.password");
                    AppSettings.putStringPreference(this, "server.password",
                            LoggerUtils.encodeForDevice(this, password));
                    PreferenceHelper.setBooleanPref(this, "server.password.hashed", true);
                    logger.info("password is hashed successfully");
                }
                actionHelper.showUploadDialog(getFragmentManager());
            } else {
                showAccountSettingsSnackbar();
            }
            return true;
        } else if (itemId == ZonescanResources.IdRes.emailScreenshot) {
            String deviceSet = searchCommlink();
            actionHelper.emailScreenshot(deviceSet);
            return true;
        } else if (itemId == ZonescanResources.IdRes.download_sample) {
            actionHelper.downloadSample();
            return true;
        } else if (itemId == ZonescanResources.IdRes.download_map) {
            showMapDownloader();
        } else if (itemId == ZonescanResources.IdRes.map_selection) {
            showMapSelection();
        } else if (itemId == ZonescanResources.IdRes.emailDeployments) {
            String deviceSet = searchCommlink();
            actionHelper.showEmailMeasurementsDialog(getFragmentManager(), deviceSet);
            return true;
        } else if (itemId == ZonescanResources.IdRes.share_measurements) {
            String deviceSet = searchCommlink();
            actionHelper.showShareDialog(getFragmentManager(), deviceSet);
            return true;
        } else if (itemId == ZonescanResources.IdRes.share_devicesets) {
            String deviceSet = searchCommlink();
            actionHelper.showEmailDialog(getFragmentManager(), deviceSet);
            return true;
        } else if (itemId == ZonescanResources.IdRes.emailMeasurementsCSV) {
            String deviceSet = searchCommlink();
            actionHelper.showEmailMeasurementsDialog(getFragmentManager(), deviceSet);
            return true;
        } else if (item.getItemId() == ZonescanResources.IdRes.show_device_numbers_map) {
            if (mapFragment != null && mapFragment.isVisible()) {
                mapFragment.setShowLoggerNumbers(!mapFragment.isShowLoggerNumbers());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the logger set list.
     */
    protected void closeDrawer() {
        showFragment(new LoggerSetFragment(), false, false);
    }

    /**
     * The new setup fragment replaces any earlier one in setupFragment, so scan results delivered
     * to onActivityResult reach the screen that is currently shown.
     */
    @Override
    public void onAddLoggersRequested(Integer loggerSetId) {
        setupFragment = new AddLoggersFragment();
        setupFragment.selectLoggerSet(loggerSetId);
        showFragment(setupFragment, true, false);
    }

    /**
     * Starts a barcode scan through the ZXing integrator, limited to the apps from
     * PreferenceHelper.getBarcodeFormats. The result comes back through onActivityResult and on to
     * setupFragment.
     */
    @Override
    public void startScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setTargetApplications(((PreferenceHelper.getBarcodeFormats())));
        intentIntegrator.initiateScan();
    }

    /**
     * While a setup fragment exists, it receives every activity result, including request codes
     * that have nothing to do with scanning.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // request 1: the user let Bluetooth on for a share, so the share waiting for it goes out
        if (requestCode == 1 && resultCode != RESULT_CANCELED) ShareIntentHelper.getInstance().sendPendingIntent(this);
        // conditionally pass result to setup fragment
        if (setupFragment != null) {
            setupFragment.onScanResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Dialog items (projects, areas, help) check the previous item again and leave selectedIndex
     * unchanged, because the screen behind the dialog stays. Screen items and unknown items become
     * the new selectedIndex. Settings checks the previous item again but still takes over
     * selectedIndex, and onSettingsReturn does nothing here unless a subclass overrides it.
     */
    @Override
    public void onDrawerItemSelected(MenuItem item) {
        logger.info("menu item '{} ' selected", item.getTitle());
        // dialogs keep the current selection, all other items become the selected one
        boolean resetIndex = false;
        final int itemId = item.getItemId();
        if (itemId == ZonescanResources.IdRes.projects) {
            // Reads selectedIndex before it could change, so the menu visibility matches the
            // screen that stays behind the dialog.
            setMenuVisible(isCurrentFragment());
            checkNavigationItem(selectedIndex);
            new ProjectChooserDialog(this).setListener(this).show();
        } else if (itemId == ZonescanResources.IdRes.areas) {
            setMenuVisible(isCurrentFragment());
            checkNavigationItem(selectedIndex);
            new AreaChooserDialog(this).setListener(this).show();
        } else if (itemId == ZonescanResources.IdRes.loggersets) {
            closeDrawer();
            resetIndex = true;
        } else if (itemId == ZonescanResources.IdRes.contactlogger) {
            ContactDeviceFragment contactFragment = new ContactDeviceFragment();
            contactFragment.setDeviceType(DeviceType.LOGGER);
            // The fresh StatusFragment is attached as a sub-fragment of the contact screen so that
            // showStatusText can reach it.
            loggerFragment = new StatusFragment();
            showFragment(contactFragment, false, false, new SubFragment[] {loggerFragment});
            resetIndex = true;
        } else if (itemId == ZonescanResources.IdRes.settings) {
            checkNavigationItem(selectedIndex);
            onSettingsReturn();
            resetIndex = true;
        } else if (itemId == ZonescanResources.IdRes.help) {
            setMenuVisible(isCurrentFragment());
            checkNavigationItem(selectedIndex);
            new SupportDialog(this, searchCommlink()).show();
        } else {
            resetIndex = true;
        }
        if (resetIndex)
            selectedIndex = itemId;
    }

    /**
     * True while the default drawer item is selected, for example right after onCreate.
     */
    protected boolean isCurrentFragment() { return selectedIndex == getDefaultMenuItemId(); }

    @Override
    public void showMapDownloader() {
        setActionBarTitleRes(ZonescanResources.StringIds.Download_New_Maps);
        mapDownloadFragment = new MapFileListFragment();
        showFragment(mapDownloadFragment, true, false);
    }

    @Override
    public void onDownloadRequested(MapItem mapItem) {
        MapDownloadFragment downloadFragment = new MapDownloadFragment();
        downloadFragment.setMapItem(mapItem);
        setActionBarTitleRes(ZonescanResources.StringIds.Downloading_Map);
        showFragment(downloadFragment, false, false);
    }

    @Override
    public void onDownloadFinished() {
        restartApp();
    }

    /**
     * Creates the map fragment with its GPS controls and adds it to the main view.
     */
    protected void initMapFragment() {
        this.setMenuVisible(true);
        // The navigation panel comes from the subclass through checkMapAvailability. Only pipe
        // segments, loggers, text and correlations are layer types, labels are off and map
        // elements cannot be selected.
        mapFragment = new ZoneScanMapFragment()
                .setSelectedIds(new Integer[] {ZonescanResources.MenuRes.zs_map_context_menu,
                        ZonescanResources.MenuRes.map_context_menu})
                .setContextMenuEnabled(true)
                .setNavigationPanel(checkMapAvailability())
                .setContextMenuEnabled(true).setSelectable(false).setShowLabels(false)
                .setLayerTypes(MapElement.PIPE_SEGMENT, MapElement.LOGGER, MapElement.TEXT,
                        MapElement.CORRELATION);

        // GPS tracking starts disabled. The controller is shown as a sub-fragment of the map, so
        // the GPS callbacks below can use both fields together.
        trackingController = new GpsControlsFragment()
                .setEnableGpsTrackingByDefault(false);

        showFragment(mapFragment, false, false, new SubFragment[] {trackingController});
    }

    @Override
    public void onDownloadAborted() {
        Timer delayTimer = new Timer();
        TimerTask restartTask = new TimerTask() {
            @Override
            public void run() {
                // work on the UI thread
                runOnUiThread(() -> restart());
            }

            private void restart() {
                restartApp();
            }
        };
        delayTimer.schedule(restartTask, 1000);
    }

    /**
     * Adjusts menu item visibility according to the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The findItem results are used without null checks, so these four ids must exist in the
        // inflated menus.
        MenuItem mapMenu = menu.findItem(ZonescanResources.IdRes.map_menu);
        MenuItem recalculateMenu = menu.findItem(ZonescanResources.IdRes.recalculate_menu);
        MenuItem uploadMenu = menu.findItem(ZonescanResources.IdRes.upload_menu);
        MenuItem imExportMenu = menu.findItem(ZonescanResources.IdRes.im_export);

        // show only while the menu is enabled
        mapMenu.setVisible(menuVisible);

        imExportMenu.setVisible(menuVisible);
        recalculateMenu.setVisible(menuVisible);
        uploadMenu.setVisible(menuVisible);

        // The title only changes while the map is visible. Otherwise the item keeps the last title
        // it was given.
        MenuItem deviceNumbers = menu.findItem(ZonescanResources.IdRes.show_device_numbers_map);
        if (deviceNumbers != null && mapFragment != null && mapFragment.isVisible()) {
            String title;
            if (mapFragment.isShowLoggerNumbers()) {
                title = getResources().getString(ZonescanResources.StringIds.Hide_device_numbers);
            } else {
                title = getResources().getString(ZonescanResources.StringIds.Show_device_numbers);
            }
            deviceNumbers.setTitle(title);
        }
        return true;
    }

    /**
     * If the layout is ready, do work on layout elements.
     */
    @Override
    public void onLayoutReady() {
        // Fits the map on every layout-ready call while a map fragment exists.
        if (mapFragment != null)
            mapFragment.zoomToFit();

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is removed after use, so the details fragment opens only once per launch
            // intent and not again on later layout passes.
            boolean hasDetailsFragmentExtra = intent.hasExtra("showDetailsFragment");
            boolean showDetailsFragmentIntent = intent.getBooleanExtra("showDetailsFragment", false);
            if (hasDetailsFragmentExtra && showDetailsFragmentIntent) {
                intent.removeExtra("showDetailsFragment");
                showDetailsFragment();
            }
        }
    }

    /**
     * If GPS tracking is activated, stop tracking if the map is touched.
     */
    @Override
    public void onMapTouch(MotionEvent event, MapView mapView) {
        // Touching the map ends tracking, so onLocationUpdated stops moving the map away from
        // where the user is panning.
        if (trackingController != null && trackingController.getGpsTracker() != null
                && trackingController.getGpsTracker().isTracking()) {
            trackingController.getGpsTracker().stopTracking();
        }
    }

    /**
     * Reacts to changes of the GPS tracking state.
     */
    @Override
    public void onMapSelected(TrackingState trackingState) {
        if (trackingController != null && trackingController.getGpsTracker() != null
                && mapFragment != null) {
            // Enabling tracking moves the map to the tracker's current position at once, before
            // the next location update arrives.
            if (trackingState == TrackingState.TRACKING_ENABLED) {
                // move the map to the current position
                mapFragment.animateToPosition(trackingController.getGpsTracker().getLatLong());
            }
            updateGpsLayer(trackingState);
        }
    }

    /**
     * Add or remove the GPS position to/from the map.
     */
    private void updateGpsLayer(TrackingState trackingState) {
        if (mapFragment.getMapController() != null) {
            // The position marker is drawn only when tracking is off, the tracker status is
            // AVAILABLE and a position is known; every other case removes all GPS position
            // overlays. For example, AVAILABLE with a known position and TRACKING_DISABLED adds
            // the overlay, while TRACKING_ENABLED removes it, because the map itself then follows
            // the position.
            if (trackingController.getGpsTracker() != null
                    && trackingController.getGpsTracker().getStatus() == TrackingState.AVAILABLE
                    && trackingController.getGpsTracker().getLatLong() != null
                    && trackingState == TrackingState.TRACKING_DISABLED) {
                Layer gpsPos = mapFragment.getMapController().createOverlay(MapElement.GPSPOSITION,
                        trackingController.getGpsTracker().getLatLong(), -35, -5);
                mapFragment.getMapController().addLayer(gpsPos);

            } else {
                mapFragment.getMapController().removeOverlays(MapElement.GPSPOSITION);
            }
        }
    }

    /**
     * Moves the map to the new position while GPS tracking is active.
     */
    @Override
    public void onLocationUpdated(Location location) {
        // The map only follows the location while tracking is on. Otherwise updates leave the map
        // where it is.
        if (trackingController != null && trackingController.getGpsTracker() != null
                && trackingController.getGpsTracker().isTracking()
                && mapFragment != null) {
            mapFragment.animateToPosition(LatLongUtils2.fromLocation(location));
        }
    }

    /**
     * Sets a text message on the StatusFragment when received from a commlink.
     */
    @Override
    public void showStatusText(String text) {
        if (loggerFragment != null) {
            loggerFragment.setStatusText(text);
        }
    }

    protected void removeDetailsFragment() {
        // The field is only cleared when a visible fragment was removed; a hidden instance stays
        // in the field.
        if (detailsFragment != null && detailsFragment.isVisible()) {
            removeFragment(detailsFragment);
            detailsFragment = null;
        }
    }

    public void showDetailsFragment() {
        // A visible details fragment is reused, so repeated selections do not stack copies.
        // Otherwise a new one replaces the content of the details frame.
        if (detailsFragment == null || !detailsFragment.isVisible()) {
            detailsFragment = new LoggerDetailsFragment();
            replaceFragmentWithoutExtras(UiResources.IdRes.fl_details_content, detailsFragment, true, false);
        }
    }

    protected void showCorrelationFragment() {
        showFragment(new MeasurementPeriodsFragment(), false, false);
    }

    @Override
    public void onMeasurementPeriodSelected(MeasurementPeriod2 selection) {
        logger.info("selected {}", selection);
        SelectionModel.getInstance().selectAreaAndDate(selection.getArea().getId(),
                selection.getEndDate());
        restartApp();
    }

    @Override
    public Intent getPipeWizardIntent(Integer correlationId) {

        Intent intent = new Intent();
        intent.putExtra("correlationId", correlationId);
        intent.putExtra("correlationName", "");
        intent.putExtra("firstOpen", true);

        MapPosition mapPosition = SelectionModel.getInstance().getMapPosition();
        if (mapFragment != null && mapPosition != null)
            intent.putExtra("startingZoomLvl", mapPosition.zoomLevel);

        return intent;
    }

    @Override
    public Intent getCorrelationFilterIntent(Integer correlationId) {

        Intent intent = new Intent(ZoneScanActivity.this, CorrelationFilterActivity.class);
        intent.putExtra("correlationId", correlationId);
        intent.putExtra("correlationName", "");
        startActivity(intent);
        return intent;
    }

    @Override
    public void onLayerSelected(Layer layer, int layerId) {
        // Only the Select layer action opens the details fragment; other layer ids are ignored.
        if (layerId == ZonescanResources.IdRes.Select) {
            showDetailsFragment();
        }
    }

    @Override
    public void onPipeSegmentsLoaded(List<PipeSegment> pipeSegments) {
    }

    @Override
    public void openManualCorrelation(Integer listId) {
        Intent correlateIntent = new Intent(this, ManualCorrelationActivity.class);
        correlateIntent.putExtra("correlationId", listId);
        startActivity(correlateIntent);
        finish();
    }

    @Override
    public void onAreaSelected(Area2 area) {
        restartApp();
    }

    @Override
    public void onProjectSelected(Project2 project) {
        restartApp();
    }

    @Override
    public void onBackPressed() {
        // remove any detail fragment first
        if (mapDownloadFragment != null && mapDownloadFragment.isVisible()) {
            restartApp();
        } else {
            removeDetailsFragment();
            super.onBackPressed();
        }
    }

    private boolean hasServerSettings() {
        // The upload option is only offered when the project, address, user and password settings
        // are all non-empty.
        String serverProject = AppSettings.getStringPreference(this, "server.project");
        String serverAddress = AppSettings.getStringPreference(this, "server.address");
        String serverUser = AppSettings.getStringPreference(this, "server.user");
        String serverPassword = AppSettings.getStringPreference(this, "server.password");
        return !serverProject.isEmpty() && !serverAddress.isEmpty()
                && !serverUser.isEmpty() && !serverPassword.isEmpty();
    }

    private void showAccountSettingsSnackbar() {
        // The snackbar stays until its action is used. The action dismisses it and opens the
        // account settings screen.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            final Snackbar mySnackbar = Snackbar.make(view,
                    UiResources.StringIds.Enable_Account_Settings, Snackbar.LENGTH_INDEFINITE);
            mySnackbar.setAction(UiResources.StringIds.Enable,
                    v -> openAppSettings(mySnackbar, v));
            mySnackbar.show();
        }
    }

    private void openAppSettings(Snackbar mySnackbar, View v) {
        mySnackbar.dismiss();
        startActivity(new Intent(this, AccountSettingsActivity.class));
    }

    /** Shows a dialog for selecting the map to display. */
    void showMapSelection() {
        new MapChooserDialog(this, this).show();
    }

    /**
     * Each subclass supplies this panel, and initMapFragment passes it to the map fragment.
     */
    public abstract NavigationPanel checkMapAvailability();

    @Override
    public void onFinishRequested() {

    }

    /**
     * Hook for subclasses, called from the settings drawer item. It does nothing here.
     */
    protected void onSettingsReturn() {}
}
