/*
 * Collects logger serial numbers typed singly, as an inclusive range or taken from a barcode scan,
 * and creates each logger through the shared repository. bindViews resolves the target set name in
 * one of three ways: a preset name with its existing loggers, the set whose id is stored as the
 * project's selected logger set, or the project name. In the last case the set is created by name
 * on the first add. A set chosen in LoggerSetDialog reloads the serial list and switches the label
 * text. The host activity must implement ScanListener. It starts the scan and passes the result
 * back to onScanResult, which only fills a field until the user presses add.
 */
package eu.alvavan.common.android.zonescan.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.util.DeviceSerialParser;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.ZonescanResources.LayoutIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.android.zonescan.dialog.LoggerSetDialog;
import eu.alvavan.common.android.zonescan.dialog.LoggerSetDialog.LoggerSetSelectionListener;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.project.deployment.NamedItem;
import eu.alvavan.common.sensor.logger.Logger2;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user add loggers by number, number range or barcode scan,
 * optionally to a logger set.
 */
public class AddLoggersFragment extends BaseFragment implements View.OnClickListener, LoggerSetSelectionListener {
	
	/**
	 * Serials already in the set plus those added here; duplicates are refused in addLogger. It is
	 * recreated each time the view is built.
	 */
	private Set<Integer> serialNumbers;
	private CheckBox untilCheckBox;
	private EditText untilEdit;
	private EditText loggerNumberEdit;
	private TextView statusLabel;
	private ImageButton editSetButton;
	private CheckBox addToSetCheckBox;
	
	private ScanListener listener;
	private String loggerSetName;
	
	/**
	 * False means the set named loggerSetName may not exist yet; addLogger then creates it and
	 * stores its id.
	 */
	private boolean loggerSetSelected;
	/**
	 * Stays true until a set is picked in the dialog; while true, loggers join the set whatever
	 * the checkbox says, and the label shows the set name.
	 */
	private boolean newSet = true;
	/**
	 * Read only in bindViews, so it must be set before the view is created.
	 */
	private boolean showSetOptions = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		showMessage(StringIds.Add);
		View view = inflater.inflate(LayoutIds.fragment_add_loggers, container, false);
		
		bindViews(view);
		updateStatusLabel();
		updateUntilInput();
		updateAddToSetText();
		
