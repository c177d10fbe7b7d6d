/*
 * Lets the user choose all areas or only the opening area, whether to include pipes, and a day
 * range, then starts a ChunkUploadTask over the days of that range. newInstance computes the
 * initial range and stores each end in the fragment arguments as year, month and day integers. The
 * arguments bundle stays the single source of the range: the date pickers rewrite it, and the
 * labels and the upload read it. Of the task's results, only warnings leave the dialog.
 */
package eu.alvavan.common.android.ui.upload;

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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.alvavan.common.android.io.prefs.PrefKeys;
import eu.alvavan.common.android.io.upload.ChunkUploadTask;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.R;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Modal dialog for uploading measurements to the server, which shows:
 * <ol>
 *     <li>Checkbox for including all areas</li>
 *     <li>Checkbox for including the pipes</li>
 *     <li>Buttons for selecting the earliest (from) and latest (until) date</li>
 * </ol>
 * The upload itself is a {@link ChunkUploadTask}; its warnings go to the result listener.
 */
public class UploadMeasurementsDialog extends DialogFragment implements ChunkUploadTask.ResultListener {

    /**
     * Receives the task's warning list unchanged.
     */
    public interface UploadResultListener {
        void onWarningsReceived(List<String> warnings);
    }

    /**
     * Prefixes of the three bundle keys per date, e.g. fromYear, fromMonth and fromDay.
     */
    private static final String KEY_FROM = "from";
    private static final String KEY_UNTIL = "until";

    /**
     * Set by newInstance, or from getActivity() in onCreate when the fragment is recreated without
     * it; used for the toast.
     */
    private Context context;
    private int projectId;
    /**
     * The area in effect, and null when all areas are chosen.
     */
    private Integer areaId;
    /**
     * The area the dialog was opened for; unchecking all areas restores it.
     */
    private Integer initialAreaId;
    /**
     * Not stored in the arguments, so it stays null after recreation until set again.
     */
    private UploadResultListener resultListener;
    private TextView fromText;
    private TextView untilText;
    private Button uploadButton;

    /**
     * The range starts the day after the last upload (at most today) and ends today; without an
     * upload yet, both ends are the latest day of the area's range (the project's without area).
     */
    public static UploadMeasurementsDialog newInstance(Context context, int projectId, Integer areaId) {
        UploadMeasurementsDialog fragment = new UploadMeasurementsDialog();
        fragment.context = context;
        fragment.projectId = projectId;
        fragment.areaId = areaId;
        fragment.initialAreaId = areaId;

        // For example, a last upload on the 3rd with today the 10th gives a range from the 4th to
        // the 10th; a last upload today or later caps from at today.
        Date today = new Date();
        Date from = today;
        Date until = today;
        Date lastUploadDate = SelectionModel.getInstance().getProjectProperty(PrefKeys.lastUploadDate);
        if (lastUploadDate != null) {
            from = DateUtils.addDays(lastUploadDate, 1);
            if (from.after(today)) {
                from = today;
            }
        } else {
            // Expected to return {earliest, latest}; anything else keeps today for both ends.
            Date[] minMax = areaId != null
                    ? SelectionModel.getInstance().getProjectRepository().getRange(areaId)
                    : SelectionModel.getInstance().getProjectRepository().getTimestamps(projectId);
            if (minMax != null && minMax.length == 2) {
                // Both ends take the latest date, so the range starts as a single day.
                from = minMax[1];
                until = minMax[1];
            }
        }

        Bundle args = new Bundle();
        args.putInt("projectId", projectId);
        // Stored as Serializable so that a null area survives the bundle, which putInt could not
        // hold.
        args.putSerializable("areaId", areaId);
        putDate(args, KEY_FROM, from);
        putDate(args, KEY_UNTIL, until);
        fragment.setArguments(args);
        return fragment;
    }

