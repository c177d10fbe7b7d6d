/*
 * Sync settings screen for the selected project. Its header list is copied from the default
 * adapter, with the recorder header dropped for lift-and-shift projects. If the project is not
 * found, no headers are shown. Correlation settings are saved with a new summary when an operating
 * type is applied, and the summary is refreshed on resume. On pause, the chosen correlation type
 * and interval are written into the project descriptor stored under lastSyncId.
 */
package eu.alvavan.zonescan.multiscan.preferences;

import android.widget.ListAdapter;

import eu.alvavan.common.android.io.commlink.SyncSettings;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.activities.BaseSyncSettingsActivity;
import eu.alvavan.common.android.zonescan.fragments.prefs.PrefSummaries;
import eu.alvavan.common.android.zonescan.fragments.prefs.PreferenceSaver;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.project.attribute.AttributeMap;
import eu.alvavan.common.project.Project2;
import eu.alvavan.zonescan.multiscan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * MultiScan Sync settings activity
 */
public class MSSyncSettingsPreferenceActivity extends BaseSyncSettingsActivity {

    @Override
    protected List<Header> createHeaders(ListAdapter defaultAdapter) {
        List<Header> target = new ArrayList<>();
        SelectionModel selectionModel = SelectionModel.getInstance();
        // The type argument fixes the project date type to Date for this repository.
        Project2<Date> project = selectionModel.<Date>getProjectRepository().getEntity(selectionModel.getProjectId());
        List<Header> headers = new ArrayList<>();
        // A missing project yields an empty list rather than the default headers.
        if (project != null) {
            boolean isLiftAndShift = (project.getOperatingType() == OperatingType.LIFT_AND_SHIFT);
            for (int i = 0; i < defaultAdapter.getCount(); i++) {
                headers.add((Header) defaultAdapter.getItem(i));
            }
            // Removal goes through the iterator so the list can shrink while it is walked; for
            // other operating types every header is kept.
            Iterator<Header> iterator = headers.iterator();
            while (iterator.hasNext()) {
                Header header = iterator.next();
                if (isLiftAndShift) {
                    if (header.id == R.id.ms_preference_header_recorder) {
                        iterator.remove();
                    }
                }
            }
            target.addAll(headers);
        }
        return target;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the correlation summary each time the screen returns, as if that preference
        // had changed.
        onRadioPrefChanged("correlation_prefs");
    }

    @Override
    protected void applyOperatingType(OperatingType type, SyncSettings settings) {
        super.applyOperatingType(type, settings);
        // The settings are saved after the base class has applied the type, so both the stored
        // values and the summary reflect the new type.
        PreferenceSaver.saveCorrelationSettings(this, settings);
        setSummary("correlation_pref_summary", PrefSummaries.getCorrelationDetails(this, settings));
    }

    @Override
    protected void onRadioPrefChanged(String key) {
        super.onRadioPrefChanged(key);
        switch (key) {
            case "correlation_prefs":
                updateCorrelationSummary();
                break;
            default:
                break;
        }
    }

    @Override
    protected int describe() {
        // This is the headers XML resource supplied to the base class.
        return R.xml.ms_sync_settings_headers;
    }

    @Override
    public void onPause() {
        super.onPause();
        applySyncDefaults();
    }

    protected <X> void applySyncDefaults() {
        SelectionModel model = SelectionModel.getInstance();
        // lastSyncId is inherited. The descriptor is read, the two preference values are set under
        // the proj.correlation keys, and the descriptor is stored back under the same id.
        AttributeMap descriptor = model.getProjectRepository().findDescriptor(lastSyncId);
        descriptor.set("proj.correlation.type", PrefsHelper.getPref(this, "correlation_types"));
        descriptor.set("proj.correlation.duration", PrefsHelper.getPref(this, "correlation_interval"));
        SelectionModel.getInstance().getProjectRepository().store(lastSyncId, descriptor);
    }

}
