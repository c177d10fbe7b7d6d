/*
 * Builds up to three CSV reports (deployments, leak scores, minimum noise levels) for a device or
 * one of its areas over a chosen date range, and opens an email with them attached. newInstance
 * picks the starting range and stores it, with the ids, in the argument Bundle as separate year,
 * month and day ints; the date labels, pickers and sendReport all read and write the range there.
 * Which reports are built is kept in boolean preferences that the checkboxes update through
 * onCheckedChanged. updateDateLabels enables the share button only for a valid range with at least
 * one report chosen. After sending, the range end is saved as the project's last sent date, which
 * sets the start of the next range.
 */
package eu.alvavan.common.android.zonescan.report;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import eu.alvavan.common.android.support.SupportMail;
import eu.alvavan.common.android.util.MimeType;
import eu.alvavan.common.android.io.attachment.CsvReportWriter;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.zonescan.ZonescanResources.IdRes;
import eu.alvavan.common.android.zonescan.ZonescanResources.LayoutIds;
import eu.alvavan.common.android.zonescan.ZonescanResources.StringIds;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailReportDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Prefixes of the Bundle keys; putDateArgument appends Year, Month and Day, giving for example
	 * fromYear.
	 */
	private static String FROM_KEY = "from";
	private static String UNTIL_KEY = "until";
	private static String LAST_SENT_DATE_KEY = "lastSentDate";
	private TextView fromView;
	private TextView untilView;
	/**
	 * Set by newInstance but not kept when the framework recreates the fragment; onCreate falls
	 * back to the activity then.
	 */
	private Context context;
	private Button shareButton;
	private String contentAuthority;
	private Integer deviceId;
	/**
	 * Null means the report covers all areas of the device; toggled by the share-areas checkbox.
	 */
	private Integer areaId;
	/**
	 * The area id newInstance was given, restored into areaId when share-areas is unchecked.
	 */
	private Integer savedAreaId;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; newInstance
	 * is the way to build one with arguments.
	 */
	public EmailReportDialog() {

	}

	public static EmailReportDialog newInstance(Context context,
			String contentAuthority, Integer deviceId, Integer areaId) {

		EmailReportDialog dialog = new EmailReportDialog();
		dialog.context = context;
		dialog.contentAuthority = contentAuthority;
		dialog.deviceId = deviceId;
		dialog.areaId = areaId;
		// set the saved area id. this is used to enable the shareareas
		// checkbox
		dialog.savedAreaId = areaId;
		Date[] dateRange;
		// The range end defaults to now.
		Date until = new Date();
		Date from = (Date) SelectionModel.getInstance().getProjectProperty(
				LAST_SENT_DATE_KEY);
		// With a last sent date the range starts one day after it; the stored date is a midnight,
		// so a send ending today moves to tomorrow's midnight, which is after now, and from is
		// pulled back to now.
		if (from != null) {
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTime(from);
			// last sent date + 1 day
			lastCal.add(Calendar.DATE, 1);
			from = lastCal.getTime();
			// if from becomes greater than until. set from to until
			if (from.after(until))
				from = until;

		} else {
			// Without a last sent date the range comes from the area's stored range or, with no
			// area, from the device's timestamps; only a two-element result is used.
			if (areaId != null)
				dateRange = SelectionModel.getInstance()
						.getProjectRepository().getRange(areaId);
			else
				dateRange = SelectionModel.getInstance()
						.getProjectRepository().getTimestamps(deviceId);

			if (dateRange != null && dateRange.length == 2) {

				from = dateRange[1];
				until = dateRange[1];
			} else { // null from and until as today
				from = new Date();

			}
		}
		// Ensures until is not before from, so the first range shown is valid.
		if (until.before(from))
			until = from;
		Bundle args = new Bundle();
		args.putString("contentAuthority", contentAuthority);
		args.putSerializable("deviceId", deviceId);
		args.putSerializable("areaId", areaId);
		// Only the calendar day is stored; the time of day is dropped here and getDateArgument
		// rebuilds each end at midnight.
		dialog.putDateArgument(args, FROM_KEY, from);
		dialog.putDateArgument(args, UNTIL_KEY, until);
		dialog.setArguments(args);
		return dialog;
	}

	private void putDateArgument(Bundle args, String key, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		args.putInt(key + "Year", cal.get(Calendar.YEAR));
		args.putInt(key + "Month", cal.get(Calendar.MONTH));
		args.putInt(key + "Day", cal.get(Calendar.DAY_OF_MONTH));
	}

	private Calendar getDateArgument(Bundle args, String key) {
		// A missing part reads as -1 and makes the whole date null; the month is zero-based, so
		// January is 0 and passes the check.
		int year = args.getInt(key + "Year", -1);
		if (year < 0)
			return null;
		int month = args.getInt(key + "Month", -1);
		if (month < 0)
			return null;
		int day = args.getInt(key + "Day", -1);
		if (day < 0)
			return null;
		Calendar calendar = Calendar.getInstance();
		// clear() resets the time fields first, so both range ends start at midnight of their day.
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// After recreation the fields set in newInstance are lost, so the ids are reread from the
		// arguments and the activity serves as context.
		if (context == null)
			context = getActivity();
		contentAuthority = args.getString("contentAuthority");
		deviceId = (Integer) args.getSerializable("deviceId");
		areaId = (Integer) args.getSerializable("areaId");
		savedAreaId = areaId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(LayoutIds.dialog_email_measurements,
				container, false);

		// hide title bar
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set transparent background
		Window window = getDialog().getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		TextView headline = (TextView) v
				.findViewById(IdRes.tvEmailMeasurementHeadline);
		headline.setText(buildHeadline());
		((CheckBox) v.findViewById(IdRes.cbShareAreas))
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						// if shareareas is true set the area id to null so
						// that the report contains all the areas
						// in the project
						// else set the saved area id back to areaId
						if (isChecked)
							areaId = null;
						else
							areaId = savedAreaId;
						// The headline switches between the device name and the area name as
						// areaId changes.
						headline.setText(buildHeadline());
					}
				});
		fromView = (TextView) v.findViewById(IdRes.tvfrom);
		untilView = (TextView) v.findViewById(IdRes.tvUntil);
		bindDatePickerButton(v, FROM_KEY, IdRes.ivFrom);
		bindDatePickerButton(v, UNTIL_KEY, IdRes.ivUntil);
		shareButton = (Button) v.findViewById(IdRes.btShare);

		CheckBox deploymentsBox = (CheckBox) v
				.findViewById(IdRes.cbDeployments);
		// Checkbox states come from preferences so the choices persist between reports; the
		// listeners are attached later, so these setChecked calls do not write the preferences
		// back.
		deploymentsBox.setChecked(PreferenceHelper.getBooleanPref(context,
				"loggerDeployments"));
		CheckBox leakScoreBox = (CheckBox) v.findViewById(IdRes.cbLeakScore);
		leakScoreBox.setChecked(PreferenceHelper.getBooleanPref(context,
				"leakScore"));

		CheckBox minNoiseLevelBox = (CheckBox) v.findViewById(IdRes.cbMinNoiseLevel);
		minNoiseLevelBox.setChecked(PreferenceHelper.getBooleanPref(context,
				"minNoiseLevel"));

		shareButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then the reports are written and the mail app is
				// started.
				getDialog().dismiss();
				sendReport();
			}
		});
		leakScoreBox.setOnCheckedChangeListener(this);
		minNoiseLevelBox.setOnCheckedChangeListener(this);
		deploymentsBox.setOnCheckedChangeListener(this);

		// Sets both labels and the initial enabled state of the share button.
		updateDateLabels();
		return v;
	}

	private String buildHeadline() {
		String headline = "";
		// The headline stays empty when no project matches deviceId; when areaId resolves to an
		// area, its name replaces the device name.
		Project2<Date> currentDevice = SelectionModel.getInstance()
				.getProjectRepository().getEntity(deviceId);
		if (currentDevice != null) {
			headline = getResources().getString(
					StringIds.Email_Measurements_CSV)
					+ " "
					+ getResources().getString(StringIds.for_)
					+ " "
					+ currentDevice.getName();
			if (areaId != null) {
				Area2 area = SelectionModel.getInstance()
						.getProjectRepository().find(deviceId, areaId);
				if (area != null)
					headline = getResources().getString(
							StringIds.Email_Measurements_CSV)
							+ " "
							+ getResources().getString(StringIds.for_)
							+ " "
							+ area.getName();
			}
		}
		return headline;
	}

	private void sendReport() {
		Bundle args = getArguments();
		Calendar from = getDateArgument(args, FROM_KEY);
		Calendar until = getDateArgument(args, UNTIL_KEY);
		// Both range ends are midnight of their day, as rebuilt by getDateArgument.
		if (from == null || until == null)
			return;

		// loadData runs once for the range; each chosen report gets its own file and is written
		// with the two flags set to (false, false) for deployments, (true, false) for leak scores
		// and (false, true) for minimum noise levels.
		CsvReportWriter writer = new CsvReportWriter(getActivity(), deviceId,
				areaId);
		writer.loadData(from.getTime(), until.getTime());

		File deploymentsReport = null;
		File leakScoreReport = null;
		File minNoiseLevelReport = null;
		if (PreferenceHelper.getBooleanPref(context, "loggerDeployments")) {
			deploymentsReport = writer.createReportFile("Deployments",
					from.getTime(), until.getTime());
			writer.writeReport(deploymentsReport, from.getTime(),
					until.getTime(), false, false);
		}

		if (PreferenceHelper.getBooleanPref(context, "leakScore")) {
			leakScoreReport = writer.createReportFile("Leakscores",
					from.getTime(), until.getTime());
			writer.writeReport(leakScoreReport, from.getTime(), until.getTime(),
					true, false);
		}

		if (PreferenceHelper.getBooleanPref(context, "minNoiseLevel")) {
			minNoiseLevelReport = writer.createReportFile("Min_Noise_Levels", from.getTime(), until.getTime());
			writer.writeReport(minNoiseLevelReport, from.getTime(), until.getTime(), false, true);
		}
		
		// Only the reports that were built are attached, in the order deployments, leak scores,
		// minimum noise levels.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (deploymentsReport != null) {
			logger.info("deployment report to be attached "+deploymentsReport.getName());
			uris.add(Uri.parse("content://" + contentAuthority
					+ File.separator + deploymentsReport.getName()));
		}
		if (leakScoreReport != null) {
			logger.info("leakscore report to be attached "+leakScoreReport.getName());
			uris.add(Uri.parse("content://" + contentAuthority
					+ File.separator + leakScoreReport.getName()));
		}
		if (minNoiseLevelReport != null) {
			logger.info("min noise report to be attached "+minNoiseLevelReport.getName());
			uris.add(Uri.parse("content://" + contentAuthority
					+ File.separator + minNoiseLevelReport.getName()));
		}

		// Recipient and body are empty; the user completes them in the mail app.
		Intent emailIntent = SupportMail.buildMultiAttachmentEmail("",
				"ZONESCAN Measurement Report", "", uris, MimeType.TEXT_PLAIN);
		startActivity(emailIntent);
		// stored as a Date, the type newInstance reads it back as
		SelectionModel.getInstance().setProjectProperty(LAST_SENT_DATE_KEY,
				until.getTime());
	}

	private void updateDateLabels() {
		// Default-locale date format, used only for the labels.
		DateFormat dateFormat = SimpleDateFormat.getDateInstance();
		Bundle args = getArguments();
		Calendar from = getDateArgument(args, FROM_KEY);
		Calendar until = getDateArgument(args, UNTIL_KEY);
		if (from == null || until == null)
			return;

		String fromText = getResources().getString(StringIds.from) + ": "
				+ dateFormat.format(from.getTime());
		fromView.setText(fromText);
		String untilText = getResources().getString(StringIds.until) + ": "
				+ dateFormat.format(until.getTime());
		untilView.setText(untilText);
		// If until date is before from date disable send button
		shareButton.setEnabled(!(until.getTime().before(from.getTime())));

		// With until before from, the toast is shown and the share button stays disabled;
		// otherwise the check below replaces the first setEnabled.
		if (until.getTime().before(from.getTime())) {
			Toast.makeText(context, "Until Date cannot be before from date",
					Toast.LENGTH_LONG).show();
			return;
		}
		// enable send button only if at least one of the options is selected
		boolean leakScore = PreferenceHelper.getBooleanPref(context,
				"leakScore");
		boolean deployment = PreferenceHelper.getBooleanPref(context,
				"loggerDeployments");
		boolean minNoiseLevel = PreferenceHelper.getBooleanPref(context, "minNoiseLevel");
		// For example, all three preferences false leaves sharing disabled even for a valid range.
		shareButton.setEnabled(leakScore || deployment || minNoiseLevel);

	}

	private void bindDatePickerButton(View parent, final String target,
			int buttonId) {

		// The date is read once when binding and is what the picker opens at on each click; a
		// missing date leaves the button without a click listener.
		final Calendar date = getDateArgument(getArguments(), target);
		ImageButton button = (ImageButton) parent.findViewById(buttonId);
		if (date != null)
			button.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker(target, date, v);
				}
			});
	}

	private void showDatePicker(final String target, Calendar current, View v) {

		// DatePickerDialog takes a zero-based month, matching Calendar.MONTH.
		new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker picker, int year, int month,
							int day) {

						onDatePicked(target, picker, year, month, day);
					}
				}, current.get(Calendar.YEAR), current.get(Calendar.MONTH),
				current.get(Calendar.DATE)).show();

	}
	
	@SuppressWarnings("deprecation")
	private void onDatePicked(String target, DatePicker picker, int year,
			int month, int day) {
		// The deprecated Date constructor counts years from 1900, hence year-1900; the month is
		// zero-based like the picker's, and the time is local midnight.
		Date d = new Date(year-1900, month, day);
		// Writing into the arguments Bundle makes sendReport and later label updates see the new
		// end.
		putDateArgument(getArguments(), target, d);
		updateDateLabels();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Each checkbox writes its own preference, and updateDateLabels then recomputes whether
		// sharing is allowed.
		if (button.getId() == IdRes.cbDeployments)
			PreferenceHelper.setBooleanPref(context,
					"loggerDeployments", isChecked);
		else if (button.getId() == IdRes.cbLeakScore)
			PreferenceHelper.setBooleanPref(context,
					"leakScore", isChecked);
		else if(button.getId() == IdRes.cbMinNoiseLevel)
			PreferenceHelper.setBooleanPref(context, "minNoiseLevel", isChecked);
		updateDateLabels();
	}
	
	
}
