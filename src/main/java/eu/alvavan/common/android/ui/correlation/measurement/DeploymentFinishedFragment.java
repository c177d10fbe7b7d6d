/*
 * Shows the screen after deployment: a countdown text, a progress bar, a finished icon, and a
 * collection note that appears while measuring. The host activity must implement
 * DeploymentListener; onAttach enforces this, and the host is called back on every resume.
 * setMeasuring may run before the view exists, and onCreateView then applies the collection look.
 * showFinished and showCollectionProgress use the view fields, so they need onCreateView to have
 * run.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;

public class DeploymentFinishedFragment extends BaseFragment  {

    private TextView timerText, statusText, headlineText, collectionText;
    private ImageView finishedIcon;
    private ProgressBar progressBar;
    /**
     * May be set through setMeasuring before onCreateView and is checked there.
     */
    private boolean measuring;

    private DeploymentListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragment_deployment_finished, container, false);

        this.finishedIcon = (ImageView) root.findViewById(UiIds.ivDeploymentFinished);
        this.progressBar = (ProgressBar) root.findViewById(UiIds.pbRecordingProgress);
        this.headlineText = (TextView) root.findViewById(UiIds.tvDeploymentFinishedHeadline);
        this.statusText = (TextView) root.findViewById(UiIds.tv_timer2_status);
        this.timerText = (TextView) root.findViewById(UiIds.tv_timer2);
        this.collectionText = (TextView) root.findViewById(UiIds.collection_process);

        // Hidden until showCollectionProgress makes it visible.
        this.collectionText.setVisibility(View.INVISIBLE);

        // Restores the collection look when the view is built after measuring was flagged, for
        // example on re-creation.
        if(measuring) {
            showCollectionProgress();
        }

        return root;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement DeploymentListener fails here with a
            // ClassCastException naming that host.
            this.listener = (DeploymentListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume so the host can refill the timer text or switch the look.
        this.listener.onFragmentResumed();
    }

    @SuppressLint("SetTextI18n")
    public void showFinished() {
        // Sets the timer to zero, shows the icon, hides the progress bar and swaps the headline.
        this.timerText.setText("00:00");
        this.finishedIcon.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.headlineText.setText(getResources().getString(StringIds.Measurement_Finished));
    }

    public void setTimerText(String timerValue) {
        this.timerText.setText(timerValue);
    }

    public void setMeasuring(boolean measuring) {
        this.measuring = measuring;
    }

    public boolean isMeasuring() {
        return this.measuring;
    }

    public void showCollectionProgress() {
        // Setting the flag here too makes a re-created view come back in the same look.
        this.measuring = true;
        this.collectionText.setVisibility(View.VISIBLE);
        this.statusText.setText(getResources().getString(StringIds.Measurement_Completes_In));
        // Fixed ARGB text color marking the collection countdown.
        this.timerText.setTextColor(0xffd32f2f);
    }

    public interface DeploymentListener {
        void onFragmentResumed();
    }

}
