/*
 * Shows a single status line in a TextView. The last text is kept in pendingStatus, so text set
 * before the view exists, or before it is recreated, appears once onCreateView inflates the
 * layout.
 */
package eu.alvavan.common.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.contact.SubFragment;

public class StatusFragment extends SubFragment {
    private TextView statusView;
    private String pendingStatus;

    public StatusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view result is not used; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(LayoutIds.fragment_status, container, false);
        this.statusView = (TextView)v.findViewById(UiIds.statusTextView);
        // Pushes any text that was set while there was no view.
        this.setStatusText(this.pendingStatus);
        return v;
    }

    /**
     * Before the view is created the text is kept and shown when the view is made.
     */
    public void setStatusText(String text) {
        this.pendingStatus = text;
        if (this.statusView != null) {
            this.statusView.setText(text);
        }

    }
}
