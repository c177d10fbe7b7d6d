package eu.alvavan.common.android.ui.navigation;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import eu.alvavan.common.android.maps.MapItem;
import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.map.util.MapType;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.settings.MapPreferenceKeys;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.commlink.setup.MapDownloadFragment;
import eu.alvavan.common.android.ui.commlink.setup.MapFileListFragment;
import eu.alvavan.common.android.ui.dialogs.MapChooserDialog;
import eu.alvavan.common.android.ui.fragments.BaseFragment;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for all activities that use the navigation drawer as main navigation
 */
public abstract class NavigationDrawerActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        MapChooserDialog.MapSelectListener,
        MapDownloadFragment.DownloadListener,
        MapFileListFragment.MapSelectListener {

    /**
     * The drawer widget, or null when the layout has none; every use of it is guarded for that
     * case.
     */
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout = null;
    /**
     * Set by the first back press on an empty back stack and never reset here, so every later back
     * press on an empty stack goes straight to the default handling.
     */
    private boolean backPressedOnce = false;
    protected int selectedIndex;
    protected boolean menuVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(UiResources.LayoutIds.activity_navigation_drawer);
        Toolbar toolbar = (Toolbar) findViewById(UiResources.UiIds.toolbar);
        setSupportActionBar(toolbar);

        this.drawerLayout = (DrawerLayout) findViewById(UiResources.UiIds.drawerLayout);
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, UiResources.StringIds.OPEN, UiResources.StringIds.CLOSED);

        this.navigationView = (NavigationView) findViewById(UiResources.UiIds.navigationView);

        // The navigation view is optional in the layout; without it no menu is built and no
        // default content is shown.
        if (navigationView != null) {
            updateHeaderImage(navigationView);
            populateNavigationMenu(navigationView.getMenu());
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(getDefaultMenuItemId());
            // Call the selected menu item to show its content
            navigationView.getMenu().performIdentifierAction(getDefaultMenuItemId(), 0);
        }

        // The toggle must be registered as a drawer listener before syncState so that the
        // indicator follows later open and close events.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Set the back arrow as home-as-up indicator of the toolbar
        Drawable drawerIcon = getResources().getDrawable(UiResources.DrawableIds.arrow_back);
        drawerIcon.setColorFilter(getResources().getColor(UiResources.ColorIds.white), PorterDuff.Mode.SRC_ATOP);
        drawerToggle.setHomeAsUpIndicator(drawerIcon);

        // A click on the toolbar navigation acts as a back press
        drawerToggle.setToolbarNavigationClickListener(v -> onNavigationClick(v));

        // Runs last so that the default menu item has already shown its content before any map
        // prompt appears.
        checkMapAvailability();
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Execute the hardware back button function and show a toast message,
     * if the user wants to exit the app actually.
     */
    @Override
    public void onBackPressed() {
        // The hamburger indicator is shown only when no fragment is stacked; otherwise the back
        // arrow set in onCreate appears.
        drawerToggle.setDrawerIndicatorEnabled(isBackStackEmpty());

        // The first back press on an empty stack only shows the exit hint; a second one finishes
        // the activity through the default handling.
        if (!backPressedOnce && isBackStackEmpty()) {
            Toast.makeText(this, UiResources.StringIds.Tap_Again_Exit, Toast.LENGTH_SHORT)
                    .show();

            this.backPressedOnce = true;
            return;
        }
        super.onBackPressed();
    }

    /**
     * Called, if the back stack changed
     */
    @Override
    public void onBackStackChanged() {
        drawerToggle.setDrawerIndicatorEnabled(isBackStackEmpty());
    }

    /**
     * Select and show a certain item of the navigation view
     */
    public void selectNavigationItem(int itemId) {
        if (navigationView != null) {
            navigationView.setCheckedItem(itemId);
            navigationView.getMenu().performIdentifierAction(itemId, 0);
        }
    }

    /**
     * Checks off a certain item of the navigation view
     */
    public void checkNavigationItem(int itemId) {
        if (navigationView != null) {
            navigationView.setCheckedItem(itemId);
        }
    }


    public void setMenuVisible(boolean visible) {
        this.menuVisible = visible;
        invalidateOptionsMenu();
    }

    /**
     * Shows the app icon in the header of the navigation drawer
     */
    private void updateHeaderImage(NavigationView navigationView) {

        // The header view at index 0 must contain the header image, or the image lookup yields
        // null and setting the icon fails.
        ImageView imageView = (ImageView) navigationView.getHeaderView(0)
                .findViewById(UiResources.UiIds.headerImage);

        imageView.setImageResource(getAppIcon());
    }

    /**
     * Subclasses may override this to show a different icon in the drawer header.
     */
    public int getAppIcon() {
        return UiResources.DrawableIds.app_icon;
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Close the navigation drawer when an item is selected, but delay the call
        // so that there is a smooth animation between selecting the option and
        // closing the drawer
        new Handler(Looper.getMainLooper())
                .postDelayed(this::closeDrawer, 50);

        // Runs at once, while the drawer is still closing, so the new content loads during the
        // animation.
        onDrawerItemSelected(item);

        return true;
    }

    /**
     * Relaunches the app in a new task that replaces the current one, so that a changed map
     * selection takes effect from a fresh start. When the package has no launch intent, nothing
     * happens and the activity stays open.
     */
    protected void restartApp() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
        }
    }

    /**
     * The fragment always goes into the content container; the fragments passed last are forwarded
     * to be kept out of the back stack.
     */
    protected void showFragment(BaseFragment f, boolean addToBackStack, boolean showAsDialog, BaseFragment... excludeFromBackStack) {
        replaceFragment(UiResources.UiIds.flContent, f, addToBackStack, showAsDialog, excludeFromBackStack);
    }

    protected void showFragment(BaseFragment f, boolean addToBackStack, boolean showAsDialog) {
        replaceFragmentWithoutExtras(UiResources.UiIds.flContent, f, addToBackStack, showAsDialog);
    }

    //
