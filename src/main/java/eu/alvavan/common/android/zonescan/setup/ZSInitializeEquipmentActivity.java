/*
 * Drives equipment setup. When base setup completes, it shows LoggerSetFragment with a finish
 * option. A request to add loggers shows AddLoggersFragment preset to the chosen set with set
 * options hidden. As the fragment's ScanListener, it launches the barcode scan and forwards
 * results to that fragment.
 */
package eu.alvavan.common.android.zonescan.setup;

import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.setup.SetupActivity;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.util.AppUtils;

public class ZSInitializeEquipmentActivity extends SetupActivity
		implements AddLoggersFragment.ScanListener, LoggerSetFragment.LoggerSetListener {

	private AddLoggersFragment addFragment;
	
	
	@Override
	public void onSetupComplete() {
		super.onSetupComplete();
		
		LoggerSetFragment loggerSetFragment = new LoggerSetFragment();
		loggerSetFragment.setFinishVisible(true);
		replaceFragmentWithoutExtras(UiIds.initialize_gear_container, loggerSetFragment, true, true);
		setActionBarTitle(AppUtils.getAppName(this));
	}
	
	@Override
	public void startScan() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		
		integrator.setTargetApplications(PreferenceHelper.getBarcodeFormats());
        integrator.initiateScan();
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Scan results are dropped until an add fragment exists; only the most recent one receives
		// them.
		if (addFragment != null) {
			addFragment.onScanResult(requestCode, resultCode, intent);
		}
    }

	@Override
	public void onAddLoggersRequested(Integer id) {
		addFragment = new AddLoggersFragment();
		// Both settings are applied before the view is created, since bindViews reads them there.
		addFragment.selectLoggerSet(id);
		addFragment.setShowSetOptions(false);
		
		replaceFragmentWithoutExtras(UiIds.initialize_gear_container, addFragment, true, false);
		setActionBarTitle(AppUtils.getAppName(this));
	}

	@Override
	public void onFinishRequested() {
		this.restartApp();
	}
}
