package eu.alvavan.common.android.zonescan.fragments;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.model.calculation.LeakScoreCalculationTask;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.util.AppUtils.ScanMode;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.datetime.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user select a date range to recalculate the measurements for.
 */
public class CalculateMeasurementsFragment extends DialogFragment {
    // Prefixes of the argument keys for the from and until dates
    private static String FROM_KEY = "from";
    /**
     * These keys are prefixes. putDateArgs appends "Year", "Month" and "Day", giving keys such as
     * "fromYear" or "untilDay".
     */
    private static String UNTIL_KEY = "until";

	private Integer projectId;
	// area id of the current selection
	private Integer defaultAreaId;
	private Integer areaId;

	// UI references
	private TextView fromText;
	private TextView untilText;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Creates the dialog for the selected date
	 */
	public static CalculateMeasurementsFragment newInstance() {
	    // Both ends get the selected date, so the default range is a single day.
	    return newInstance(SelectionModel.getInstance().getDate(), SelectionModel.getInstance().getDate());
	}
	
	/**
	 * Creates the dialog for the given date values
	 */
    public static CalculateMeasurementsFragment newInstance(Date from, Date until) {
        CalculateMeasurementsFragment f = new CalculateMeasurementsFragment();

        Bundle args = new Bundle();

		f.projectId = SelectionModel.getInstance().getProjectId();
		
		// areaId starts at the selected area. defaultAreaId keeps that value so unchecking "all
		// areas" can restore it.
		f.areaId = f.defaultAreaId = SelectionModel.getInstance().getAreaId();
		args.putSerializable("projectId", f.projectId);
		args.putSerializable("areaId", f.defaultAreaId);
        
        f.putDateArgs(args, FROM_KEY, from);
        f.putDateArgs(args, UNTIL_KEY, until);

        f.setArguments(args);

        return f;
    }
    
    /**
     * Stores only the calendar date; the time of day is dropped. The month is Calendar.MONTH and
     * zero-based, so January is 0.
     */
    private void putDateArgs(Bundle args, String key, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        args.putInt(key + "Year", cal.get(Calendar.YEAR));
        args.putInt(key + "Month", cal.get(Calendar.MONTH));
        args.putInt(key + "Day", cal.get(Calendar.DAY_OF_MONTH));
    }
    
    /**
     * Returns null if any part is missing. -1 serves as the missing marker because the stored
     * values are never negative. The returned Calendar keeps the current time of day, since only
     * year, month and day are set.
     */
    private Calendar getDateArg(Bundle args, String key) {
        int year = args.getInt(key + "Year", -1);
        if (year < 0) return null;
        
        int month = args.getInt(key + "Month", -1);
        if (month < 0) return null;
        
        int day = args.getInt(key + "Day", -1);
        if (day < 0) return null;

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        
        return cal;
    }
    
    // Creates the Date pickers and related controls for selecting the period to re-calculate
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		projectId = (Integer) getArguments().getSerializable("projectId");
		areaId = defaultAreaId = (Integer) getArguments().getSerializable("areaId");
		final View rootView = inflater.inflate(
				ZonescanResources.LayoutIds.dialog_calculate_measurements, container, false);
		// relies on the fact that the container is a dialog to skip the title bar
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// make the frame transparent, so that only the modified frame shows
		Window window = this.getDialog().getWindow();
		// The background is made transparent only when the dialog has a window.
		if (window != null)
		    window.setBackgroundDrawableResource(android.R.color.transparent);

		// The headline is updated when the Area selection changes.
		final TextView headline = (TextView) rootView.findViewById(
				ZonescanResources.IdRes.tvCalMeasurementHeadline);
		// Built once here and rebuilt whenever the all-areas checkbox changes.
		headline.setText(buildTitle());
		
        // init start date UI
		fromText = (TextView)rootView.findViewById(ZonescanResources.IdRes.fromText);
		untilText = (TextView)rootView.findViewById(ZonescanResources.IdRes.untilText);
		// Labels are filled from the arguments. A missing date leaves its label as laid out, and
		// setupDateButton then leaves that edit button unwired.
		updateDateLabels();
		setupDateButton(rootView, FROM_KEY, ZonescanResources.IdRes.editFromButton);
		setupDateButton(rootView, UNTIL_KEY, ZonescanResources.IdRes.editUntilButton);

