package eu.alvavan.common.android.zonescan.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.preferences.SettingsActivity;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.XmlIds;
import eu.alvavan.common.android.zonescan.fragments.prefs.PrefSummaries;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceHeaderAdapter;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceSaver;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Project2;

import java.util.Date;
import java.util.List;

/**
 * Base implementation for changing preferences regarding the communication.
 */
public abstract class BaseSyncSettingsActivity extends SettingsActivity {
	private ArrayAdapter<Header> headerAdapter = null;
	/** Id of the project whose settings were applied last. */
	protected static Integer lastSyncId;
	/** Id of last header. */
	private static String headerId;

	/** Creates the headers to show for the given adapter. */
	protected abstract List<Header> createHeaders(ListAdapter target);

	/** @return resource id of the headers to load */
	protected abstract int describe();

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(describe(), target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(StringIds.Sync_Settings);

		PreferenceManager.setDefaultValues(this, XmlIds.sync_radioactive_pref, true);
		PreferenceManager.setDefaultValues(this, XmlIds.sync_noise_measurements_pref, true);
		// Hiscan projects use their own correlation defaults.
		int pref = AppSettings.isProjectHiscan(SelectionModel.getInstance().getProjectId())
						? XmlIds.hs_sync_correlation_pref
						: XmlIds.sync_correlation_pref;
		PreferenceManager.setDefaultValues(this, pref, true);

		// set defaults when no preference settings are made yet
		applySyncDefaults();
		// apply settings for the operating type of the selected project
		refreshSyncEntry();
	}

	/** Sets default intervals where none are set yet. */
	private void applySyncDefaults() {
		SyncSettings syncSettings = new SyncSettings();
		syncSettings.load(SelectionModel.getInstance().getProjectId());

		// A zero value means unset: active defaults to 6, standby and wakeup to 30.
		int value = syncSettings.getActiveInterval();
		syncSettings.setActiveInterval(value == 0 ? 6 : value);

		value = syncSettings.getStandbyInterval();
		syncSettings.setStandbyInterval(value == 0 ? 30 : value);

		value = syncSettings.getWakeupDuration();
		syncSettings.setWakeupDuration(value == 0 ? 30 : value);

		syncSettings.save(SelectionModel.getInstance().getProjectId());
	}

	/** Updates radio settings according to last selection. */
	private void refreshSyncEntry() {
		// Radio settings are only applied once per selected project, until another project is
		// selected.
		if (lastSyncId != null && lastSyncId.intValue() == SelectionModel.getInstance().getProjectId()) return;

		SyncSettings syncSettings = new SyncSettings();
		syncSettings.load(SelectionModel.getInstance().getProjectId());

		SelectionModel model = SelectionModel.getInstance();
		Project2<Date> target = model.getProjectRepository().getEntity(model.getProjectId());
		if (target != null) {
			applyOperatingType(target.getOperatingType(), syncSettings);

			// Only recorded when the project exists, so a missing project is retried on the next
			// create.
			lastSyncId = target.getId();
		}
	}

	/** Applies settings for the given operating type. */
	protected void applyOperatingType(OperatingType operatingType, SyncSettings target) {
		// radio settings are only saved for drive-by projects
		if (operatingType == OperatingType.DRIVEBY) {
			PreferenceSaver.saveRadioSettings(this, target);
			setSummary("radio_active_prefs_summary", PrefSummaries.getCorrelationSummary(this, target));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (headerId != null)
			onRadioPrefChanged(headerId);
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// The adapter is built once; later calls reuse it so summaries stay bound to the same
		// headers.
		if (headerAdapter == null) {
			List<Header> headers = createHeaders(adapter);
			headerAdapter = new PreferenceHeaderAdapter(this, headers);
		}
		super.setListAdapter(headerAdapter);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preference changes before the adapter exists are ignored, because summaries cannot be
		// shown yet.
		if (headerAdapter == null)
			return;
		onRadioPrefChanged(key);
	}

	@Override
	public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);
		// remember the clicked header to refresh its summary later
		headerId = (String) header.fragmentArguments.get("prefheader_id");
	}

	/** Updates short text below each preference summary. */
	protected void onRadioPrefChanged(String key) {
		// update summary
		switch (key) {
		case "radio_active_prefs": updateRadioSummary();
			break;
		}
	}

	protected void updateCorrelationSummary() {
		SyncSettings syncSettings = new SyncSettings();
		syncSettings.load(SelectionModel.getInstance().getProjectId());
		syncSettings.setCorrelationActive(PrefsHelper.getBoolPref(this, "correlation_prefs"));
		syncSettings.save(SelectionModel.getInstance().getProjectId());
		setSummary("correlation_pref_summary", PrefSummaries.getCorrelationDetails(this, syncSettings));
	}

	private void updateRadioSummary() {
		SyncSettings syncSettings = new SyncSettings();
		syncSettings.load(SelectionModel.getInstance().getProjectId());
		// save radio setting
		syncSettings.setWindowEnabled(PrefsHelper.getBoolPref(this, "radio_active_prefs"));
		syncSettings.save(SelectionModel.getInstance().getProjectId());
		setSummary("radio_active_prefs_summary", PrefSummaries.getCorrelationSummary(this, syncSettings));
	}

	/** Set summary text for specified preference.
	 * @param key Key of preference
	 * @param value Summary text
	 */
	protected void setSummary(String key, String value) {
		// Without an adapter neither the summary nor its stored value is written.
		if (headerAdapter == null)
			return;

		PrefsHelper.setPref(this, key, value);
		headerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The last header's summary is refreshed after returning from its fragment.
		super.onBackPressed();
		if (headerId != null)
			onRadioPrefChanged(headerId);
	}
}
