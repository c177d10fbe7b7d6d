/*
 * Lets the user pick a logger set in a spinner and shows that set's logger ids in a list, keeping
 * the chosen set id in the shared SelectionModel under "project.selected.loggerset". onCreateView
 * binds the views, makes sure a default set exists and is selected, builds the spinner with
 * populateLoggerSets, then fills the list with refreshLoggerList. Picking a spinner entry updates
 * selectedIndex and refreshes the list. Contextual-menu actions first show a progress message, and
 * onFinished then removes or deletes the selected loggers before rebuilding both views. The host
 * activity must implement LoggerSetListener.
 */
package eu.alvavan.common.android.zonescan.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.dialogs.TutorialDialog.TutorialListener;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.navigation.list.MultiChoiceHelper;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.adapters.SelectableStringAdapter;
import eu.alvavan.common.android.zonescan.dialog.LoggerSetDialog;
import eu.alvavan.common.android.zonescan.loggerset.LoggerSets;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;

import java.util.Date;
import java.util.List;

/**
 * {@link BaseFragment} subclass.
 */
public class LoggerSetFragment extends BaseFragment implements View.OnClickListener, TutorialListener,
        MultiChoiceHelper.SelectionListener, LoggerSetDialog.LoggerSetSelectionListener {

    private Spinner loggerSetSpinner;
    private ListView loggerList;

    private MultiChoiceHelper contextMenu;

    /**
     * Id of the chosen logger set, or null when none is chosen; populateLoggerSets uses it to find
     * the spinner position, and the add button passes it to the listener.
     */
    private Integer selectedLoggerSetId;

    private SelectableStringAdapter loggerAdapter;
    private ArrayAdapter<LoggerSetItem> loggerSetAdapter;

    private LoggerSetListener listener;
    /**
     * Passed to LoggerSets to build the entries and to test drive-by mode; it must be set before
     * onCreateView for bindViews to use it.
     */
    private boolean filterActive = true;
    private boolean finishVisible = false;
    /**
     * Spinner position whose loggers are listed; -1 means none, and refreshLoggerList then clears
     * the list.
     */
    private int selectedIndex = -1;

    /**
     * bindViews reads this flag only once, so it has an effect only when called before the view is
     * created.
     */
    public void setFinishVisible(boolean finishVisible) {
        this.finishVisible = finishVisible;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btAddLoggers) {
            listener.onAddLoggersRequested(selectedLoggerSetId);
        } else if (id == R.id.btEditLoggerSet) {
            // Only entries of type LOGGERSET can be edited; a click while a deployed entry is
            // shown does nothing.
            LoggerSetItem item = (LoggerSetItem) loggerSetSpinner.getSelectedItem();
            if (item != null && item.type == LoggerSetType.LOGGERSET) {
                LoggerSetDialog dialog = new LoggerSetDialog(getActivity(), this);
                dialog.show();
            }
        } else if (id == R.id.btFinish) {
            listener.onFinishRequested();
        }
    }

    public interface LoggerSetListener {
        void onAddLoggersRequested(Integer loggerSetId);

        void onFinishRequested();
    }

    /**
     * One spinner entry; the ArrayAdapter shows toString, so the name is the visible label.
     */
    public static class LoggerSetItem {
        int[] loggerIds;
        String name;
        LoggerSetType type;
        Integer id;

        public Integer getId() {
            return id;
        }

        public int[] getLoggerIds() {
            return loggerIds;
        }

        public LoggerSetType getType() {
            return type;
        }

        public LoggerSetItem(LoggerSetType type, String name, int[] loggerIds, Integer id) {
            this.name = name;
            // A null id array becomes an empty array, so refreshLoggerList can read its length
            // without a check.
            this.loggerIds = loggerIds != null ? loggerIds : new int[0];
            this.type = type;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_loggerset, container, false);
        showMessage(R.string.Loggers);

        bindViews(view);

        // Runs before the property is read, so the property holds the default set's id when no set
        // was chosen before.
        ensureLoggerSetSelected();
        selectedLoggerSetId = (Integer) SelectionModel.getInstance().getProjectProperty(
                "project.selected.loggerset");

        contextMenu = new MultiChoiceHelper(getActivity(), loggerList,
                R.menu.menu_contextual_logger_set);
        contextMenu.setListener(this);

        // Must run before refreshLoggerList, which reads loggerSetAdapter and selectedIndex.
        populateLoggerSets();
        refreshLoggerList();

        return view;
    }

    private void bindViews(View view) {
        loggerSetSpinner = (Spinner) view.findViewById(R.id.spLoggerSet);
        loggerList = (ListView) view.findViewById(R.id.lvLoggers);
        ImageButton btEdit = (ImageButton) view.findViewById(R.id.btEditLoggerSet);
        Button btAdd = (Button) view.findViewById(R.id.btAddLoggers);
        FloatingActionButton btFinish = (FloatingActionButton) view.findViewById(R.id.btFinish);
        btFinish.setVisibility(finishVisible ? View.VISIBLE : View.GONE);
        // The edit button is hidden while the finish button shows or in drive-by mode.
        btEdit.setVisibility(finishVisible || LoggerSets.isDriveBy(this.filterActive) ? View.GONE : View.VISIBLE);
        btFinish.setOnClickListener(this);
        btEdit.setOnClickListener(this);
        btAdd.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity.
            listener = (LoggerSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setFilterActive(boolean active) {
        filterActive = active;
    }

    /**
     * Builds a new adapter and listener on each call and does nothing while the fragment has no
     * activity.
     */
    public void populateLoggerSets() {
        if (getActivity() != null) {
            List<LoggerSetItem> loggerSetsItems = LoggerSets.getLoggerSetItems(getResources(), this.filterActive);
            loggerSetAdapter = new ArrayAdapter<LoggerSetItem>(this.getActivity(),
                    android.R.layout.simple_spinner_item, loggerSetsItems);
            loggerSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            loggerSetSpinner.setAdapter(loggerSetAdapter);
            loggerSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                    LoggerSetItem item = loggerSetAdapter.getItem(position);
                    if (item != null) {
                        // Only real logger sets change the stored set id; for deployed entries
                        // just the type name is stored, and the previous set id is kept.
                        if (item.type == LoggerSetType.LOGGERSET) {
                            SelectionModel.getInstance().setProjectProperty(
                                    "project.selected.loggerset", item.id);
                            selectedLoggerSetId = item.id;
                        } else {
                            SelectionModel.getInstance().setProjectProperty(
                                    "spinner.item.type", item.type.name());
                        }
                    }
                    refreshLoggerList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Outside drive-by mode the previously selected set id is searched for; if it is not
            // found, selectedIndex keeps its old value, which may be -1 or a stale position within
            // the list.
            if (!LoggerSets.isDriveBy(this.filterActive)) {
                for (int i = 0; i < loggerSetsItems.size(); i++) {
                    LoggerSetItem item = loggerSetsItems.get(i);
                    if (selectedLoggerSetId != null && item.id == selectedLoggerSetId.intValue()) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (loggerSetsItems.size() > 0) {
                // In drive-by mode the position comes from LoggerSets instead of the stored id.
                selectedIndex = LoggerSets.getSelectedIndex();
            }

            // A position past the end becomes -1; for example, index 5 with 3 entries gives -1.
            if (selectedIndex >= loggerSetsItems.size()) {
                selectedIndex = -1;
            }

            loggerSetSpinner.setSelection(selectedIndex);
        }
    }

    public void ensureLoggerSetSelected() {
        // create the default logger set if it does not exist yet
        NamedItem allLoggers = SelectionModel.getInstance().getLoggerRepository()
                .findDeviceSet(LoggerSets.defaultName);
        // The set is looked up again after creation to get its id.
        if (allLoggers == null) {
            SelectionModel.getInstance().getLoggerRepository().getOrCreateDeviceSetByName(LoggerSets.defaultName);
            allLoggers = SelectionModel.getInstance().getLoggerRepository()
                    .findDeviceSet(LoggerSets.defaultName);
        }

        // select the default logger set when none is selected yet
        Integer loggerSetId = (Integer) SelectionModel.getInstance().getProjectProperty(
                "project.selected.loggerset");
        // An existing selection is never replaced; the default set's id is written only when no id
        // is stored.
        if (allLoggers != null && loggerSetId == null) {
            SelectionModel.getInstance().setProjectProperty("project.selected.loggerset",
                    allLoggers.getId());
        }
    }

    /**
     * Turns the id array of the entry at selectedIndex into strings, for example {12, 7} into "12"
     * and "7". Each call creates a new adapter, so any list selection held by the old one is lost.
     */
    public void refreshLoggerList() {
        // Needs loggerSetAdapter to be non-null, so populateLoggerSets must have run while an
        // activity was attached.
        if (selectedIndex != -1 && !loggerSetAdapter.isEmpty()) {
            LoggerSetItem loggerSetItem = loggerSetAdapter.getItem(selectedIndex);
            if (loggerSetItem != null) {
                int[] ids = loggerSetItem.loggerIds;
                String[] loggerIds = new String[ids.length];

                for (int i = 0; i < loggerIds.length; i++) {
                    loggerIds[i] = Integer.toString(ids[i]);
                }
                loggerAdapter = new SelectableStringAdapter(getActivity(),
                        android.R.layout.simple_list_item_1, loggerIds);
                loggerList.setAdapter(loggerAdapter);
            }
        } else {
            loggerList.setAdapter(null);
        }
    }

    @Override
    public void onItemAction(List<Integer> positions, Integer actionId) {
        // Only shows a progress message tagged with the action key; the loggers are changed later
        // in onFinished, while onSkipped just dismisses the dialog.
        if (actionId == R.id.menu_delete_logger) {
            showProgressMessage("delete_loggers");
        } else if (actionId == R.id.menu_remove_logger) {
            showProgressMessage("remove_loggers");
        }
    }

    @Override
    public void onSelectionChanged(List<Integer> positions) {
        // Passes the checked positions to the adapter, so getSelectedValues in onFinished returns
        // the chosen loggers.
        loggerAdapter.setSelectedPositions(positions);
    }

    @Override
    public void onLoggerSetSelected(Integer loggerSetId) {
        // Called back from LoggerSetDialog; null clears the position, though in drive-by mode
        // populateLoggerSets assigns it again.
        selectedLoggerSetId = loggerSetId;
        if (selectedLoggerSetId == null) {
            selectedIndex = -1;
        }
        populateLoggerSets();
        refreshLoggerList();
    }

    @Override
    public void onFinished(String action) {
        progressDialog.dismiss();

        // Read before refreshLoggerList replaces loggerAdapter, which would drop these values.
        List<Integer> selectedloggers = loggerAdapter.getSelectedValues();
        switch (action) {
            case "remove_loggers":
                removeLoggers(selectedloggers);
                break;
            case "delete_loggers":
                deleteLoggers(selectedloggers);
                break;
        }
        // Rebuilt so the spinner and list show the changes; ending action mode afterwards clears
        // the contextual menu.
        populateLoggerSets();
        refreshLoggerList();
        contextMenu.finishActionMode();
    }

    @Override
    public void onSkipped(String action) {
        progressDialog.dismiss();
    }

    /**
     * Each value is looked up as a serial number, and the matching logger is removed by its id
     * from the set stored as selected. Values with no matching logger, or no stored or found set,
     * are skipped. An empty list only logs a warning.
     */
    protected void removeLoggers(List<Integer> loggerIds) {
        if (loggerIds.size() == 0) {
            logger.warn("nothing to remove");
        } else {
            for (Integer loggerId : loggerIds) {
                Logger2<Date, Date> logger = SelectionModel.getInstance().getLoggerRepository()
                        .findBySerialNo(loggerId.intValue());
                Integer selectedLoggerSet = (Integer) SelectionModel.getInstance().getProjectProperty(
                        "project.selected.loggerset");
                if (selectedLoggerSet != null) {
                    NamedItem set = SelectionModel.getInstance()
                            .getLoggerRepository().getDeviceSetById(selectedLoggerSet);
                    if (set != null && logger != null) {
                        SelectionModel.getInstance().getLoggerRepository()
                                .removeLoggerFromDeviceSet(set.getName(), logger.getId().intValue());
                    }
                }
            }
        }
    }


    /**
     * Unlike removeLoggers, this deletes each logger found by serial number from the repository
     * itself, not just from one set.
     */
    private void deleteLoggers(List<Integer> loggerIds) {
        if (loggerIds.size() == 0) {
            logger.warn("nothing to delete");
        } else {
            for (Integer loggerId : loggerIds) {
                Logger2<Date, Date> logger = SelectionModel.getInstance().getLoggerRepository()
                        .findBySerialNo(loggerId.intValue());
                if (logger != null) {
                    SelectionModel.getInstance().getLoggerRepository().remove(logger.getId());
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        listener = null;
    }

    /**
     * Kind of a spinner entry; only LOGGERSET entries are stored as the selected set id and can be
     * edited.
     */
    public enum LoggerSetType {
        LOGGERSET,
        DEPLOYED,
        DEPLOYED_NOT_REACHED_TODAY
    }
}
