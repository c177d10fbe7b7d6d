/*
 * Firmware update screen for a commlink. The connect button starts a CommlinkSyncTask, and its
 * link state and progress replies arrive through a Messenger backed by a Handler that updates the
 * texts and buttons. Once the link reports READY, the name of the file passed as the 'upcFilePath'
 * extra is shown and the update button appears; pressing it sends that path to the link. An
 * UPDATE_COMMLINK progress event marks the firmware as updated, resets the screen and enables
 * connect again, so the next READY shows the success text. Back and the home action relaunch the
 * app in a fresh task.
 */
package eu.alvavan.common.android.zonescan.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.alvavan.common.android.io.commlink.CommlinkCommand;
import eu.alvavan.common.android.io.commlink.CommlinkSyncTask;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.ZonescanResources.LayoutIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.commlink.CommandType;
import eu.alvavan.common.commlink.LinkStateEvent;
import eu.alvavan.common.commlink.PercentEvent;

import java.io.File;

/**
 * Screen to connect a commlink and update its firmware.
 */
public class LinkFirmwareUpdateActivity extends BaseActivity {

	private CommlinkSyncTask commLink;
	private Button connectLinkButton;
	private Button updateLinkButton;
	private TextView connectExplanationText;
	private TextView connectStatusText;
	private TextView linkInfoText;
	private TextView firmwareStatusText;
	/**
	 * Set when UPDATE_COMMLINK progress arrives; makes READY show success instead of offering the
	 * update, and makes onConnectLink drop the old connection first.
	 */
	private boolean firmwareUpdated;
	/**
	 * Cleared after a completed update so a following DISCONNECTED state blanks the status text;
	 * onConnectLink sets it again.
	 */
	private boolean allowDisconnectMessage = true;

	/** initializes GUI and link firmware update handler. */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitleRes(StringIds.Firmware_Update);
		setContentView(LayoutIds.link_firmware_update);

		connectExplanationText = (TextView) findViewById(ZonescanResources.IdRes.connect_link_explanation_text);
		connectLinkButton = (Button) findViewById(ZonescanResources.IdRes.connect_link_button);
		connectStatusText = (TextView) findViewById(ZonescanResources.IdRes.connect_link_status_text);
		linkInfoText = (TextView) findViewById(ZonescanResources.IdRes.link_info_text);
		updateLinkButton = (Button) findViewById(ZonescanResources.IdRes.update_link_button);
		firmwareStatusText = (TextView) findViewById(ZonescanResources.IdRes.firmware_update_status_text);
		connectStatusText.setText("");
		linkInfoText.setText("");
		updateLinkButton.setVisibility(View.INVISIBLE);
		firmwareStatusText.setText("");
		firmwareUpdated = false;

		// Built on the thread running onCreate, so messages are handled on that looper and can
		// change views directly.
		Handler msgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) return; // no data was sent...

				logger.info(" commMsg {} {}", msg.obj, msg.obj.getClass().getSimpleName());

				// show commlink status like 'connected, disconnected, update complete'...
				if (msg.what == 1) { // link state changed
					LinkStateEvent state = (LinkStateEvent)msg.obj;
					// Every link state first gets its status text from the task; the switch only
					// adds handling for DISCONNECTED and READY.
					connectStatusText.setText(commLink.describeLinkStatus(state));
					switch (state.getState()) {
					case COMMLINK_NOT_FOUND:
					case BUSY:
					case CONNECTING:
					case BLUETOOTH_OFF:
					case COMMLINK_NOT_PAIRED:
					case CONNECTED:
					case INITIALIZING:
						break;
					case DISCONNECTED:
						// After a completed update, the disconnect text from describeLinkStatus is
						// replaced with an empty string.
						if (!allowDisconnectMessage) {
							connectStatusText.setText("");
						}
						break;
					case READY:
						// Connect stays disabled while the link is ready and is enabled again only
						// when an update completes.
						connectLinkButton.setEnabled(false);
						Resources res = getResources();
						String filePath = getIntent().getStringExtra("upcFilePath");
						// Without the extra, handling stops before link info or the update button
						// is shown.
						if (filePath == null) {
							logger.error("firmware path missing");
							return;
						}
						// Only the file name is displayed; the full path is sent in
						// onStartFirmwareUpdate.
						File file = new File(filePath);
						String linkInfoTxt = res.getString(StringIds.Current_firmware) + ": " +
												commLink.getConnectedLinkName();
						if (!firmwareUpdated) {
							linkInfoTxt += "\n" + res.getString(StringIds.Update_file) + ": " +
									file.getName();
							updateLinkButton.setVisibility(View.VISIBLE);
						} else {
							linkInfoTxt += "\n\n" + res.getString(StringIds.Firmware_update_successful);
						}
						linkInfoText.setText(linkInfoTxt);
						break;
					}
				}

				// show completion of programming and re-programming link...
				if (msg.what == 8) { // progress changed
					PercentEvent state = (PercentEvent)msg.obj;
					// Transfer progress is shown as the programming text plus the percent, for
					// example ' 45%'.
					if (state.getDevice().getUpdateProgress() == CommandType.TRANSFER_TO_COMMLINK) {
						firmwareStatusText.setText(getString(StringIds.Programming) +
								" " + state.getPercent() + "%");
					}

					if (state.getDevice().getUpdateProgress() == CommandType.UPDATE_COMMLINK) {
						// Flags are set before the views reset, so the next READY shows the
						// success message and a later DISCONNECTED stays blank.
						firmwareUpdated = true;
						allowDisconnectMessage = false;
						connectExplanationText.setText(getResources().getString(
								StringIds.Programming_complete));
						linkInfoText.setText("");
						connectLinkButton.setEnabled(true);
						connectStatusText.setText("");
						updateLinkButton.setVisibility(View.INVISIBLE);
						firmwareStatusText.setText("");
					}
				}
			}
		};

		// The reply Messenger is set here, before any connect, so state and progress messages
		// reach msgHandler.
		commLink = new CommlinkSyncTask(CommlinkCommand.CONNECT_COMMLINK, this, null);
		commLink.setReplyMessenger(new Messenger(msgHandler));
	}

	/** starts connecting the link. */
	public void onConnectLink(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The link name comes from the default shared preference 'Link_Pref_Key'; an empty name
		// still starts the search.
		String linkName = prefs.getString("Link_Pref_Key", "");
		String connectTxt = getString(StringIds.Searching_Link) + " " + linkName;

		connectStatusText.setText(connectTxt);
		allowDisconnectMessage = true;
		// After an update the earlier connection is dropped and unbound before connecting again.
		if (firmwareUpdated) { // disconnect link if connected
			commLink.disconnectLink();
			commLink.unbind();
		}
		commLink.startCommlink();
	}

	/** starts flashing the commlink. */
	public void onStartFirmwareUpdate(View view) {
		// The update button only becomes visible in READY after this extra was found, so a path is
		// present when the button is pressed.
		String filePath = getIntent().getStringExtra("upcFilePath");
		// The status starts at 0% until the first transfer progress event arrives.
		firmwareStatusText.setText(getString(StringIds.Programming) +
				" 0%");
		commLink.connectToLink(filePath);
	}

    @Override
    public void onBackPressed() {
    	navigateHome();
    }

    /** Go back to base activity. */
	public void navigateHome() {
		Context context = getBaseContext();
        Intent intent = context.getPackageManager()
          .getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK replaces the whole task with the app's launch activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar home button navigates the same way as back.
			navigateHome();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
