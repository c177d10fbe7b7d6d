/*
 * Main navigation screen of the MultiScan app. It fills the drawer from two menu resources and
 * maps drawer picks to the map, the correlation list or a measurement start. It also hands off to
 * the pipe wizard, settings and measurement activities. Each hand-off starts the next activity and
 * then finishes this one, and those activities come back by starting a new instance of this class.
 */
package eu.alvavan.zonescan.multiscan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import eu.alvavan.common.android.ui.navigation.NavigationPanel;
import eu.alvavan.common.android.zonescan.ZoneScanActivity;
import eu.alvavan.common.android.zonescan.controllers.NaviBarController;
import eu.alvavan.zonescan.multiscan.measurement.MSMeasurementActivity;
import eu.alvavan.zonescan.multiscan.pipewizard.MSPipeWizardActivity;
import eu.alvavan.zonescan.multiscan.preferences.MSAppSettingsPreferenceActivity;

/**
 * MultiScan Navigation Activity
 */
public class MSNavigationActivity extends ZoneScanActivity {
    @Override
    public void populateNavigationMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // The shared drawer menu is inflated first, and the ZoneScan items are then added into the
        // same menu.
        menuInflater.inflate(R.menu.nav_drawer_menu, menu);
        menuInflater.inflate(R.menu.zs_nav_drawer_menu, menu);
    }

    @Override
    public NavigationPanel checkMapAvailability() {
        return new NaviBarController();
    }

    @Override
    public void onDrawerItemSelected(MenuItem item) {
        logger.info("menu item '{} ' selected", item.getTitle());
        // The menu is hidden and any details fragment is removed before every pick, so a new
        // screen never opens over old details.
        setMenuVisible(false);
        removeDetailsFragment();

        switch (item.getItemId()) {
            case R.id.map:
                initMapFragment();
                break;
            case R.id.measurements:
                showCorrelationFragment();
                break;
            case R.id.read_measurements:
                // The two flags go to MSMeasurementActivity as onlyProgram and loggerSleepMode:
                // reading gives false/false, correlate gives true/false, and logger sleep mode
                // gives true/true.
                startMeasurement(false, false);
                break;
            case R.id.correlate:
                startMeasurement(true, false);
                break;
            case R.id.logger_sleep_mode:
                startMeasurement(true, true);
                break;
            default:
                // Items not handled here fall back to the base activity.
                super.onDrawerItemSelected(item);
                break;
        }
    }

    @Override
    protected void onSettingsReturn() {
        startActivity(new Intent(this, MSAppSettingsPreferenceActivity.class));
        finish();
    }

    /**
     * Starts the measurement activity with the specified intent extras.
     *
     * @param onlyProgram true, if the measurement activity should directly prepare for correlation
     */
    private void startMeasurement(boolean onlyProgram, boolean loggerSleepMode) {
        // Both booleans travel as intent extras under the keys "onlyProgram" and
        // "loggerSleepMode". This activity then finishes, so the measurement screen returns by
        // starting a new navigation activity.
        Intent intent = new Intent(this, MSMeasurementActivity.class);
        intent.putExtra("onlyProgram", onlyProgram);
        intent.putExtra("loggerSleepMode", loggerSleepMode);

        startActivity(intent);
        finish();
    }

    @Override
    public void restartApp() {
        startActivity(new Intent(this, MSNavigationActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // With no current fragment and an empty back stack, back selects the default map item
        // instead of leaving the app.
        if (!isCurrentFragment() && isBackStackEmpty()) {
            selectNavigationItem(getDefaultMenuItemId());
            return;
        }

        super.onBackPressed();
    }

    @Override
    public Intent getPipeWizardIntent(Integer resultCode) {
        // create leak calculation intent
        Intent intent = super.getPipeWizardIntent(resultCode);
        // The base intent keeps its extras but is retargeted to the MultiScan pipe wizard and
        // started here, so the caller receives an intent that has already been launched.
        intent.setClass(this, MSPipeWizardActivity.class);
        startActivity(intent);

        // animate activity transition and finish toolbar activity
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        finish();
        return intent;
    }

    @Override
    public int getDefaultMenuItemId() {
        return R.id.map;
    }

    @Override
    public String searchCommlink() {
        // This is the same authority string as MSCachedFileProvider and the crash handler in
        // MSApplication.
        return "eu.alvavan.zonescan.multiscan.email.provider";
    }

    @Override
    public int getAppIcon() {
        return R.drawable.menu_header;
    }
}
