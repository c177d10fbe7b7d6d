/*
 * Callback interface whose methods are all empty defaults, so implementors override only the
 * progress, measurement or link events they need.
 */
package eu.alvavan.common.android.io.commlink;

import eu.alvavan.common.commlink.LinkStateEvent;

interface BaseListener {

	public default void onProgress(int progress) {
	}

	public default void onMeasurement(int scanId, double value) {
	}

	public default void onLinkStatus(ClientEvent event, LinkStateEvent linkEvent) {
	}

	public default void onLinkChanged(String str) {
	}
}