		return view;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host implements ScanListener.
            listener = (ScanListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
	
	private void bindViews(View view) {
		serialNumbers = new HashSet<Integer>();
		untilCheckBox = (CheckBox) view.findViewById(IdRes.add_untilLoggerNoCheckBox);
		untilEdit = (EditText) view.findViewById(IdRes.add_untilLoggerNoEdit);
		loggerNumberEdit = (EditText) view.findViewById(IdRes.add_editText);
		statusLabel = (TextView) view.findViewById(IdRes.add_label);
		
		Button addLoggerButton = (Button) view.findViewById(IdRes.btAddLogger);
		Button scanLoggerButton = (Button) view.findViewById(IdRes.btScanLogger);
		
		addLoggerButton.setOnClickListener(this);
		scanLoggerButton.setOnClickListener(this);
	
		//show logger sets options and updateCheckboxes
		LinearLayout addToSetLayout = (LinearLayout) view.findViewById(IdRes.addToLoggerSetLayout);
		editSetButton = (ImageButton) view.findViewById(IdRes.editLoggerSetButton);
		editSetButton.setEnabled(false);
		addToSetCheckBox = (CheckBox) view.findViewById(IdRes.addToLoggerSetCheckBox);
		
		// When the options are hidden, the checkbox listener is never attached.
		if(showSetOptions){
			addToSetLayout.setVisibility(View.VISIBLE);
			editSetButton.setOnClickListener(this);
			addToSetCheckBox.setChecked(true);
			
			addToSetCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				updateEditSetEnabled(buttonView, isChecked);
			});
		}
		untilCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			updateUntilEnabled(buttonView, isChecked);
		});
		
		// Assumed true and cleared only in the project-name fallback; if a stored id matches no
		// set, the name stays null and loggers are added to no set.
		loggerSetSelected = true;
		if(this.loggerSetName != null){
			List loggers = SelectionModel.getInstance().getLoggerRepository()
					.findLoggersForDeviceSet(loggerSetName);
			serialNumbers.addAll(PrefsHelper.toSerialList(loggers));
		} else{
			Integer id = (Integer) SelectionModel.getInstance().getProjectProperty("project.selected.loggerset");
			if(id != null){
				NamedItem loggerSet = SelectionModel.getInstance().getLoggerRepository().getDeviceSetById(id);
				if(loggerSet != null){
					loggerSetName = loggerSet.getName();
				}
			} else{
				loggerSetName = SelectionModel.getInstance().getProjectName();
				loggerSetSelected = false;
			}
		}
	}
	
	private void updateEditSetEnabled(CompoundButton buttonView, boolean isChecked){
		editSetButton.setEnabled(!isChecked);
	}
	
	private void updateUntilEnabled(CompoundButton buttonView, boolean isChecked){
		untilEdit.setEnabled(isChecked); 
	}

	public void setShowSetOptions(boolean showSetOptions) {
		this.showSetOptions = showSetOptions;
	}

	@Override
	public void onLoggerSetSelected(Integer id) {
		NamedItem loggerSet = SelectionModel.getInstance().getLoggerRepository().getDeviceSetById(id);
		if(loggerSet != null){
			loggerSetName = loggerSet.getName();
		}
		// Before the reload, the previous name counts as selected when the id matches no set.
		loggerSetSelected = this.loggerSetName != null;
		this.newSet = false;
		if(loggerSetSelected){
			serialNumbers.clear();
			List loggers = SelectionModel.getInstance().getLoggerRepository()
					.findLoggersForDeviceSet(loggerSetName);
			serialNumbers.addAll(PrefsHelper.toSerialList(loggers));
		}	
		updateStatusLabel();
		updateAddToSetText();
	}
	
	/**
	 * Only records the name; called before the view exists so bindViews loads that set's loggers.
	 */
	public void selectLoggerSet(Integer id){
		NamedItem loggerSet = SelectionModel.getInstance().getLoggerRepository().getDeviceSetById(id);
		if(loggerSet != null){
			loggerSetName = loggerSet.getName();
		}
	}
	
	private void updateStatusLabel() {
		String label;
		// For example, set "Hall" with 3 serials shows the Logger_Set text, then 'Hall' (3); after
		// a dialog choice it shows the New_Loggers text with (3).
		if (this.newSet) {
			label = getResources().getString(StringIds.Logger_Set) + " '" + this.loggerSetName + "' ("
					+ this.serialNumbers.size() + ")";
		} else {
			label = getResources().getString(StringIds.New_Loggers) + " (" + this.serialNumbers.size() + ")";
		}
		this.statusLabel.setText(label);
	}
	
	protected void updateAddToSetText(){
		String checkboxTextAdd = getResources().getString(StringIds.add_to_Logger_Set) + " '" + this.loggerSetName
				+ "'";
		this.addToSetCheckBox.setText(checkboxTextAdd);
	}
	

	/**
	 * Creates the logger(s) for the entered number or number range and
	 * updates the status label.
	 */
	public void addLoggers() {
		String loggerNo = null;
		try {
			loggerNo = loggerNumberEdit.getText().toString().trim();
			String serialPattern = DeviceSerialParser.getSerialPattern(getActivity());
			// Both fields must match the device serial pattern. Any mismatch, or a number too
			// large for int, ends in the invalid-number toast.
			if(loggerNo.isEmpty() || !loggerNo.matches(serialPattern)){
				throw new NumberFormatException();
			}
			int start = Integer.parseInt(loggerNo);
			int end = 0;
			if (untilCheckBox.isChecked()) {
				loggerNo = untilEdit.getText().toString();
				if(loggerNo.isEmpty() || !loggerNo.matches(serialPattern)){
					throw new NumberFormatException();
				}
				end = Integer.parseInt(loggerNo);
				if(end < start){
					Resources resources = getResources();
					Toast.makeText(getActivity(), resources.getString(StringIds.Second_Logger_Number), Toast.LENGTH_LONG)
	                .show();
					return;
				}
				// At most 201 loggers per range: 1000 to 1200 is accepted, 1000 to 1201 is
				// refused.
				if((end-start) > 200){
					Resources resources = getResources();
					Toast.makeText(getActivity(), resources.getString(StringIds.Cannot_Add_More), Toast.LENGTH_LONG)
	                .show();
					return;
				}
			} else {
				// Without a range, the loop adds just the start number.
				end = start;
			}
			for (int k = start; k <= end; k++) {
				addLogger(k);
			}
			updateStatusLabel();
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(),
					getResources().getString(StringIds.Invalid_Logger_Nr),
					Toast.LENGTH_LONG).show();
			// loggerNo holds the last text read, which is the until field if that one failed.
			logger.error("wrong logger no " + loggerNo);
		}
	}
	
	/**
	 * Enables or disables the untilEdit field according to the until checkbox.
	 */
	public void updateUntilInput() {
		// Called at view creation so the field matches the checkbox's initial state.
		untilEdit.setEnabled(untilCheckBox.isChecked());
	}
	
	/**
	 * Parses the logger serial number from the result of the
	 * qr/barcode-scanner and shows a hint if that fails.
	 */
	private Integer parseLoggerNumber(String result) {
		Integer serial = DeviceSerialParser.parseLoggerSerial(this.getContext(), result);
		if (serial == null) {
			Toast.makeText(getActivity(), getActivityDescription(), Toast.LENGTH_LONG)
            .show();
		}
		return serial;
	}
	
	/**
	 * Chooses the hint shown after an unreadable scan: in the multiscan app, the production hint,
	 * unless LoggerUtils reports the special company; every other case gets the standard hint.
	 */
	private int getActivityDescription(){

		if(AppUtils.matchesAppName(getActivity(), new AppUtils.ScanMode[]{AppUtils.ScanMode.MULTISCAN})){
			if(LoggerUtils.isSpecialCompany(getActivity())){
				return StringIds.Enter_Logger_Nr;
			} else{
				return StringIds.Enter_Logger_Nr_Prod;
			}
		}
		return StringIds.Enter_Logger_Nr;
	}

	@SuppressLint("StringFormatInvalid")
	@SuppressWarnings("unchecked")
	protected void addLogger(int serialNo) {
	
		if( this.serialNumbers.contains(serialNo)){
			String result = String.format(
					getResources().getString(StringIds.Logger_already_added),
					Integer.toString(serialNo));
			Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			return;
		}
		Logger2<Date, Date> l;
		try {
			// If creation throws, the error is logged and the serial is neither recorded nor added
			// to a set.
			l = SelectionModel.getInstance().getLoggerRepository().getOrCreate(serialNo);
		} catch (Exception e) {
			logger.error("Logger with " + serialNo + " could not be created", e);
			return;
		}
		// Records the serial the repository returns.
		this.serialNumbers.add(l.getSerialNo());
		if(loggerSetName != null){
			// Membership is added when a set name is known and the set is new or the checkbox is
			// checked.
			if(this.newSet || this.addToSetCheckBox.isChecked()){
				if(!loggerSetSelected){
					NamedItem loggerSet = SelectionModel.getInstance().getLoggerRepository().getOrCreateDeviceSetByName(loggerSetName);
					loggerSetSelected = true;
					// Storing the id lets a later bindViews find this set through the project
					// property.
					SelectionModel.getInstance().setProjectProperty("project.selected.loggerset", loggerSet.getId());
				}
				SelectionModel.getInstance().getLoggerRepository().addLoggerToDeviceSet(loggerSetName, l.getId());	
			} 
		}
	}
 
	public void onScanResult(int requestCode, int resultCode, Intent intent){
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null && result.getContents() != null) {
			String contents = result.getContents();
			logger.info("Scan result " +contents);
			Integer serialNr = this.parseLoggerNumber(contents);
			if (serialNr == null) {
				logger.warn("scan result after parsing is null");
				return;
			}
			// A scan fills the start field, or the until field when a range is enabled. The user
			// must still press add.
			if(!untilEdit.isEnabled()){
				loggerNumberEdit.setText(String.valueOf(serialNr));
			}
			else{
				untilEdit.setText(String.valueOf(serialNr));
			}
			showToast(getResources().getString(
					StringIds.Select_Add));
		}  else{
			// Reached when the result has no contents or parses to nothing, such as a cancelled
			// scan.
			logger.warn("scan result is null");
		}
    }
	
	
	public void showOptionsDialog(){
		LoggerSetDialog dialog = new LoggerSetDialog(getActivity(), this);
		dialog.show();
	}

	public interface ScanListener {
        void startScan();
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == IdRes.btAddLogger){
			this.addLoggers();
		} 
		else if(v.getId() == IdRes.btScanLogger){
			if (this.listener != null) {
				// After onDetach the listener is null, so scan clicks do nothing.
				this.listener.startScan();
			}
		}
		else if(v.getId() == IdRes.editLoggerSetButton){
			this.showOptionsDialog();
		}
	}
	

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
	
}