		// Checkbox to include all areas (default is: only measurements of the
		// same area)
		CheckBox allAreasCheckbox = (CheckBox) rootView
				.findViewById(ZonescanResources.IdRes.cbIncludeAreas);
		allAreasCheckbox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A null areaId means all areas of the project. buildTitle then falls back
						// to the project name.
						areaId = isChecked ? null : defaultAreaId;
						headline.setText(buildTitle());
					}
				});

		// The start recalculation button
		final Button startButton = (Button) rootView
				.findViewById(ZonescanResources.IdRes.start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the calculation starts. startCalculation still
				// reads the dates from this fragment's arguments.
				getDialog().dismiss();
				startCalculation();
			}
		});

		return rootView;
	}

    // Updates the date labels
    private void updateDateLabels() {
        // Uses the default locale's date style.
        DateFormat df = SimpleDateFormat.getDateInstance();
        Calendar cal = getDateArg(getArguments(), FROM_KEY);
        if (cal != null) 
            fromText.setText(getResources()
                    .getString(ZonescanResources.StringIds.from) + ": " + df.format(cal.getTime()));
        cal = getDateArg(getArguments(), UNTIL_KEY);
        if (cal != null) 
            untilText.setText(getResources()
                    .getString(ZonescanResources.StringIds.until) + ": " + df.format(cal.getTime()));
    }
    
	// Builds the headline: with the area name, if an area is set, or else the
	// project name.
	private String buildTitle() {
		String title = String.format(
				getResources().getString(ZonescanResources.StringIds.Recalculate_Measurements_Project),
				SelectionModel.getInstance().getProjectRepository().getEntity(projectId).getName());

		// When an area is set, the area headline replaces the project headline.
		if (areaId != null)
			title = String.format(
					getResources().getString(ZonescanResources.StringIds.Recalculate_Measurements_Area),
					SelectionModel.getInstance().getProjectRepository().find(projectId, areaId).getName());

		return title;
	}

	// Sets up a date picker related to the date edit button
	private void setupDateButton(final View rootView, final String key, int id) {
        // The picker's initial date comes from this Calendar, which is read once when the button
        // is set up.
        final Calendar cal = getDateArg(getArguments(), key);
	    if (cal == null)
	        return;
	    
        // sets behaviour of the edit button
        final ImageButton editButton = (ImageButton) rootView.findViewById(id);
        editButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker v, int year, 
                                    int monthOfYear, int dayOfMonth) {
                                // The deprecated Date constructor counts years from 1900, so 2020
                                // becomes 120. The month is zero-based, as DatePicker delivers it.
                                Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
                                // Written back into the arguments so the labels and
                                // startCalculation see the new date.
                                putDateArgs(getArguments(), key, date);
                                updateDateLabels();
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
	        }
        });
	}
	
	// Starts the recalculation, showing warnings if there is a problem with the selection of the date range.
	private void startCalculation() {
	    Date minDate, maxDate;
	    
	    // If either date is missing, nothing is calculated and no message is shown.
	    Calendar cal = getDateArg(getArguments(), FROM_KEY);
	    if (cal == null)
	        return;
	    else
	        minDate = cal.getTime();

        cal = getDateArg(getArguments(), UNTIL_KEY);
        if (cal == null)
            return;
        else
            maxDate = cal.getTime();

        // Normalize minDate and maxDate, so that the check below is not
		// triggered by the time of day
        minDate = DateUtils.startOfDay(minDate);
        maxDate = DateUtils.startOfDay(maxDate);
        
        // The logged end is the day after maxDate, so the until date counts as included.
        logger.info("starting calculation from {} to {}", minDate, DateUtils.addDays(maxDate, 1));
        
        // Equal dates pass this check, giving a one-day calculation.
        if (maxDate.before(minDate))
            Toast.makeText(getActivity(), "Until date cannot be before Start date", Toast.LENGTH_SHORT).show();
        else
            (new LeakScoreCalculationTask(this.projectId, getActivity(), true))
                .setAreaId(this.areaId)
                .setSkipLeakScores(!AppUtils.matchesAppName(getActivity(), ScanMode.ZONESCAN_SMART))
				.execute(new Date[] { minDate, maxDate });
	}
}
