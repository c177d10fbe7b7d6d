/*
 * Shows a dialog for sharing the measurements of one project, or of one area of it, over a range
 * of days, and then runs a share task for those days. newInstance works out the initial from and
 * until days. It stores them, along with the device, project and area, in the arguments bundle,
 * with each date as year, month and day ints. That bundle stays the shared state: the date pickers
 * write to it, and the labels and the share step read from it. A checkbox switches between the
 * initial area and the whole project, and the share button is disabled while until lies before
 * from.
 */
package eu.alvavan.common.android.ui.share;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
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

import eu.alvavan.common.android.io.prefs.PrefKeys;
import eu.alvavan.common.android.io.share.ShareMeasurementsTask;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog for sharing measurements, which shows:
 * <ol>
 *     <li>Checkbox for including all areas</li>
 *     <li>Button for selecting the earliest date (from)</li>
 *     <li>Button for selecting the latest date (until)</li>
 * </ol>
 */
public class ShareMeasurementsDialog extends DialogFragment {

    private Context context;
    private String deviceName;
    private Integer projectId;
    private Integer areaId;
    /**
     * Area passed at creation, restored when the area checkbox is cleared. While all areas are
     * included, areaId itself is null.
     */
    private Integer initialAreaId;
    private static String KEY_FROM = "from";
    private static String KEY_UNTIL = "until";
    private TextView fromText;
    private TextView untilText;
    private Button shareButton;

    protected Logger log = LoggerFactory.getLogger(getClass());

    public static ShareMeasurementsDialog newInstance(Context context, String deviceName, Integer projectId, Integer areaId) {
        ShareMeasurementsDialog fragment = new ShareMeasurementsDialog();
        fragment.context = context;
        fragment.deviceName = deviceName;
        fragment.projectId = projectId;
        fragment.areaId = areaId;
        fragment.initialAreaId = areaId;

        Date until = null;
        Date from = null;
        Date today = new Date();
        // When a last share is recorded, the range starts the day after it, capped at today. A
        // share made today would give tomorrow, so today is used instead.
        Date lastShareDate = (Date) SelectionModel.getInstance().getProjectProperty(PrefKeys.lastShareDate);
        if (lastShareDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastShareDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            from = calendar.getTime();
            if (from.after(today)) {
                from = today;
            }
        } else {
            Date[] minMax = null;
            // Without a last share, the stored range decides the start: the area's range, or the
            // whole project's when no area is given. projectId must then be non-null.
            if (fragment.areaId != null) {
                minMax = SelectionModel.getInstance().getProjectRepository().getRange(areaId);
            } else {
                minMax = SelectionModel.getInstance().getProjectRepository().getTimestamps(projectId.intValue());
            }

            if (minMax != null && minMax.length == 2) {
                from = minMax[1];
                until = minMax[1];
            } else {
                // If no two-element range comes back, the range starts now.
                from = new Date();
            }
        }

        // Until defaults to today and is then raised to from if it would lie before it, so the
        // range stored at creation is never reversed.
        if (until == null) {
            until = today;
        }
        if (until.before(from)) {
            until = from;
        }

        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        args.putSerializable("projectId", projectId);
        args.putSerializable("areaId", areaId);

        fragment.putDate(args, KEY_FROM, from);
        fragment.putDate(args, KEY_UNTIL, until);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores the date as three ints under the key plus Year, Month and Day. For example, from
     * becomes fromYear, fromMonth and fromDay, with the month 0-based as in Calendar.
     */
    private void putDate(Bundle bundle, String key, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        bundle.putInt(key + "Year", calendar.get(Calendar.YEAR));
        bundle.putInt(key + "Month", calendar.get(Calendar.MONTH));
        bundle.putInt(key + "Day", calendar.get(Calendar.DAY_OF_MONTH));
    }

    private Calendar getDate(Bundle bundle, String key) {
        // A missing part reads as -1 and yields null. Month 0 is valid, so the test is below zero
        // rather than zero or less.
        int year = bundle.getInt(key + "Year", -1);
        if (year < 0) return null;
        int month = bundle.getInt(key + "Month", -1);
        if (month < 0) return null;
        int dayOfMonth = bundle.getInt(key + "Day", -1);
        if (dayOfMonth < 0) return null;
        // The returned Calendar keeps the current time of day; only year, month and day are set.
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        return date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }
        deviceName = getArguments().getString("deviceName");
        projectId = (Integer) getArguments().getSerializable("projectId");
        // Both the current and the initial area come back from the arguments, so a checkbox choice
        // made before recreation is not kept.
        areaId = initialAreaId = (Integer) getArguments().getSerializable("areaId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(UiResources.LayoutIds.share_dep_or_meas_dialog, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView textView = (TextView) view.findViewById(UiResources.UiIds.tvShareMeasurementHeadline);
        textView.setText(buildHeadline());

        CheckBox includeAreasCheckbox = (CheckBox) view.findViewById(UiResources.UiIds.cbShareAreas);
        // The headline view is captured so the checkbox handler can rebuild it when the area scope
        // changes.
        includeAreasCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onAreaCheckChanged(textView, buttonView, isChecked));

        fromText = (TextView) view.findViewById(UiResources.UiIds.fromText);
        untilText = (TextView) view.findViewById(UiResources.UiIds.untilText);

        setUpDateButton(view, KEY_FROM, UiResources.UiIds.editFromButton);
        setUpDateButton(view, KEY_UNTIL, UiResources.UiIds.editUntilButton);

        shareButton = (Button) view.findViewById(UiResources.UiIds.share_button);
        shareButton.setOnClickListener(v -> onShareClick(v));

        // Must run after the share button and the date text views are looked up, since it writes
        // to both.
        updateDateLabels();

        return view;
    }

