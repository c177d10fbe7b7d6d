/*
 * Shows the current project's measurement periods in an expandable list, one group per area, and
 * reports a chosen period to the host activity. onAttach binds the activity as the listener,
 * onCreateView sets up the list, and onStart loads the data only the first time; a later rebuild
 * of the view reuses the groups already loaded. A click on a single-period group and a click on a
 * child of a larger group both end in onMeasurementPeriodSelected.
 */
package eu.alvavan.common.android.ui.navigation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.sensor.logger.signal.MeasurementPeriod2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MeasurementPeriodsFragment extends BaseFragment
        implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Null until the first load; after that it keeps the groups, so a rebuilt view shows them
     * without querying again.
     */
    protected List<List<? extends MeasurementPeriod2>> periodGroups;
    private ExpandableListView listView;
    private MeasurementPeriodListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MeasurementPeriodListener, otherwise attaching fails
        // with a ClassCastException.
        try {
            this.listener = (MeasurementPeriodListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showMessage(UiResources.StringIds.Measurements);
        View rootView = inflater.inflate(
                UiResources.LayoutIds.fragment_expandablelist_download_mapfiles,
                container,
                false);


        listView = (ExpandableListView) rootView
                .findViewById(UiResources.UiIds.lvExpandableMapfiles);

        listView.setSmoothScrollbarEnabled(true);
        // The default arrow is hidden because the adapter draws its own open and closed folder
        // icons.
        listView.setGroupIndicator(null);

        if (periodGroups != null) {
            showPeriods();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so listView exists by the time loadPeriods binds the
        // adapter.
        if (periodGroups == null) {
            loadPeriods();
        }

    }

    public void loadPeriods() {
        periodGroups = new ArrayList<>();

        RecordRepository<Date> areaRepo = SelectionModel.getInstance().getProjectRepository();
        StreamAccess<Date, Date, Date> periodRepo = SelectionModel.getInstance().getMeasurementSeriesRepository();

        List<Area2> areas = new ArrayList<>(areaRepo.listEntries(SelectionModel.getInstance().getProjectId()));

        Comparator<? super MeasurementPeriod2> endDateComparator = (p1, p2) -> compareByEndDate(p1, p2);

        for (Area2 a : areas) {
            List<? extends MeasurementPeriod2> periods = periodRepo.findMeasurementPeriodsForArea(a.getId());

            // Areas without periods are skipped, which keeps every group non-empty, as the
            // adapter's group rows require.
            if (periods.size() == 0) {
                continue;
            }

            // Sorting each group with the newest end first puts its most recent period at index 0,
            // which compareGroups relies on.
            Collections.sort(periods, endDateComparator);
            periodGroups.add(periods);
        }

        // Groups are ordered by their newest end date, latest first; an area whose last period
        // ends on 10 May comes before one ending on 2 May.
        Collections.sort(periodGroups,
                (o1, o2) -> compareGroups(o1, o2));

        showPeriods();
    }

    private void showPeriods() {
        // Each call builds a new adapter over the same groups and sets the click listeners on the
        // list again.
        MeasurementPeriodAdapter expandableAdapter
                = new MeasurementPeriodAdapter(getActivity(), periodGroups);

        listView.setAdapter(expandableAdapter);

        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
    }

    private static int compareByEndDate(MeasurementPeriod2 p1, MeasurementPeriod2 p2) {
        // The arguments are swapped to give descending order by end date.
        return p2.getEndDate().compareTo(p1.getEndDate());
    }

    private static int compareGroups(List<? extends MeasurementPeriod2> o1,
                                     List<? extends MeasurementPeriod2> o2) {

        // Null or empty groups sort after all others.
        if (o1 == null || o1.isEmpty()) {
            return +1;
        }

        if (o2 == null || o2.isEmpty()) {
            return -1;
        }

        return o2.get(0).getEndDate().compareTo(o1.get(0).getEndDate());
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        List<? extends MeasurementPeriod2> group = periodGroups.get(groupPosition);
        MeasurementPeriod2 item;

        // Only groups of more than one period have child rows, so the child position indexes
        // straight into the group; returning false leaves the click to the list's default
        // handling.
        if (group.size() > 1) {
            // Child-item clicked
            item = group.get(childPosition);
            listener.onMeasurementPeriodSelected(item);
        }

        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        List<? extends MeasurementPeriod2> group = periodGroups.get(groupPosition);
        MeasurementPeriod2 item;

        // A single-period group has no children, so a click on its row selects that period; larger
        // groups are not reported here and, since false is returned, expand or collapse as usual.
        if (group.size() == 1) {
            // Leaf clicked
            item = group.get(0); // with one item in the list, we are at the leaf
            listener.onMeasurementPeriodSelected(item);
        }

        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared once the fragment no longer belongs to the activity.
        listener = null;
    }

    public interface MeasurementPeriodListener {
        void onMeasurementPeriodSelected(MeasurementPeriod2 p);
    }
}
