/*
 * Turns PreferenceActivity headers into list rows with an icon, a title, a summary and an optional
 * on/off switch. Each row reads its behaviour from the header's fragmentArguments bundle.
 * "pref_switch_visibility" equal to "enable" in any case shows the switch. "prefheader_id" names
 * the boolean preference that the switch shows and writes. "prefsummary_id" names a stored string
 * that replaces the header's own summary when it is not empty. Rows are recycled through a
 * ViewHolder kept in the view tag, so getView must rebind the switch state and listener for every
 * position.
 */
package eu.alvavan.common.android.zonescan.fragments.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;

import java.util.List;

/**
 * Adapter for preference headers with an optional switch.
 */
public class PreferenceHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {

    /**
     * View holder for header views.
     */
    private static class ViewHolder {
        /**
         * Cached child views of one row, stored in the row's tag so a recycled row skips the
         * findViewById lookups.
         */
        TextView titleView;
        TextView summaryView;
        Switch switchView;
        ImageView iconView;
    }

    private LayoutInflater inflater;
    /**
     * Kept for PrefsHelper and default SharedPreferences lookups, separate from the ArrayAdapter's
     * own context.
     */
    private Context context;

    /**
     * Constructor.

     * @param context    The current context.
     * @param headers    The headers.
     */
    public PreferenceHeaderAdapter(Context context, List<PreferenceActivity.Header> headers) {

        // Resource id 0 is passed because getView always inflates its own layout, so
        // ArrayAdapter's default view creation is never used.
        super(context, 0, headers);
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final PreferenceActivity.Header item = this.getItem(position);
        // The switch listener is bound again for each item, so a recycled view writes to the
        // key of the header it currently shows.
        if (convertView == null) {
            // The row is inflated with attachToRoot false, because the list attaches it to the
            // parent itself.
            convertView = this.inflater.inflate(ZonescanResources.LayoutIds.preference_header_switch_item,
                    parent, false);
            holder = new PreferenceHeaderAdapter.ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(ZonescanResources.IdRes.title);
            holder.summaryView = (TextView) convertView.findViewById(ZonescanResources.IdRes.summary);
            holder.iconView = (ImageView) convertView.findViewById(ZonescanResources.IdRes.icon);
            holder.switchView = (Switch) convertView.findViewById(ZonescanResources.IdRes.switchWidget);
            holder.switchView.setVisibility("enable".equalsIgnoreCase(getFragmentArgument(item,
                    "pref_switch_visibility")) ? View.VISIBLE : View.GONE);
            // This first listener is replaced below whenever the item is not null.
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) ->
                    persistSwitchState(item, buttonView, isChecked));
            convertView.setTag(holder);
        } else {
            holder = (PreferenceHeaderAdapter.ViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.iconView.setImageResource(item.iconRes);
            // getTitle resolves either the header's title resource or its literal title through
            // the given Resources.
            holder.titleView.setText(item.getTitle(this.getContext().getResources()));

            String summary = getHeaderSummary(item);
            holder.summaryView.setText(summary);

            // A header without arguments or without this key yields null here.
            String switchID = getFragmentArgument(item, "prefheader_id");

            holder.switchView.setVisibility("enable".equalsIgnoreCase(getFragmentArgument(item, "pref_switch_visibility")) ?
                    View.VISIBLE : View.GONE);

            // The listener is detached while the stored state is applied, then bound to this header.
            holder.switchView.setOnCheckedChangeListener(null);
            // If the listener were not detached, setChecked would fire the previous header's
            // listener and write this header's stored state under that other key.
            holder.switchView.setChecked(PrefsHelper.getBoolPref(this.context, switchID));
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) ->
                    persistSwitchState(item, buttonView, isChecked));
        }

        return convertView;
    }

    /**
     * Persists the switch state of the given header.
     *
     * @param header The header.
     * @param switchView The switch that was changed.
     * @param isChecked The new state of the switch.
     */
    private void persistSwitchState(PreferenceActivity.Header header, CompoundButton switchView,
                                    boolean isChecked) {

        // The key comes from the header captured when the listener was bound, not from the row's
        // current position.
        String switchID = getFragmentArgument(header, "prefheader_id");

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(switchID, isChecked);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private String getHeaderSummary(PreferenceActivity.Header header) {
        // A non-empty stored string under this key takes priority over the header's static
        // summary.
        String mSummaryKey = getFragmentArgument(header, "prefsummary_id");
        String summary = PrefsHelper.getPref(this.context, mSummaryKey);

        if (summary == null || summary.isEmpty()) {
            // Fallback used when the override key is missing or its stored text is empty.
            summary = header.getSummary(this.getContext().getResources()).toString();
        }
        return summary;
    }

    /**
     * Returns null when the header has no bundle or the key is absent;
     * "enable".equalsIgnoreCase(null) is false, so the switch then stays hidden.
     */
    private static String getFragmentArgument(PreferenceActivity.Header header, String key) {
        Bundle args = header.fragmentArguments;
        if (args != null) {
            return args.getString(key);
        }
        return null;
    }
}
