/*
 * Shows the splash image, then opens the next screen and closes itself.
 */
package eu.alvavan.zonescan.multiscan;

import android.content.Intent;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.ui.setup.SplashActivity;
import eu.alvavan.common.android.zonescan.setup.ZSInitializeEquipmentActivity;

/**
 * MultiScan's start: the splash, then the first-run setup until a Commlink has been found, else
 * the navigation.
 */
public class MSSplashActivity extends SplashActivity {

    @Override
    public int getImageResource() {
        return R.drawable.app_icon;
    }

    /** Hands on the extras of the start, such as the correlation that the map is to show. */
    @Override
    public void onSplashFinished() {
        // The target is the navigation screen only when LoggerUtils reports a found link. Either
        // way, the start's extras are passed along.
        startActivity(new Intent(this, LoggerUtils.isLinkFound(this)
                ? MSNavigationActivity.class : ZSInitializeEquipmentActivity.class).putExtras(getIntent()));
        // finish removes the splash, so pressing back on the next screen does not return to it.
        finish();
    }
}
