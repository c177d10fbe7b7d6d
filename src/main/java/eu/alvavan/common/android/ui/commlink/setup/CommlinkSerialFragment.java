/*
 * Collects a company name and a serial number, checks them with a SetupController, and passes the
 * accepted pair to the host activity's SerialSaveListener. Initial values are passed through
 * newInstance as fragment arguments, read back in onCreate, and copied into the input fields by
 * bindViews. companyNameEnabled and serialHidden control how bindViews builds the form, and
 * serialHidden also affects the save path; this class never changes them from their defaults of
 * true and false.
 */
package eu.alvavan.common.android.ui.commlink.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.setup2.SetupController;
import eu.alvavan.common.android.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment enables the user to save the CommLink serial number and the company name in the application
 */
public class CommlinkSerialFragment extends BaseFragment implements View.OnClickListener {

    private Logger logger3 = LoggerFactory.getLogger(getClass());

    private EditText companyNameField;
    private EditText serialField;

    private SerialSaveListener listener;

    /**
     * Created in onCreate from the current activity and used only for validation in onClick.
     */
    private SetupController validator;

    /**
     * When false, bindViews makes the company field both disabled and unfocusable.
     */
    private boolean companyNameEnabled = true;
    /**
     * When true, the serial field and its label are removed from the layout and onClick saves
     * without a serial.
     */
    private boolean serialHidden;

    private String companyName;
    private String commlinkSerial;

    public interface SerialSaveListener {
        void onSaveComLinkData(String companyName, String commlinkSerial);
    }

    /**
     * The argument bundle is attached only if at least one value is non-null. For example,
     * newInstance(null, "X") stores only commlinkSerial, and newInstance(null, null) sets no
     * arguments at all, so getArguments() returns null in onCreate.
     */
    public static CommlinkSerialFragment newInstance(String companyName, String commlinkSerial) {
        CommlinkSerialFragment fragment = new CommlinkSerialFragment();
        Bundle args = new Bundle();
        if (companyName != null) {
            args.putString("companyName", companyName);
            fragment.setArguments(args);
        }
        if (commlinkSerial != null) {
            args.putString("commlinkSerial", commlinkSerial);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new SetupController(getActivity(), null);
        // Covers the case where newInstance received two nulls; both fields then stay null and
        // bindViews leaves the inputs as the layout defines them.
        if (getArguments() != null) {
            companyName = getArguments().getString("companyName");
            commlinkSerial = getArguments().getString("commlinkSerial");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(getActivity() != null)
            showMessage(AppUtils.getAppName(getActivity()));
        View v = inflater.inflate(UiResources.LayoutIds.fragment_com_link_serial, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SerialSaveListener) activity;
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
        // Checks run in a fixed order: the serial first, and only when it is shown, then the
        // company. Any failed check returns without calling the listener.
        if (v.getId() == UiResources.UiIds.bSaveComLinkData) {

            String companyNameS = getCompanyName();
            // Stays null when the serial is hidden, so the listener receives null for the serial
            // instead of an empty string.
            String commlinkSerialS = null;
            if (!serialHidden) {
                commlinkSerialS = getSerialNo();
                boolean serialValid = validator.validateSerial(commlinkSerialS);
                if (!serialValid) {
                    return; // do not attempt to save invalid serial numbers
                }
            }
            boolean companyValid = validator.validateCompany(companyNameS);

            if (!companyValid) {
                return;
            }

            listener.onSaveComLinkData(companyNameS, commlinkSerialS);
        }
    }

    private void bindViews(View v) {
        companyNameField = (EditText) v.findViewById(UiResources.UiIds.etCompanyName);
        companyNameField.setEnabled(companyNameEnabled);
        companyNameField.setFocusable(companyNameEnabled);
        serialField = (EditText) v.findViewById(UiResources.UiIds.etComLinkSerial);
        serialField.setVisibility(serialHidden ? View.GONE : View.VISIBLE);
        serialField.setFocusable(!serialHidden);
        TextView tvSerial = (TextView) v.findViewById(UiResources.UiIds.tvComLinkSerialNo);
        tvSerial.setVisibility(serialHidden ? View.GONE : View.VISIBLE);
        Button bSave = (Button) v.findViewById(UiResources.UiIds.bSaveComLinkData);
        bSave.setOnClickListener(this);

        // Null and empty values are both skipped, so the field keeps whatever text the layout
        // gives it.
        if (companyName != null && !companyName.isEmpty()) {
            companyNameField.setText(companyName);
        }
        if (commlinkSerial != null && !commlinkSerial.isEmpty()) {
            serialField.setText(commlinkSerial);
        }
    }

    /**
     * Reads the field's current text at call time and logs it before returning it.
     */
    public String getCompanyName() {
        String companyName = companyNameField.getText().toString();
        logger3.info("Company name : " + companyName);
        return companyName;
    }

    public String getSerialNo() {
        String serialNo = serialField.getText().toString();
        logger3.info("Serial no : " + serialNo);
        return serialNo;
    }

}
