/*
 * Lists the pipe segments that the pipe network repository finds between the two logger
 * deployments of the selected correlation. The adapter's segment list is the only state: refresh
 * empties it, refills it from the repository and notifies the adapter. Like the chart pages, the
 * fragment listens to the SelectionModel only while resumed and rebuilds the list on every data or
 * event callback.
 */
package eu.alvavan.common.android.ui.panels.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.adapters.PipeSegmentAdapter;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;
import java.util.List;

/**
 * Detail page: the pipe segments between the two loggers of the selected correlation.
 */
public class PipeDataFragment extends BaseFragment implements DataListener {

    /**
     * Created in onCreateView. refresh reads it unguarded, which holds because refresh runs only
     * from onResume and the listener callbacks, all after onCreateView.
     */
    private PipeSegmentAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new PipeSegmentAdapter(getActivity());
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SelectionModel.getInstance().addProjectListener(this);
        // Catches any selection change made while paused, when no callbacks arrive.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so a hidden page stops refreshing.
        SelectionModel.getInstance().removeProjectListener(this);
    }

    private void refresh() {
        // Cleared first, so no correlation, or one with no segments, shows an empty list instead
        // of stale rows.
        adapter.getSegments().clear();
        SignalCorrelation correlation = SelectionModel.getInstance().getCorrelation();
        if (correlation != null) {
            List<? extends Pipe<Date>> segments = SelectionModel.getInstance().getPipeNetworkRepository()
                    .getSegmentsBetween(correlation.getLoggerDeploymentId1(), correlation.getLoggerDeploymentId2());
            if (segments != null) {
                for (Pipe<Date> segment : segments) {
                    // Every element must be a PipeSegment; any other Pipe implementation throws
                    // ClassCastException at this cast.
                    adapter.getSegments().add((PipeSegment) segment);
                }
            }
        }
        // Called on every path, including the empty one, so the list redraws after it is cleared.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataReceived(Deployment deployment, LoggerMeasurement measurement, SignalCorrelation correlation) {
        // The arguments are unused; the correlation is read again from the SelectionModel.
        refresh();
    }

    @Override
    public void onEventLogged(String message, String priority, Date eventTime) {
        // A logged event also rebuilds the list.
        refresh();
    }
}
