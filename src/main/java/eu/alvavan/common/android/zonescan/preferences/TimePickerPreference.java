/*
 * Lets the user choose between a quick start, given as a delay in minutes, and an overnight start
 * at a clock time, using a dialog with one tab per mode. The field startType holds the active tab
 * tag, and that tag decides what is shown, committed and summarized. onSetInitialValue reads the
 * saved mode flag and parses the persisted string into the fields. onCreateDialogView builds the
 * tabs, whose content comes from createTabContent filled from those fields. The layout's OK and
 * Cancel buttons reach commitSelection through onClick, which reads the active tab's widget,
 * persists the value, writes the mode and value to separate preferences and refreshes the summary.
 */
package eu.alvavan.common.android.zonescan.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TimePicker;

import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.ui.util.TimeSelectorWidget;
import eu.alvavan.common.units.UnitFormatter;
import eu.alvavan.common.units.UnitSystem;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a dialog for choosing a quick start time (in minutes)
 * or an overnight start time.
 */
public class TimePickerPreference extends DialogPreference implements View.OnClickListener, TabHost.TabContentFactory {

	/**
	 * Holds one of the two tab tags; the same literals must match the tab specs and every switch
	 * here, or toString returns "" and nothing is stored.
	 */
	private String startType = "start.overnight";
	private TimePicker overnightPicker;
	private TimeSelectorWidget quickTimer;

	/**
	 * Defaults apply until onSetInitialValue or a commit replaces them.
	 */
	private int quickMinutes = 10;
	private int startHour = 2;
	private int startMinute = 0;
	
	/**
	 * Set in onCreateDialogView; createTabContent inflates with it, so tab content can only be
	 * built after that.
	 */
	private LayoutInflater inflater;
	private Context context;

	public TimePickerPreference(Context context) {
		this(context, null);
	}