// MapChooserDialog.MapSelectListener
//

    @Override
    public void onMapSelected(MapItem mapItem) {
        if (mapItem != null) {
            // The map named like the localized "Online" string is treated as the online map,
            // compared without regard to case; any other name is stored with its file suffix as an
            // offline selection.
            if (getString(UiResources.StringIds.Online).equalsIgnoreCase(mapItem.getName())) {
                // Online map selected
                showProgressMessage("online_maps_warning");
            } else {
                // Offline map selected
                SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey, mapItem.getName() + mapItem.getFileSuffix());
                // Clears the forced-online flag so that checkMapAvailability may again swap in a
                // stored vector map after the restart.
                SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.forcedOnlineMapKey, Boolean.FALSE.toString());

                restartApp();
            }
        }
    }

    @Override
    public void onFinished(String source) {
        super.onFinished(source);

        // Confirming the download prompt opens the downloader; confirming the online warning
        // forces the online map and restarts.
        if (source.equals("download_vector_maps")) {
            showMapDownloader();
        } else if (source.equals("online_maps_warning")) {
            SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey, MapType.ONLINE.getTitle());
            SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.forcedOnlineMapKey, Boolean.TRUE.toString());

            restartApp();
        }
    }

    @Override
    public void onSkipped(String source) {
        super.onSkipped(source);

        // Skipping one prompt leads to the other, so the user moves between the download offer and
        // the online-map warning until one of them is confirmed.
        if (source.equals("download_vector_maps")) {
            showProgressMessage("online_maps_warning");
        } else if (source.equals("online_maps_warning")) {
            showMapDownloader();
        }
    }

    public void showMapDownloader() {
        // Show the list of offline maps to download
        setActionBarTitleRes(UiResources.StringIds.Download_New_Maps);
        MapFileListFragment fragment = new MapFileListFragment();
        showFragment(fragment, true, false);
    }


    /**
     * Decides at startup which map is selected. A forced online map always wins; otherwise with no
     * stored vector maps the user is asked to download, and an online selection is replaced by a
     * stored map.
     */
    private void checkMapAvailability() {
        // Keep the online map, if it was forced
        String forcedOnline = (String) SelectionModel.getInstance().getProjectProperty(MapPreferenceKeys.forcedOnlineMapKey);
        if (forcedOnline != null && Boolean.TRUE.toString().equalsIgnoreCase(forcedOnline)) {
            SelectionModel.getInstance().setProjectProperty(MapPreferenceKeys.mapSelectionKey, MapType.ONLINE.getTitle());
            return;
        }

        // Vector maps stored?
        List<File> maps = MapStorage.listVectorMaps();

        if (maps.isEmpty()) {
            // No vector maps stored, ask to download them
            showProgressMessage("download_vector_maps");
        } else {

            // If the online map is selected, select a stored vector map instead

            MapType type = MapType.fromFileName((String) SelectionModel.getInstance().getProjectProperty(MapPreferenceKeys.mapSelectionKey));
            if (type == MapType.ONLINE) {
                // Select a vector map as default
                String lastUsed = MapStorage.getLastUsedMap(this);
                // An empty last-used name falls back to the first stored file, which exists
                // because the list is non-empty here.
                String selection = lastUsed.isEmpty() ? maps.get(0).getName() : lastUsed;

                SelectionModel.getInstance().setProjectProperty(SelectionModel.getInstance().getProjectId(), MapPreferenceKeys.mapSelectionKey, selection);
            }
        }
    }

    @Override
    public void onDownloadRequested(MapItem mapItem) {
        MapDownloadFragment fragment = new MapDownloadFragment();
        fragment.setMapItem(mapItem);

        setActionBarTitleRes(UiResources.StringIds.Downloading_Map);

        // Open the fragment to download and install this map
        showFragment(fragment, false, false);
    }

    @Override
    public void onDownloadFinished() {
        restartApp();
    }

    /**
     * The timer thread waits one second, then hands the restart back to the UI thread, because
     * restartApp starts an activity.
     */
    @Override
    public void onDownloadAborted() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            private void restart() {
                restartApp();
            }

            @Override
            public void run() {
                runOnUiThread(this::restart);
            }
        };

        timer.schedule(task, 1000);
    }
//
// Abstract methods
//

    /**
     * Add menu entries to the navigation drawer
     */
    public abstract void populateNavigationMenu(Menu menu);

    /**
     * Callback for user interaction with the navigation drawer
     */
    public void onDrawerItemSelected(MenuItem item) {
    }

    /**
     * Specify the menu-item to show on startup
     *
     * @return ID of the menu item from the NavigationView Menu
     */
    public abstract int getDefaultMenuItemId();

    /**
     * Return the search string
     */
    public abstract String searchCommlink();
}
