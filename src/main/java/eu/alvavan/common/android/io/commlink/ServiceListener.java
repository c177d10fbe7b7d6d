package eu.alvavan.common.android.io.commlink;

import java.util.Set;

/**
 * Unlike the other listeners, these four methods have no defaults, so every implementor must
 * provide them.
 */
public interface ServiceListener extends BaseListener {

	public void onProgressStatus(ClientEvent event, int progress);
	
	public void onLinkStatusValue(String remoteName, int heartbeat);
	
	public void onLoggersFound(Set<Integer> newIds);

	public void onDeviceNumber(int number);
}
