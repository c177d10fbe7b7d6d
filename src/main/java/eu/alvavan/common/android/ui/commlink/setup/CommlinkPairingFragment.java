/*
 * Shows the pairing step of the device setup: it inflates one layout holding four alternative
 * panels and three buttons, and passes button taps on to the host activity, which onAttach
 * requires to implement PairingActionListener. The host changes the screen by calling updateState
 * with a ConnectionState, which shows one panel group and hides the others. Both clicks and
 * updateState rely on bindViews having run in onCreateView, and clicks also rely on the listener,
 * which is set in onAttach and cleared in onDetach.
 */
package eu.alvavan.common.android.ui.commlink.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.commlink.ConnectionState;

/**
 * This fragment enables the user to search and connect to the CommLink
 */
public class CommlinkPairingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept as a field because updateState shows or hides it; the two settings buttons are only
     * wired for clicks and are not stored.
     */
    private Button searchButton;

    private RelativeLayout pairCommlinkLayout;

    private RelativeLayout pairingFailedLayout;

    private RelativeLayout pairingSuccessLayout;

    private RelativeLayout tryPairingLayout;

    /**
     * The host activity, cast in onAttach and set back to null in onDetach, so it is only
     * available between those two callbacks.
     */
    private PairingActionListener listener;

    /**
     * Implemented by the host activity; onClick calls openBluetoothSettings or searchCommlink
     * depending on which button was tapped.
     */
    public interface PairingActionListener {
        public void openBluetoothSettings();
        public void searchCommlink();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        showMessage(AppUtils.getAppName(getActivity()));
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(
                LayoutIds.fragment_com_link_setup, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement the interface, rather
            // than later on the first click.
            listener = (PairingActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Two separate buttons in the layout lead to the same action, so either id opens the
        // Bluetooth settings.
        if (id == UiIds.bOpenBluetoothSettings || id == UiIds.bOpenBluetoothSettings2) {
            listener.openBluetoothSettings();
        } else if (id == UiIds.bSearchComLink) {
            listener.searchCommlink();
        }
    }

    private void bindViews(View v) {
        Button bOpenBluetoothSettings = (Button) v.findViewById(UiIds.bOpenBluetoothSettings);
        Button bOpenBluetoothSettings2 = (Button) v.findViewById(UiIds.bOpenBluetoothSettings2);
        searchButton = (Button) v.findViewById(UiIds.bSearchComLink);
        bOpenBluetoothSettings.setOnClickListener(this);
        bOpenBluetoothSettings2.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        pairCommlinkLayout = (RelativeLayout) v.findViewById(UiIds.rlPairCommlink);
        pairingFailedLayout = (RelativeLayout) v.findViewById(UiIds.rlPairingFailed);
        pairingSuccessLayout = (RelativeLayout) v.findViewById(UiIds.rlPairingSuccess);
        tryPairingLayout = (RelativeLayout) v.findViewById(UiIds.rlTryPairing);
    }

    /**
     * Must be called after onCreateView, because the view fields are only assigned in bindViews.
     * For example, CONNECTING leaves only the try-pairing panel visible with the search button
     * hidden, while COMMLINK_NOT_FOUND shows the failure panel together with the search button so
     * the user can retry. A state with no matching case leaves every view as it was.
     */
    public void updateState(ConnectionState state) {
        switch (state) {
            // All five of these states are shown the same way, as a failed pairing with the option
            // to search again.
            case BLUETOOTH_OFF:
            case DISCONNECTED:
            case COMMLINK_NOT_FOUND:
            case COMMLINK_NOT_PAIRED:
            case BUSY:
                pairCommlinkLayout.setVisibility(View.GONE);
                pairingSuccessLayout.setVisibility(View.GONE);
                tryPairingLayout.setVisibility(View.GONE);

                pairingFailedLayout.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                pairCommlinkLayout.setVisibility(View.GONE);
                pairingFailedLayout.setVisibility(View.GONE);
                pairingSuccessLayout.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);

                tryPairingLayout.setVisibility(View.VISIBLE);
                break;
            // Both states count as success; the search button is hidden because there is nothing
            // left to search for.
            case CONNECTED:
            case READY:
                pairCommlinkLayout.setVisibility(View.GONE);
                tryPairingLayout.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                pairingFailedLayout.setVisibility(View.GONE);

                pairingSuccessLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
}
