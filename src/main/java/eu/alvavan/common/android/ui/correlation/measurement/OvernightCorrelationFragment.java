/*
 * Lets the user pick a time of day for an overnight measurement and reports the minutes until that
 * time to the host with quick set to false. The picker opens in 24-hour mode at 02:00. The button
 * label becomes Next when the app matches the MULTISCAN mode. The host must implement
 * CorrelationStartListener, and the listener is cleared on detach.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.util.AppUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class OvernightCorrelationFragment extends BaseFragment implements View.OnClickListener {

    private CorrelationStartListener listener;

    private TimePicker timePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(LayoutIds.fragment_overnight_correlation, container, false);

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
            // The minutes are computed at the moment of the click, so they count from now.
            listener.onCorrelationStart(getMinutesUntilStart(), false);
        }
    }

    public void initViews(View root) {

        Button programLoggersButton = (Button) root.findViewById(UiIds.bProgramLoggers);
        // Only the label changes for MULTISCAN; the click handling is the same.
        boolean multiScan = AppUtils.matchesAppName(getActivity(),
                new AppUtils.ScanMode[]{AppUtils.ScanMode.MULTISCAN});

        if(multiScan) {
            programLoggersButton.setText(StringIds.Next);
        }

        programLoggersButton.setOnClickListener(this);

        timePicker = (TimePicker) root.findViewById(UiIds.timerSettingOvernight);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(2);
        timePicker.setCurrentMinute(0);
    }

    public int getMinutesUntilStart() {
        // Seconds and milliseconds of now are kept in the target, so the difference is a whole
        // number of minutes.
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        now.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        now.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        // Example: at 22:30 with 02:00 picked, the target is 02:00 today, diff is -1230 minutes
        // and the result is -1230 + 1440 = 210.
        long diff = now.getTimeInMillis() - nowMillis;
        int selectedMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        // A negative value means the picked time has already passed today, so one day of 1440
        // minutes is added. Picking the current minute gives 0.
        if(selectedMinutes < 0) {
            selectedMinutes = 24*60 + selectedMinutes; //Selected time is in the past so we add one day.
        }
        return selectedMinutes;
    }

    public interface CorrelationStartListener {
        void onCorrelationStart(int minutes, boolean quick);
    }

}