    private void onAreaCheckChanged(TextView textView, CompoundButton buttonView, boolean isChecked) {
        // Checked means all areas, so areaId becomes null, which both the headline and the share
        // task read. The date range stays as computed at creation.
        areaId = isChecked ? null : initialAreaId;
        textView.setText(buildHeadline());
    }

    private void onShareClick(View v) {
        getDialog().dismiss();
        shareMeasurements();
    }

    private String buildHeadline() {
        Project2<Date> currentProject = SelectionModel.getInstance().getProjectRepository().getEntity(projectId);
        String headline = "";
        // Without a project the headline stays empty. When an area is found, the area text
        // replaces the project text rather than adding to it.
        if (currentProject != null) {
            headline = String.format(getResources().getString(UiResources.StringIds.Share_Measurements_Project), currentProject.getName());

            if (areaId != null) {
                Area2 area = SelectionModel.getInstance().getProjectRepository().find(projectId.intValue(), areaId.intValue());
                if (area != null) {
                    headline = String.format(getResources().getString(UiResources.StringIds.Share_Measurements_Area), area.getName());
                }
            }
        }
        return headline;
    }

    /**
     * Start the share task for all days of the selected date range.
     */
    private void shareMeasurements() {
        Calendar from = getDate(getArguments(), KEY_FROM);
        Calendar until = getDate(getArguments(), KEY_UNTIL);
        // Nothing is shared when either date is missing from the arguments.
        if (from != null && until != null) {
            List<Date> dates = DateUtils.getDaysBetween(from.getTime(), until.getTime());
            new ShareMeasurementsTask(getActivity(), deviceName, projectId, areaId).execute(dates.toArray(new Date[0]));
        }
    }

    private void updateDateLabels() {
        // The button is re-enabled on every call, so a later valid pick undoes an earlier disable.
        shareButton.setEnabled(true);
        DateFormat df = SimpleDateFormat.getDateInstance();
        Calendar from = getDate(getArguments(), KEY_FROM);
        Calendar until = getDate(getArguments(), KEY_UNTIL);
        if (from != null && until != null) {
            String fromLabel = getResources().getString(UiResources.StringIds.from) + ": " + df.format(from.getTime());
            fromText.setText(fromLabel);
            String untilLabel = getResources().getString(UiResources.StringIds.until) + ": " + df.format(until.getTime());
            untilText.setText(untilLabel);
            // An until before from shows a warning and blocks sharing until a valid pair is
            // picked.
            if (until.before(from)) {
                Toast.makeText(context, UiResources.StringIds.Invalid_until_date, Toast.LENGTH_LONG).show();
                shareButton.setEnabled(false);
            }
        }

    }

    private void setUpDateButton(View view, String key, int id) {
        Calendar date = getDate(getArguments(), key);
        // Without a stored date, the button gets no listener.
        if (date != null) {
            ImageButton shareButton = (ImageButton) view.findViewById(id);
            shareButton.setOnClickListener(v -> showDatePicker(key, date, v));
        }
    }

    private void showDatePicker(String key, Calendar date, View v) {
        new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
            onDateSet(key, view, year, monthOfYear, dayOfMonth);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void onDateSet(String key, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The Date(int,int,int) constructor counts years from 1900 and takes a 0-based month,
        // which matches the picker's monthOfYear. The new day then overwrites the stored value for
        // that key in the arguments.
        Date newDate = new Date(year - 1900, monthOfYear, dayOfMonth);
        putDate(getArguments(), key, newDate);
        updateDateLabels();
    }

}