	public TimePickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

	}

	@Override
	protected View onCreateDialogView() {
		// Create and inflate view
		inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(LayoutIds.dialog_preference_container, null);

		TabHost host = (TabHost) view.findViewById(android.R.id.tabhost);
		host.setup();

		// Tab for quick start settings
		TabHost.TabSpec tab1 = host.newTabSpec("start.quick").setIndicator(context.getString(StringIds.Quick))
				.setContent(this);

		// Tab for overnight start settings
		TabHost.TabSpec tab2 = host.newTabSpec("start.overnight").setIndicator(context.getString(StringIds.Overnight))
				.setContent(this);

		// Add tabs to host
		host.addTab(tab1);
		host.addTab(tab2);

		// Check older saved settings
		boolean quickStart = PreferenceHelper.getBooleanPref(context, "noise_meas_start_type");
		// The opened tab follows the saved mode flag, so a tab switched in a cancelled dialog is
		// not what reopens.
		startType = quickStart ? "start.quick" : "start.overnight";

		// set listener and active tab
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {
				startType = s;
			}

		});

		host.setCurrentTabByTag(startType);

		return view;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		// For example, quick mode with 10 minutes gives the Start_in text followed by "10 min(s)".
		setSummary(toString());

		return view;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public String toString() {
		switch (startType) {
		case "start.quick":
			return getContext().getString(StringIds.Start_in) + " " + String.valueOf(quickMinutes) + " min(s)";
		case "start.overnight":
			return getContext().getString(StringIds.Start_at) + " " + TimeFormat.format(buildTime(startHour, startMinute));
		default:
			return "";
		}
	}

	/**
	 * Only the time fields are set, on today's date; (2, 0) gives today at 02:00:00.000, which
	 * TimeFormat renders as a time.
	 */
	private Date buildTime(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	private void commitSelection(boolean positiveResult) {
		String value = "";
		// On cancel, no field or preference changes.
		if (!positiveResult) {
			return;
		}

		switch (startType) {
		case "start.quick":
			quickMinutes = quickTimer.getTimerValue();
			value = String.valueOf(quickMinutes);
			// A veto from the change listener only skips persistString; the fields, the values
			// written by storeStartType and the summary are still updated.
			if (callChangeListener(value)) {
				persistString(value);
			}
			break;
		case "start.overnight":
			overnightPicker.clearFocus();
			startHour = overnightPicker.getCurrentHour();
			startMinute = overnightPicker.getCurrentMinute();
			// Minutes are not zero-padded, so 22:05 is stored as "22:5"; onSetInitialValue splits
			// on ":" and parses it back.
			value = String.valueOf(startHour) + ":" + String.valueOf(startMinute);
			if (callChangeListener(value)) {
				persistString(value);
			}
			break;
		}
		
		storeStartType(startType, value);
		
		setSummary(toString());
	}

	@Override
	public View createTabContent(String tag) {
		View layout = null;
		switch (tag) {
		case "start.quick":
			layout = inflater.inflate(LayoutIds.minute_picker_pref_layout, null);

			// Set up Quick Start UI
			quickTimer = (TimeSelectorWidget) layout.findViewById(UiIds.timerSettingQuick);
			// The widget is seeded from quickMinutes, so it reopens with the last committed delay.
			quickTimer.setTimerValue(quickMinutes);

			// Attach click listeners to OK and cancel buttons
			View btCancelQuick = layout.findViewById(UiIds.bt_dialog_cancel);
			btCancelQuick.setOnClickListener(this);

			View btOkQuick = layout.findViewById(UiIds.bt_dialog_ok);
			btOkQuick.setOnClickListener(this);
			break;

		case "start.overnight":
			layout = inflater.inflate(LayoutIds.time_picker_pref_layout, null);

			// Set up overnight UI
			overnightPicker = (TimePicker) layout.findViewById(UiIds.timerSettingOvernight);
			boolean metric = UnitFormatter.getInstance().getUnitSystem() == UnitSystem.METRIC;
			// 24-hour display is used only when the unit system is metric.
			overnightPicker.setIs24HourView(metric);
			overnightPicker.setCurrentHour(startHour);
			overnightPicker.setCurrentMinute(startMinute);
			overnightPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

			// Attach click listeners to OK and cancel buttons
			View btCancelOvernight = layout.findViewById(UiIds.bt_dialog_cancel);
			btCancelOvernight.setOnClickListener(this);

			View btOkOvernight = layout.findViewById(UiIds.bt_dialog_ok);
			btOkOvernight.setOnClickListener(this);
			break;
		}
		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// The mode comes from the shared boolean preference, not from the persisted string, so the
		// string must match that mode's format.
		boolean quickStart = PreferenceHelper.getBooleanPref(context, "noise_meas_start_type");
		startType = quickStart ? "start.quick" : "start.overnight";
		
		switch (startType) {
		case "start.quick":
			String value;
			if (restore) {
				value = getPersistedString(defaultValue == null ? "00" : defaultValue.toString());
			} else {
				value = defaultValue == null ? "00" : defaultValue.toString();
				if (shouldPersist()) {
					persistString(value);
				}
			}

			// The quick value must be a plain integer; the default "00" gives 0 minutes.
			quickMinutes = Integer.parseInt(value);
			break;

		case "start.overnight":
			if (restore) {
				value = getPersistedString(defaultValue == null ? "00:00" : defaultValue.toString());
			} else {
				value = defaultValue == null ? "00:00" : defaultValue.toString();
				if (shouldPersist()) {
					persistString(value);
				}
			}

			// The overnight value must hold a colon with integers on both sides; "00:00" gives 0
			// and 0.
			String[] time = value.split(":");
			startHour = Integer.parseInt(time[0]);
			startMinute = Integer.parseInt(time[1]);

			break;
		}
    }
	
	/**
	 * Quick mode writes true and the value under "noise_meas_start_in"; overnight writes false and
	 * the value under "noise_meas_start_at". The parameter shadows the field.
	 */
	private void storeStartType(String startType, String value) {
		switch (startType) {
	        case "start.quick":
	    		PreferenceHelper.setBooleanPref(getContext(), "noise_meas_start_type", true);
	    		PreferenceHelper.setStringPref(getContext(), "noise_meas_start_in", value);
	    		break;
	    	case "start.overnight":
	    		PreferenceHelper.setBooleanPref(getContext(), "noise_meas_start_type", false);
	    		PreferenceHelper.setStringPref(getContext(), "noise_meas_start_at", value);
	    		break;
	        default:
	    		break;
		}
	}

	@Override
	public void onClick(View v) {
		if (getDialog() != null) {
            getDialog().dismiss();
            // The dialog is dismissed first; only the OK button's id counts as a positive result.
            commitSelection(v.getId() == UiIds.bt_dialog_ok);
        }
	}

}
