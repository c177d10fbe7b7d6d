/*
 * Lets the user choose a measurement length in minutes with a TimeSelectorWidget and reports it to
 * the host with quick set to true. The chosen value is stored as a string preference under
 * TIME_PREF_KEY when the button is pressed. initViews reads it back, falling back to 10 minutes
 * when it is empty. The host must implement CorrelationStartListener, and the button label becomes
 * Program_Loggers for the ZONESCAN_SMART app.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.ui.util.TimeSelectorWidget;
import eu.alvavan.common.android.util.AppUtils;

public class QuickCorrelationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared key for writing the last chosen minutes in onClick and reading them in initViews.
     */
    private static String TIME_PREF_KEY = "quick.correlation.time";

    private CorrelationStartListener listener;

    private TimeSelectorWidget timeSelector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(LayoutIds.fragment_quick_correlation, container, false);

        initViews(root);

        return root;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (CorrelationStartListener) activity;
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
    public void onClick(View view) {
        if (view.getId() == UiIds.bProgramLoggers) {
            // Saved before notifying the host, so the next visit to this screen starts from the
            // same value.
            PreferenceHelper.setStringPref(getActivity(), TIME_PREF_KEY,
                    Integer.toString(getSelectedMinutes()));
            listener.onCorrelationStart(getSelectedMinutes() , true);

        }
    }

    public void initViews(View root) {

        Button programLoggersButton = (Button) root.findViewById(UiIds.bProgramLoggers);
        // Only the label changes for ZONESCAN_SMART; the click handling is the same.
        boolean zoneScan = AppUtils.matchesAppName(getActivity(),
                new AppUtils.ScanMode[]{AppUtils.ScanMode.ZONESCAN_SMART});

        if(zoneScan) {
            programLoggersButton.setText(StringIds.Program_Loggers);
        }

        programLoggersButton.setOnClickListener(this);

        this.timeSelector = (TimeSelectorWidget)root.findViewById(UiIds.timerSettingQuick);

        String value = PreferenceHelper.getStringPref(getActivity(), TIME_PREF_KEY);
        // An empty stored value is treated as never saved and gives the 10-minute default.
        if(value.isEmpty()) {
            timeSelector.setTimerValue(10);
        } else {
            timeSelector.setTimerValue(Integer.parseInt(value));
        }
    }

    public int getSelectedMinutes() {
        // Reads the widget's current value, so it reflects the user's latest choice.
        return this.timeSelector.getTimerValue();
    }

    public interface CorrelationStartListener {
        void onCorrelationStart(int minutes, boolean quick);
    }

}
