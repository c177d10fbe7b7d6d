/*
 * Provides base map controls for scanning loggers: it holds the selected area, the current logger
 * and an optional list of serials to step through. Subclasses hook in through onFinishRequested,
 * onScanRequested and onClick, which do nothing here. A serial reaches selectLogger either typed
 * into the number dialog or from a barcode result handed to onScanResult; parseLoggerSerial
 * converts the text with DeviceSerialParser, and selectLogger looks up or creates the logger in
 * the SelectionModel repository. The area is taken from SelectionModel when the view is created,
 * and onResume opens the area chooser whenever none is set. The camera checkbox state is kept in a
 * boolean preference that is read at view creation.
 */
package eu.alvavan.common.android.zonescan.correlation;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

import eu.alvavan.common.android.util.AppUtils;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.location.TrackingState;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.dialogs.AreaChooserDialog;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.util.DeviceSerialParser;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.settings.PrefsHelper;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.sensor.logger.Logger2;

/**
 * Fragment with map controls for scanning loggers
 *
 */
public class ScanControlsFragment extends BaseFragment
        implements View.OnClickListener, AreaChooserDialog.OnAreaSelectedListener {

    /**
     * Currently selected logger
     */
    protected Logger2 currentLogger;
    /**
     * Logger serials to cycle through
     */
    private List<Integer> loggerSerials;

    /**
     * Call back
     */
    protected TrackingState loggerSetCallback;
    /**
     * Whether the timer is shown
     */
    private boolean timerVisible;
    /**
     * Timer text
     */
    private TextView timerText;

    /**
     * Logger serial scan button
     */
    protected ImageButton scanLoggerButton;

    /**
     * Starts as the SelectionModel area in onCreateView and is replaced by onAreaSelected;
     * selectLogger refuses to select any logger while it is null.
     */
    protected Area2 selectedArea;

    protected RelativeLayout mapFrame;

    protected ImageView mapCenterView;

    /**
     * Overwritten from the use.camera.default preference in onCreateView and written back whenever
     * the dialog checkbox changes.
     */
    protected boolean useCamera = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =
                inflater.inflate(ZonescanResources.LayoutIds.fragment_map_controls_scan, container, false);

        scanLoggerButton = view.findViewById(ZonescanResources.IdRes.bScanLogger);
        mapCenterView = view.findViewById(ZonescanResources.IdRes.ivMapCenter);
        mapFrame = view.findViewById(ZonescanResources.IdRes.mapFrame);

        timerText = view.findViewById(ZonescanResources.IdRes.tv_timer);
        LinearLayout timerLayout = view.findViewById(ZonescanResources.IdRes.flTimer);

        // setTimerVisible must be called before the view is created; the layout is only switched
        // to visible here, never hidden, so otherwise its default visibility applies.
        if (timerVisible) {
            timerLayout.setVisibility(View.VISIBLE);
        }

        scanLoggerButton.setOnClickListener(this);
        selectedArea = SelectionModel.getInstance().getArea();

        useCamera = PrefsHelper.getBoolPref(getActivity(), "use.camera.default");
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();

        if (i == ZonescanResources.IdRes.ibFinished) {
            onFinishRequested();

        } else if (i == ZonescanResources.IdRes.ibSelectArea) {
            new AreaChooserDialog(getActivity()).setListener(this).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from menu option
     */
    protected void onFinishRequested() {
    }

    /**
     * Called when the scan button of the logger number dialog is pressed
     */
    protected void onScanRequested() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the chooser reappears each time until an area has been picked.
        if (selectedArea == null) {
            new AreaChooserDialog(getActivity()).setListener(this).show();
        }
    }

    /**
     * Save a list of devices to cycle through
     *
     * @param serials Serial numbers
     */
    public void setLoggerSerials(List<Integer> serials) {
        this.loggerSerials = serials;
    }

    /**
     * Serial following the current logger in the list, or an empty string
     */
    protected String getNextLoggerSerial() {

        // With no current logger, the first serial is returned; otherwise it is the serial after
        // the current one's position, and "" when the current one is last or absent. For example,
        // with [10, 20, 30], current 20 gives "30" and current 30 gives "". The loop does not stop
        // at a match, so with duplicates the last match wins: with [5, 7, 5, 9], current 5 gives
        // "9".
        Integer serialNo = null;

        if (this.loggerSerials != null && !this.loggerSerials.isEmpty()) {

            if (currentLogger == null) {
                serialNo = this.loggerSerials.get(0);
            } else {
                for (int i = 0; i < this.loggerSerials.size(); i++) {
                    Integer cfg = this.loggerSerials.get(i);
                    // Compared as ints through intValue, so equal serials match even when they are
                    // different Integer objects.
                    if (currentLogger.getSerialNo() == cfg.intValue()) {
                        if (i < this.loggerSerials.size() - 1) {
                            serialNo = this.loggerSerials.get(i + 1);
                        }
                    }
                }
            }
        }

        if (serialNo != null) return serialNo.toString();

        return "";
    }

    /**
     * Left empty although scanLoggerButton is registered with this listener; subclasses override
     * it to handle the scan button.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Show the timer
     *
     * @param visible Visible
     */
    public void setTimerVisible(boolean visible) {
        this.timerVisible = visible;
    }

    /**
     * Set state callback
     */
    public void setLoggerSetCallback(TrackingState callback) {
        loggerSetCallback = callback;
    }

    /**
     * Dialog for logger number
     *
     * @param initSerial Serial
     */
    protected void showLoggerNumberDialog(String initSerial) {
        if (getActivity() != null) {

            // custom dialog
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ZonescanResources.LayoutIds.logger_nr_dialog);

            TextView title = dialog.findViewById(ZonescanResources.IdRes.titleText);
            // For the special company the title text set in the layout is kept; otherwise the
            // title is chosen by getLoggerNrTitleRes.
            if (!LoggerUtils.isSpecialCompany(getActivity()))
                title.setText(getLoggerNrTitleRes());

            final EditText editLoggerSerial = dialog.findViewById(ZonescanResources.IdRes.editLoggerNoView);
            editLoggerSerial.setText(initSerial);

            // Restricts the keyboard to digits, matching the integer serial that parseLoggerSerial
            // expects.
            editLoggerSerial.setInputType(InputType.TYPE_CLASS_NUMBER);

            CheckBox cbUseCamera = dialog.findViewById(ZonescanResources.IdRes.cbUseCamera);
            cbUseCamera.setChecked(useCamera);
            // Each toggle is saved to the preference at once, so the choice also applies the next
            // time the view is created.
            cbUseCamera.setOnCheckedChangeListener(this::onUseCameraChanged);

            Button okButton = dialog.findViewById(ZonescanResources.IdRes.okBtn);
            // The dialog is dismissed after the selection attempt whether or not the text parsed;
            // failures are only reported by toast.
            okButton.setOnClickListener(v -> onDialogOkClicked(editLoggerSerial, dialog, v));

            Button scanButton = dialog.findViewById(ZonescanResources.IdRes.scanBtn);
            // The dialog is closed before the subclass hook runs, so a scanner it launches is not
            // covered by the dialog.
            scanButton.setOnClickListener(v -> onScanButtonClicked(dialog, v));
            dialog.show();
        }
    }

    private void onUseCameraChanged(CompoundButton buttonView, boolean isChecked) {

        useCamera = isChecked;
        PrefsHelper.setBoolPref(getActivity(), "use.camera.default", this.useCamera);
    }

    private void onDialogOkClicked(EditText editLoggerSerial, Dialog dialog, View v) {
        selectLogger(parseLoggerSerial(editLoggerSerial.getText().toString()));
        dialog.dismiss();
    }

    private void onScanButtonClicked(Dialog dialog, View v) {
        dialog.dismiss();
        onScanRequested();
    }

    private int getLoggerNrTitleRes() {

        // Enter_Logger_Nr_Prod is returned only for the MULTISCAN app when the company is not the
        // special one; every other combination gives Enter_Logger_Nr.
        if (AppUtils.matchesAppName(getActivity(),
                new AppUtils.ScanMode[]{AppUtils.ScanMode.MULTISCAN})) {
            if (LoggerUtils.isSpecialCompany(getActivity()))
                return ZonescanResources.StringIds.Enter_Logger_Nr;
            else
                return ZonescanResources.StringIds.Enter_Logger_Nr_Prod;
        } else
            return ZonescanResources.StringIds.Enter_Logger_Nr;
    }

    protected Integer parseLoggerSerial(String contents) {
        //parse serial
        if (contents == null) {
            // A null string logs, prompts with the entry title and returns null without calling
            // the parser.
            logger.info("No logger string found");
            Toast.makeText(getActivity(), getLoggerNrTitleRes(), Toast.LENGTH_SHORT).show();
            return null;
        }

        Integer serial = DeviceSerialParser.parseLoggerSerial(getContext(), contents);
        // The null is still returned, and selectLogger then shows its own short Invalid_Logger_Nr
        // toast as well.
        if (serial == null) {
            Toast.makeText(getActivity(),
                    getResources().getString(ZonescanResources.StringIds.Invalid_Logger_Nr),
                    Toast.LENGTH_LONG).show();
        }

        return serial;
    }

    public void onScanResult(int requestCode, int resultCode, Intent data) {

        // Results that arrive while the fragment is not visible are dropped, so no dialog is shown
        // and no logger is selected.
        if (!isVisible()) return;

        IntentResult scanResult =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // A missing result or empty contents (for example a cancelled scan) falls back to manual
        // entry with an empty field.
        if (scanResult == null || scanResult.getContents() == null) {
            showLoggerNumberDialog("");
        } else {

            String contents = scanResult.getContents();
            logger.info("Scan result " + contents);

            selectLogger(parseLoggerSerial(contents));
        }
    }

    protected void selectLogger(Integer serial) {

        // The serial is checked before the area, so an invalid serial is reported even when no
        // area is selected.
        if (serial == null) {
            Toast.makeText(getActivity(), ZonescanResources.StringIds.Invalid_Logger_Nr, Toast.LENGTH_SHORT).show();
            logger.error("Invalid Logger serial number ");
            return;
        }

        if (selectedArea == null) {
            Toast.makeText(getActivity(), ZonescanResources.StringIds.Area_Not_Selected, Toast.LENGTH_SHORT).show();
            logger.error("Area not selected");
            return;
        }

        // Looks in the area repository first and, only on a miss, stores a logger with this
        // serial through getOrCreate.
        currentLogger = (Logger2) SelectionModel.getInstance().getLoggerRepository().findBySerialNo(serial.intValue());
        if (currentLogger == null) {
            currentLogger = (Logger2) SelectionModel.getInstance().getLoggerRepository().getOrCreate(serial);
        }
    }

    /**
     * Update timer display
     *
     * @param time Time
     */
    public void setTimerText(String time) {
        // Needs the view to have been created, because timerText is only assigned in onCreateView.
        timerText.setText(time);
    }

    @Override
    public void onAreaSelected(Area2 area) {

        // Only stores the area; currentLogger and the serial list are left as they were.
        this.selectedArea = area;
    }
}
