/*
 * Shows the loggers of the currently selected logger set as a checkable list and reports the
 * checked serials to the hosting activity. onCreateView inflates the layout, initViews wires the
 * select button and the list, and reloadLoggers fetches the set from LoggerSets, rebuilds the
 * items with every entry checked, installs a new adapter and shows a subtitle. The host activity
 * must implement LoggerSelectListener, which receives menu requests for another set and the
 * serials parsed from the checked rows. Choosing an area in the dialog reloads the list, and
 * setDeployedOnly only affects the first load if it is called before the view is created.
 */
package eu.alvavan.common.android.zonescan.correlation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.dialogs.AreaChooserDialog;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.util.CheckableListAdapter;
import eu.alvavan.common.android.ui.util.SelectableItem;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.android.zonescan.setup.LoggerSetFragment;
import eu.alvavan.common.project.Area2;

public class LoggerSelectFragment extends BaseFragment
        implements View.OnClickListener, AreaChooserDialog.OnAreaSelectedListener {

    /**
     * List of checkbox items
     */
    private List<SelectableItem> loggerItems = new ArrayList<>();
    /**
     * List adapter
     */
    private CheckableListAdapter loggerAdapter;
    /**
     * List control
     */
    private ListView loggerListView;
    /**
     * Set selection
     */
    private LoggerSetFragment.LoggerSetItem loggerSet;
    /**
     * If only deployed loggers shall be selected in the logger
     * set drop down box and thus displayed here
     */
    private boolean deployedOnly;

    /**
     * Assigned in onAttach and set to null in onDetach; the menu and button handlers call it
     * without a null check, so they depend on the fragment being attached.
     */
    private LoggerSelectListener listener;

    public LoggerSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ZonescanResources.MenuIds.fragment_select_loggers_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =
                inflater.inflate(ZonescanResources.LayoutIds.fragment_select_loggers, container, false);

        initViews(view);
        reloadLoggers();

        return view;
    }

    /**
     * Build subtitle based selection object
     */
    private String buildSubtitle() {

        // The prefix is the area name when one is selected, otherwise the project name, followed
        // by a colon; for example area North and a DEPLOYED set of 12 ids gives North:12 followed
        // by the Deployed and Loggers strings.
        String subtitle = (SelectionModel.getInstance().getAreaName() != null) ? SelectionModel
                .getInstance().getAreaName() : SelectionModel.getInstance().getProjectName();

        subtitle += ":";

        // loggerSet is non-null here because buildSubtitle is only called from reloadLoggers after
        // its null check; a type not listed leaves just the prefix and colon.
        switch (loggerSet.getType()) {
            case LOGGERSET:
                subtitle += loggerSet.toString();
                break;

            case DEPLOYED:
                subtitle += loggerSet.getLoggerIds().length + " " + getString(ZonescanResources.StringIds.Deployed)
                        + " " + getString(ZonescanResources.StringIds.Loggers);
                break;

            case DEPLOYED_NOT_REACHED_TODAY:
                subtitle += loggerSet.getLoggerIds().length + " " + getString(ZonescanResources.StringIds.Unreached)
                        + " " + getString(ZonescanResources.StringIds.Loggers);
                break;
        }
        return subtitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that does not implement LoggerSelectListener fail at attach
            // time rather than on the first callback.
            listener = (LoggerSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Filter to show only loggers which are part of the selected set and at the same time deployed
     * or also other ones not matching the set
     *
     * @param deployedOnly Only show loggers from set that are deployed
     */
    public void setDeployedOnly(boolean deployedOnly) {
        this.deployedOnly = deployedOnly;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Init and cache view
     *
     * @param view Root view
     */
    public void initViews(View view) {

        Button selectButton = (Button) view.findViewById(ZonescanResources.IdRes.bSelectTime);
        selectButton.setOnClickListener(this);

        loggerListView = (ListView) view.findViewById(ZonescanResources.IdRes.lvSelectLoggers);
        // Toggles the backing item and updates the row's checkbox directly through its ViewHolder
        // tag, so the adapter does not need to be notified.
        loggerListView.setOnItemClickListener((parent, itemView, position, id) -> {
            SelectableItem LoggerSelTime = (SelectableItem) loggerAdapter.getItem(position);
            LoggerSelTime.toggle();
            ((CheckableListAdapter.ViewHolder) itemView.getTag()).checkBox
                    .setChecked(LoggerSelTime.isChecked());
        });

        // Without an activity no adapter is created here; reloadLoggers installs a new one anyway
        // when an activity is present.
        if (getActivity() != null) {
            loggerAdapter = new CheckableListAdapter(getActivity(), loggerItems);
            loggerListView.setAdapter(loggerAdapter);
        }
    }

    /**
     * Fill list from resources
     */
    private void reloadLoggers() {

        // The selection is read again on each call; when it is null the previous items, adapter
        // and subtitle stay unchanged.
        loggerSet = LoggerSets.getSelectedItem(getResources(), deployedOnly);

        if (loggerSet != null) {

            loggerItems.clear();
            for (int id : loggerSet.getLoggerIds()) {
                // Each id becomes a row labelled with its decimal string and checked by default;
                // onClick parses these labels back into integers.
                loggerItems.add(new SelectableItem(String.valueOf(id), true));
            }

            if (getActivity() != null) {
                // A fresh adapter over the same list replaces the old one, so the rebuilt items
                // are shown without a data-change notification.
                loggerAdapter = new CheckableListAdapter(getActivity(), loggerItems);
                loggerListView.setAdapter(loggerAdapter);
                showMessage(buildSubtitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == ZonescanResources.IdRes.ibSelectLoggerSet) {
            listener.onLoggerSetRequested();
        } else if (i == ZonescanResources.IdRes.ibSelectArea) {
            // The dialog reports back through onAreaSelected, which reloads the list.
            new AreaChooserDialog(getActivity()).setListener(this).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ZonescanResources.IdRes.bSelectTime) {

            // The labels were produced by String.valueOf on ints, so parseInt gets them back
            // unchanged; for example checked rows 1234 and 5678 yield [1234, 5678].
            List<String> items = loggerAdapter.getCheckedItemNames();
            List<Integer> integerValues = new ArrayList<>(items.size());

            for (String val : items)
                integerValues.add(Integer.parseInt(val));

            listener.onLoggersSelected(integerValues);
        }
    }

    @Override
    public void onAreaSelected(Area2 area) {
        // The chosen area is not used directly; reloadLoggers reads the selection again from
        // LoggerSets.
        reloadLoggers();
    }

    /**
     * Call back interface
     */
    public interface LoggerSelectListener {
        /**
         * Request logger set selection
         */
        void onLoggerSetRequested();

        /**
         * Called with the serials of the checked loggers
         */
        void onLoggersSelected(List<Integer> loggersSerial);
    }
}
