/*
 * Navigation panel that supplies the measurement navigation action bar layout and creates a
 * MeasurementNavigator bound to the content view. refresh registers that navigator and reset
 * unregisters it.
 */
package eu.alvavan.common.android.zonescan.controllers;

import android.view.View;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.navigation.MeasurementNavigator;
import eu.alvavan.common.android.ui.navigation.NavigationPanel;

public class NaviBarController implements NavigationPanel {
	/** View for measurement navigation */
	private MeasurementNavigator naviView;

	@Override
	public int getLayoutResId() {
		return UiResources.LayoutIds.actionbar_meas_navi_layout;
	}

	@Override
	public void bindViews(View contentView) {
		naviView = new MeasurementNavigator();
		naviView.bindViews(contentView);
	}

	@Override
	public void refresh() {
		// Before bindViews the navigator is null, so refresh and reset do nothing.
		if (naviView != null)
			naviView.register();
	}

	@Override
	public void reset() {
		if (naviView != null)
			naviView.unregister();
	}
}