    public void setResultListener(UploadResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Only the calendar day is kept, in the default time zone, with Calendar's zero-based month;
     * the time of day is dropped.
     */
    private static void putDate(Bundle bundle, String key, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        bundle.putInt(key + "Year", calendar.get(Calendar.YEAR));
        bundle.putInt(key + "Month", calendar.get(Calendar.MONTH));
        bundle.putInt(key + "Day", calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Date getDate(Bundle bundle, String key) {
        Calendar date = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight and two dates of the
        // same day compare equal.
        date.clear();
        date.set(bundle.getInt(key + "Year"), bundle.getInt(key + "Month"), bundle.getInt(key + "Day"));
        return date.getTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            // A recreated fragment has lost the context passed to newInstance, so the host
            // activity is used instead.
            context = getActivity();
        }
        projectId = getArguments().getInt("projectId");
        // Reads both ids back from the arguments, so they survive recreation; both area fields
        // start equal.
        areaId = initialAreaId = (Integer) getArguments().getSerializable("areaId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upload_measurements_dialog, container, false);
        // Requested here, before the DialogFragment sets the returned view as the dialog's
        // content, as requestWindowFeature requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView headline = (TextView) view.findViewById(R.id.tvUploadMeasurementHeadline);
        headline.setText(buildHeadline());
        CheckBox allAreas = (CheckBox) view.findViewById(R.id.cbUploadAreas);
        allAreas.setOnCheckedChangeListener((button, checked) -> {
            // Checked means all areas: areaId becomes null and buildHeadline falls back to the
            // project headline. Unchecking restores the opening area.
            areaId = checked ? null : initialAreaId;
            headline.setText(buildHeadline());
        });
        // Read only when upload is pressed, so its state at that moment counts.
        CheckBox pipes = (CheckBox) view.findViewById(R.id.cbUploadPipes);

        fromText = (TextView) view.findViewById(R.id.fromText);
        untilText = (TextView) view.findViewById(R.id.untilText);
        setUpDateButton(view, KEY_FROM, R.id.editFromButton);
        setUpDateButton(view, KEY_UNTIL, R.id.editUntilButton);

        uploadButton = (Button) view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(v -> {
            // Dismissed first, then the upload starts with the area and pipe choice current at the
            // click.
            getDialog().dismiss();
            uploadMeasurements(pipes.isChecked());
        });
        // Fills both labels and sets the upload button's state as soon as the views exist.
        updateDateLabels();
        return view;
    }

    private String buildHeadline() {
        // No project gives an empty headline; an area id whose area is not found also falls back
        // to the project headline.
        Project2<Date> project = SelectionModel.getInstance().getProjectRepository().getEntity(projectId);
        if (project == null) {
            return "";
        }
        if (areaId != null) {
            Area2 area = SelectionModel.getInstance().getProjectRepository().find(projectId, areaId);
            if (area != null) {
                return getString(R.string.Upload_Measurements_Area, area.getName());
            }
        }
        return getString(R.string.Upload_Measurements_Project, project.getName());
    }

    /** Uploads all days of the selected date range. */
    private void uploadMeasurements(boolean includePipes) {
        // Both ends are re-read from the arguments, so dates picked in the dialog count; each end
        // is a local midnight, as getDate builds it.
        List<Date> dates = DateUtils.getDaysBetween(getDate(getArguments(), KEY_FROM),
                getDate(getArguments(), KEY_UNTIL));
        ChunkUploadTask task = new ChunkUploadTask(getActivity(), projectId, areaId, includePipes);
        // The dialog listens to the task itself and forwards only the warnings.
        task.setListener(this);
        task.execute(dates.toArray(new Date[0]));
    }

    private void updateDateLabels() {
        // The default date style and locale of the device.
        DateFormat df = DateFormat.getDateInstance();
        Date from = getDate(getArguments(), KEY_FROM);
        Date until = getDate(getArguments(), KEY_UNTIL);
        fromText.setText(getString(R.string.from) + ": " + df.format(from));
        untilText.setText(getString(R.string.until) + ": " + df.format(until));
        // A single-day range is allowed; only until before from, e.g. from the 10th with until the
        // 9th, disables upload. The toast repeats on every label update while the range is
        // invalid.
        uploadButton.setEnabled(!until.before(from));
        if (until.before(from)) {
            Toast.makeText(context, R.string.Invalid_until_date, Toast.LENGTH_LONG).show();
        }
    }

    private void setUpDateButton(View view, String key, int id) {
        ImageButton button = (ImageButton) view.findViewById(id);
        button.setOnClickListener(v -> {
            Calendar date = Calendar.getInstance();
            // The picker opens on the date currently stored under this key.
            date.setTime(getDate(getArguments(), key));
            new DatePickerDialog(getActivity(), (picker, year, month, day) -> {
                Calendar chosen = Calendar.getInstance();
                // chosen keeps the current time of day, which does not matter because putDate
                // stores only year, month and day.
                chosen.set(year, month, day);
                putDate(getArguments(), key, chosen.getTime());
                updateDateLabels();
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /**
     * Nothing is done on success; the dialog passes on only warnings.
     */
    @Override
    public void onSuccess() {
    }

    /**
     * Failures are not shown by this dialog.
     */
    @Override
    public void onFailure(String error) {
    }

    @Override
    public void onWarnings(List<String> warnings) {
        // Warnings are dropped when no listener is set, which includes after recreation.
        if (resultListener != null) {
            resultListener.onWarningsReceived(warnings);
        }
    }
}
