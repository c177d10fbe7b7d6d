/*
 * Panels bind to a view, supply their layout id, and can be reset or refreshed.
 */
package eu.alvavan.common.android.ui.navigation;

import android.view.View;

/**
 * Interface for navigation panels.
 */
public interface NavigationPanel {

	void bindViews(View view);

	void reset();

	int getLayoutResId();

	void refresh();
}
