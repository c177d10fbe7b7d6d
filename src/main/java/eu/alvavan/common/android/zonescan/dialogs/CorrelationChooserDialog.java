/*
 * Shows a list of signal correlations ordered by the measurement start time of the first sound
 * signal of each, and lets the user pick one for the selection model. onCreate fills the info
 * text, then populateList sorts the caller's list in place and builds one time label per
 * correlation from database lookups. The last row is then pre-checked. Because the labels follow
 * the sorted list, the checked row index can be used directly as an index into correlations when
 * OK is pressed.
 */
package eu.alvavan.common.android.zonescan.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CorrelationChooserDialog extends Dialog {

    /**
     * Two integers used only as the two format arguments of the info text, in this order.
     */
    private final int count;
    private final int position;
    /**
     * The caller's list, sorted in place by populateList, so the caller sees the new order too.
     * Every element must be a Correlation, because both the comparator and the label loop cast to
     * it.
     */
    private final List<? extends SignalCorrelation> correlations;
    private final Context context;
    private ListView correlationList;
    private ArrayAdapter<String> adapter;

    public CorrelationChooserDialog(final Context context, final int count, final int position, final List<? extends SignalCorrelation> correlations) {
        super(context);
        this.context = context;
        this.count = count;
        this.position = position;
        this.correlations = correlations;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(context.getResources().getString(ZonescanResources.StringIds.Select_Correlation));
        setContentView(ZonescanResources.LayoutIds.correlation_chooser_dialog);

        final TextView info = (TextView) findViewById(ZonescanResources.IdRes.there_are_multiple_correlations);
        info.setText(String.format(context.getResources().getString(ZonescanResources.StringIds.There_are_multiple_correlations), count, position));

        correlationList = (ListView) findViewById(ZonescanResources.IdRes.correlationList);

        populateList();
        // After the ascending sort, the last row is the correlation with the latest start time, so
        // that one is preselected.
        correlationList.setItemChecked(correlations.size() - 1, true);

        final Button okBtn = (Button) findViewById(ZonescanResources.IdRes.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The finally block closes the dialog even if selecting the correlation throws.
                try {
                    int position = correlationList.getCheckedItemPosition();
                    // With no checked row, nothing is selected and the dialog only closes.
                    if(position != ListView.INVALID_POSITION) {
                        SelectionModel.getInstance().selectCorrelation(correlations.get(position));
                    }
                }
                finally {
                    dismiss();
                }
            }
        });
    }

    /**
     * Sorts correlations and builds the adapter labels in the same order, so row i always
     * describes correlations.get(i).
     */
    private void populateList() {
        // sort by the measurement start time of the first sound signal
        Collections.sort(correlations, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByStartTime((SignalCorrelation)o1, (SignalCorrelation)o2);
            }

            public int compareByStartTime(SignalCorrelation o1, SignalCorrelation o2) {
                final Date date1 = startTimeOf(o1);
                final Date date2 = startTimeOf(o2);
                return date1.compareTo(date2);
            }

            private Date startTimeOf(SignalCorrelation o1) {
                Correlation c1 = (Correlation) o1;
                // Reloads the correlation from the database before its first sound signal id is
                // read.
                SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh(c1);
                final Integer signalId1 = c1.getSoundSignalId1();
                return SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().queryForId(signalId1).getMeasStartTime();
            }
        });
        // The labels are rebuilt with a fresh refresh and query per correlation, walking the list
        // in its sorted order.
        final List<String> times = new ArrayList<String>(correlations.size());
        for (SignalCorrelation c : correlations) {
            Correlation corrNg = (Correlation) c;
            SelectionModel.getDatabaseManager().getDb().getCorrelationDao().refresh(corrNg);
            final Integer signalId1 = corrNg.getSoundSignalId1();
            times.add(TimeFormat.format(SelectionModel.getDatabaseManager().getDb().getSoundSignalDao().queryForId(signalId1).getMeasStartTime()));
        }
        // The single-choice row layout shows each time label as a checkable row.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, times);
        correlationList.setAdapter(adapter);
    }
}
