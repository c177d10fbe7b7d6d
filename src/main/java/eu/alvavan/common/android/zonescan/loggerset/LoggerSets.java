/*
 * Builds the logger-set entries offered for selection and works out which one is selected, reading
 * project state from the SelectionModel singleton. For a drive-by project (unless the caller
 * ignores special projects) there are two fixed entries, deployed loggers and loggers not reached,
 * and the selection is a stored spinner type mapped to index 0 or 1. Otherwise there is one entry
 * per named device set in the logger repository, and the selection is a stored set id. Reading
 * that id stores the first set's id as a default when none is stored yet. Each entry's label ends
 * with its device count.
 */
package eu.alvavan.common.android.zonescan.loggerset;

import android.content.res.Resources;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.android.zonescan.setup.LoggerSetFragment;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class LoggerSets {

    public static String defaultName = "LoggerSet1";
    /**
     * These indexes follow the order in which getLoggerSetItems adds the two drive-by entries:
     * deployed first (0), not reached second (1).
     */
    private static int fallbackIndex = 0;
    private static int notReachedIndex = 1;

    /**
     * Returns false whenever ignoreSpecialProjects is true, and also when the selected project id
     * has no entity in the repository.
     */
    public static boolean isDriveBy(boolean ignoreSpecialProjects) {
        SelectionModel model = SelectionModel.getInstance();
        Project2<Date> project = model.getProjectRepository().getEntity(model.getProjectId());
        return !ignoreSpecialProjects && project != null && project.getOperatingType() == OperatingType.DRIVEBY;
    }

    /**
     * Any stored value other than the DEPLOYED_NOT_REACHED_TODAY name, compared case-insensitively
     * and including null, selects index 0.
     */
    public static int getSelectedIndex() {
        final int selectedIndex;
        String selectedNr = (String) SelectionModel.getInstance().getProjectProperty("spinner.item.type");
        if (LoggerSetFragment.LoggerSetType.DEPLOYED_NOT_REACHED_TODAY.name().equalsIgnoreCase(selectedNr)) {
            selectedIndex = notReachedIndex;
        } else {
            selectedIndex = fallbackIndex;
        }
        return selectedIndex;
    }

    public static List<LoggerSetFragment.LoggerSetItem> getLoggerSetItems(Resources resources, boolean ignoreSpecialProject) {

        final List<LoggerSetFragment.LoggerSetItem> items = new ArrayList<>(LoggerSetFragment.LoggerSetType.values().length);
        SelectionModel selectionModel = SelectionModel.getInstance();

        // Drive-by: show 2 special "Logger Set"s:
        if(isDriveBy(ignoreSpecialProject)) {
            List<? extends LoggerDeployment2> deployments = selectionModel.listLoggerDeployments();
            int[] deployedLoggerDevices = PrefsHelper.getSerialNumbers(deployments);
            addItem(resources.getString(ZonescanResources.StringIds.Deployed_loggers_for_Drive_By), LoggerSetFragment.LoggerSetType.DEPLOYED, deployedLoggerDevices, items, null);

            // The not-reached ids come from a project property string split into a set;
            // parseSerialNumbers turns each into an int with Integer.parseInt, so a non-numeric id
            // throws NumberFormatException.
            Set<String> notReachedLoggers = LoggerUtils.splitIdSet((String) SelectionModel.getInstance().getProjectProperty("loggerIds.not.reached"));
            int[] notReachedLoggerDevices = PrefsHelper.parseSerialNumbers(notReachedLoggers);
            addItem(resources.getString(ZonescanResources.StringIds.Deployed_loggers_not_reached), LoggerSetFragment.LoggerSetType.DEPLOYED_NOT_REACHED_TODAY, notReachedLoggerDevices, items, null);
        } else { // show "Logger-Set"s
            List<NamedItem> sets = SelectionModel.getInstance().getLoggerRepository().getAllDeviceSets();
            for (NamedItem loggerSet : sets) {
                if (loggerSet != null) {
                    // getSortedSerialNumbers sorts the list returned by the repository in place by
                    // serial number before copying the numbers out.
                    int[] devices = PrefsHelper.getSortedSerialNumbers(selectionModel.getLoggerRepository().findLoggersForDeviceSet(loggerSet.getName()));
                    Arrays.sort(devices);
                    addItem(loggerSet.getName(), LoggerSetFragment.LoggerSetType.LOGGERSET, devices, items, loggerSet.getId());
                }
            }
        }

        return items;
    }

    /**
     * Rebuilds the whole item list on every call. In the drive-by case the list holds exactly the
     * two fixed entries, so index 0 or 1 from getSelectedIndex is in range. Otherwise the entry
     * whose id equals the stored set id is returned, or null when there is no stored id or no
     * entry matches.
     */
    public static LoggerSetFragment.LoggerSetItem getSelectedItem(Resources resources, boolean ignoreSpecialProject) {

        LoggerSetFragment.LoggerSetItem selectedItem = null;
        final List<LoggerSetFragment.LoggerSetItem> items = getLoggerSetItems(resources, ignoreSpecialProject);

        if (items != null && !items.isEmpty()) {
            if (isDriveBy(ignoreSpecialProject)) {
                int selectedIndex = getSelectedIndex();
                selectedItem = items.get(selectedIndex);
            } else {
                Integer selected = getSelectedLoggerSetId();
                if (selected != null) {
                    for (LoggerSetFragment.LoggerSetItem item : items) {
                        if (item.getId().equals(selected)) {
                            selectedItem = item;
                            break;
                        }
                    }
                }
            }
        }
        return selectedItem;
    }

    /**
     * Names match case-insensitively, so "loggerset1" finds a set named "LoggerSet1".
     */
    public static boolean containsLoggerSet(String name) {
        List<NamedItem> loggerSets = getLoggerSets();
        for(NamedItem ls : loggerSets) {
            if(ls.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null device array is treated as empty, so the label still gets a count. Example:
     * "LoggerSet1" with 3 devices becomes "LoggerSet1 (3)", and with null it becomes "LoggerSet1
     * (0)".
     */
    private static void addItem(String loggerSetName, LoggerSetFragment.LoggerSetType type, int[] deviceArray, List<LoggerSetFragment.LoggerSetItem> items, Integer id) {

        if (deviceArray == null) {
            deviceArray = new int[0];
        }
        loggerSetName = loggerSetName + " (" + deviceArray.length + ")";
        items.add(new LoggerSetFragment.LoggerSetItem(type, loggerSetName, deviceArray, id));
    }

    private static Integer getSelectedLoggerSetId() {
        // The property is cast to Integer, so a value of another type stored under this key throws
        // ClassCastException.
        Integer selectedId = (Integer) SelectionModel.getInstance().getProjectProperty("project.selected.loggerset");
        if(selectedId == null) {
            List<NamedItem> loggerSets = getLoggerSets();
            // Defaults the stored selection to the first logger set; with no logger sets, nothing
            // is stored and null is returned.
            if (!loggerSets.isEmpty()) {
                SelectionModel.getInstance().setProjectProperty("project.selected.loggerset", loggerSets.get(0).getId());
            }
        }
        // The property is read again so that a default stored just above is returned on this same
        // call.
        return (Integer) SelectionModel.getInstance().getProjectProperty("project.selected.loggerset");
    }

    /**
     * Returns null when no id is stored and the repository has no device sets.
     */
    public static NamedItem getSelectedLoggerSet() {
        NamedItem selectedLoggerSet = null;
        SelectionModel selectionModel = SelectionModel.getInstance();
        Integer loggerSetId = getSelectedLoggerSetId();

        if(loggerSetId != null) {
            selectedLoggerSet = selectionModel.getLoggerRepository().getDeviceSetById(loggerSetId);
        }
        return selectedLoggerSet;
    }

    /**
     * Copies the repository's sets into a new list, so callers iterate a list of their own.
     */
    private static List<NamedItem> getLoggerSets() {
        List<NamedItem> sets = new ArrayList<>();
        List<NamedItem> s = SelectionModel.getInstance().getLoggerRepository().getAllDeviceSets();

        for(NamedItem ls : s) {
            sets.add(ls);
        }
        return sets;
    }

}
