/*
 * Contacts one field device over a commlink service and shows its state as key/value rows in a
 * list, with a running status line sent to the host. The device type, set before onCreate, picks
 * the connect command and which data layout is used. A number typed and parsed on click starts a
 * state query through DeviceClient; replies come back through the DeviceListener callbacks into
 * updateStatus, showDeviceData and showAlphaData, which rebuild the shared dataRows list behind
 * the adapter. A 45-second timer flips searchTimedOut, which changes the status text for later
 * replies that do not match. When the view is destroyed, the link and the service binding are
 * released.
 */
package eu.alvavan.common.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import eu.alvavan.common.android.io.commlink.CommlinkCommand;
import eu.alvavan.common.android.io.commlink.DeviceClient;
import eu.alvavan.common.android.io.commlink.DeviceListener;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.ui.UiResources;
import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.util.DeviceSerialParser;
import eu.alvavan.common.data.device.AntennaType;
import eu.alvavan.common.data.device.DeviceModel;
import eu.alvavan.common.commlink.LoggerInfo;
import eu.alvavan.common.datetime.DateUtils;
import eu.alvavan.common.project.deployment.DeviceType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ContactDeviceFragment extends BaseFragment implements View.OnClickListener, DeviceListener {
    /**
     * Built in initViews over dataRows; every row change must be followed by notifyDataSetChanged.
     */
    protected BaseAdapter adapter;
    private DeviceType deviceType;
    private Integer deviceNumber;
    private DeviceClient deviceConnection;
    private DeviceModel deviceSettings;
    private EditText deviceNumberInput;
    private ContactStatusListener listener;
    /**
     * Shared by the adapter and the show methods: each refresh clears and refills this same list
     * rather than replacing it.
     */
    private List<Map<String, String>> dataRows = new ArrayList();
    /**
     * A value of 3.27 is shown as "3.3"; no leading digit is forced, so 0.4 shows as ".4".
     */
    private NumberFormat powerFormat = new DecimalFormat("#.0");
    /**
     * 12-hour time without an AM/PM marker, so 14:05:09 shows as "2:05:09".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss", Locale.ENGLISH);
    /**
     * Created on the first alpha reply and reused; in continuous mode later logger replies fill
     * its antenna and signal fields.
     */
    private ContactDeviceFragment.AlphaDisplayState alphaState;
    private boolean searchTimedOut = false;
    /**
     * Set once an alpha reply arrives for an ALPHA fragment; from then on logger replies update
     * the alpha rows instead of the device rows.
     */
    private boolean continuousMode = false;
    private Timer searchTimer;

    public ContactDeviceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generic commlink connect is used when no device type was set, or for a type not
        // listed.
        CommlinkCommand cmd = CommlinkCommand.CONNECT_COMMLINK;
        if (this.deviceType != null) {
            switch (this.deviceType) {
                case ALPHA:
                    cmd = CommlinkCommand.CONTACT_ALPHA;
                    break;
                case REPEATER:
                    cmd = CommlinkCommand.CONTACT_REPEATER;
                    break;
                case LOGGER:
                    cmd = CommlinkCommand.CONTACT_LOGGER;
            }
        }

        // deviceType must be set through setDeviceType before this point, because the command is
        // fixed here for the whole connection.
        this.deviceConnection = new DeviceClient(cmd, this.getActivity(), this);
        this.deviceConnection.setAlphaType(this.deviceSettings);
        this.deviceConnection.startDeviceService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the action bar title through BaseActivity before the layout exists.
        this.showMessage(this.getContactTitle());
        View view = inflater.inflate(UiResources.LayoutIds.fragment_contact_device, container, false);
        this.initViews(view);
        // Starts the timeout as soon as the view appears, even before a number has been entered.
        this.startSearchTimer();
        return view;
    }

    /**
     * Returns this so the call can be chained when the fragment is created.
     */
    public ContactDeviceFragment setDeviceType(DeviceType type) {
        this.deviceType = type;
        return this;
    }

    private String getContactTitle() {
        String description = this.getString(UiResources.StringIds.Contact_Device);
        if (this.deviceType != null) {
            switch (this.deviceType) {
                case ALPHA:
                    description = this.getString(UiResources.StringIds.Contact_Alpha);
                    break;
                case REPEATER:
                    description = this.getString(UiResources.StringIds.Contact_Repeater);
                    break;
                case LOGGER:
                    description = this.getString(UiResources.StringIds.Contact_Logger);
            }
        }

        // Appends the number, as in "<Contact_Alpha text> 1234", when one is already known.
        if (this.deviceNumber != null) {
            description = description + " " + this.deviceNumber;
        }

        return description;
    }

    private void initViews(View view) {
        this.deviceNumberInput = (EditText)view.findViewById(UiIds.etContactDevice);
        // With a known number the field is filled and locked, so the user cannot switch devices.
        if (this.deviceNumber != null) {
            String deviceText = this.deviceNumber.toString();
            this.deviceNumberInput.setText(deviceText);
            this.deviceNumberInput.setEnabled(false);
        }

        view.findViewById(UiIds.bContactDevice).setOnClickListener(this);
        ListView lv = (ListView)view.findViewById(UiIds.lvContactDevice);
        // These keys must match the map keys written in addDataRow, or the row views stay empty.
        String[] from = new String[]{"title", "data"};
        int[] to = new int[]{UiIds.tvDataKey, UiIds.tvDataValue};
        this.adapter = new SimpleAdapter(this.getActivity(), this.dataRows, LayoutIds.contact_device_data_row, from, to);
        lv.setAdapter(this.adapter);
        // Fills placeholder dashes so the list shows its row labels before any reply.
        if (this.deviceType == DeviceType.ALPHA) {
            this.showAlphaData((ContactDeviceFragment.AlphaDisplayState)null);
        } else {
            this.showDeviceData((LoggerInfo)null);
        }

    }

    public void connectToDevice(int deviceNumber) {
        // The number is stored on the client first, so a service started below uses it once bound.
        this.deviceConnection.setLoggerNo(deviceNumber);
        // When the service is not bound yet, it is bound; its connection starts the state query.
        if (!this.deviceConnection.isConnected()) {
            this.deviceConnection.startDeviceService();
        } else if (this.deviceType == DeviceType.ALPHA) {
            // ALPHA devices get a one-off state query; onAlphaState then switches to continuous
            // queries.
            this.deviceConnection.startAlphaState(deviceNumber, this.deviceSettings, LoggerUtils.getLinkPattern(this.getActivity()));
        } else {
            this.deviceConnection.startContinuousState(deviceNumber, LoggerUtils.getLinkPattern(this.getActivity()));
        }

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        try {
            // The host activity must implement ContactStatusListener; otherwise the attach fails
            // with a ClassCastException.
            this.listener = (ContactStatusListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        if (UiIds.bContactDevice == view.getId()) {
            String deviceNumberText = this.deviceNumberInput.getText().toString().trim();
            // A null result means the text was not a valid device number; a long toast is shown (1
            // is Toast.LENGTH_LONG) and the current state is kept.
            DeviceSerialParser.Device currentDevice = DeviceSerialParser.parseDevice(this.getActivity(), deviceNumberText);
            if (currentDevice == null) {
                Toast.makeText(this.getActivity(), StringIds.Invalid_Device_Nr, 1).show();
                return;
            }

            this.deviceNumber = currentDevice.getId();
            this.connectToDevice(this.deviceNumber);
            // Restarts the timeout for the new number and clears the old rows to dashes.
            this.startSearchTimer();
            if (this.deviceType == DeviceType.ALPHA) {
                this.showAlphaData((ContactDeviceFragment.AlphaDisplayState)null);
            } else {
                this.showDeviceData((LoggerInfo)null);
            }
        }

    }

    // after 45 seconds without a reply the device is reported as outside the radio window
    private void startSearchTimer() {
        // The old timer is cancelled so it cannot mark the new search as timed out.
        if (this.searchTimer != null) {
            this.searchTimer.cancel();
        }
        this.searchTimedOut = false;
        this.searchTimer = new Timer();
        this.searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and only sets the flag; the status text changes
                // at the next reply, not at the moment of timeout.
                ContactDeviceFragment.this.searchTimedOut = true;
            }
        }, 45000L);
    }

    public void updateStatus(LoggerInfo loggerInfo) {
        // Skipped when not attached, because getString and getResources need a host.
        if (this.isAdded()) {
            if (loggerInfo == null) {
                return;
            }

            // A reply counts as found only when its status is 0, it has a date and it is for the
            // requested number; the status then shows the reply time.
            if (loggerInfo.status == 0 && loggerInfo.date != null && loggerInfo.loggerNumber == this.deviceNumber) {
                this.listener.showStatusText(this.timeFormat.format(loggerInfo.date));
            } else if (!this.searchTimedOut) {
                this.listener.showStatusText(this.getSearchingText());
            } else {
                this.listener.showStatusText(this.getResources().getString(StringIds.not_found) + " - " + this.getResources().getString(StringIds.outside_radio_window));
            }

            if (this.continuousMode && this.alphaState != null && this.deviceType == DeviceType.ALPHA && this.alphaState.id == this.deviceNumber) {
                // In continuous alpha mode the logger reply's interval is taken as the antenna
                // code and its delay as the signal strength.
                this.alphaState.antennaId = loggerInfo.interval;
                this.alphaState.signalStrength = loggerInfo.delay;
                this.logger.info("updating continuous alpha state for alpha " + this.deviceNumber);
                this.showAlphaData(this.alphaState);
            } else if (this.deviceType != DeviceType.ALPHA && loggerInfo.loggerNumber == this.deviceNumber) {
                this.showDeviceData(loggerInfo);
            }

        }
    }

    private String getSearchingText() {
        if (this.deviceType != null) {
            switch (this.deviceType) {
                case ALPHA:
                    return this.getString(StringIds.Searching_alpha) + " " + this.deviceNumber;
                case REPEATER:
                    return this.getString(StringIds.Searching_repeater) + " " + this.deviceNumber;
                case LOGGER:
                    return this.getString(StringIds.Searching_logger) + " " + this.deviceNumber;
            }
        }

        // Without a device type the searching text is empty.
        return "";
    }

    private void showDeviceData(LoggerInfo loggerInfo) {
        this.dataRows.clear();
        // A reply with non-zero status is shown like no reply: all dashes.
        if (loggerInfo != null && loggerInfo.status == 0) {
            this.addDataRow(StringIds.Battery, this.powerFormat.format(loggerInfo.voltage) + " V");
            // Firmware is packed as firmwareVersion plus mode; version 23 with mode 4 shows
            // "2.3.4".
            this.addDataRow(StringIds.Firmware, loggerInfo.firmwareVersion / 10 + "." + loggerInfo.firmwareVersion % 10 + "." + loggerInfo.mode);
            this.addDataRow(StringIds.Temperature, loggerInfo.temperature + " °C");
            String radioFromTime = TimeFormat.format(DateUtils.toDate(loggerInfo.gain));
            String radioToTime = TimeFormat.format(DateUtils.toDate(loggerInfo.threshold));
            this.addDataRow(StringIds.Radio_Active, radioFromTime + "-" + radioToTime);
            String noiseFromTime = TimeFormat.format(DateUtils.toDate(loggerInfo.offset));
            // Noise end adds interval × sensitivity / 60, rounded, to the start; an offset of 120
            // with interval 10 and sensitivity 30 gives 120 + 5 = 125.
            int noiseEnd = loggerInfo.offset + (int)Math.round((double)loggerInfo.interval * (double)loggerInfo.sensitivity / 60.0D);
            String noiseToTime = TimeFormat.format(DateUtils.toDate(noiseEnd));
            this.addDataRow(StringIds.Noise_Level_Meas, noiseFromTime + "-" + noiseToTime);
            this.addDataRow(StringIds.Histograms_stored, loggerInfo.histogramCount + " " + this.getString(StringIds.days));
            String correlationLastPerformed;
            // Flagged replies show the not-available text, an invalid time shows " -", and only a
            // valid time is formatted.
            if (loggerInfo.isFlagged()) {
                correlationLastPerformed = this.getString(StringIds.Not_Available);
            } else if (DateUtils.isValidTime(loggerInfo.rawValueV)) {
                correlationLastPerformed = TimeFormat.format(DateUtils.toDate(loggerInfo.rawValueV));
            } else {
                correlationLastPerformed = " -";
            }

            this.addDataRow(StringIds.Correlation_at, correlationLastPerformed);
            this.addDataRow(StringIds.Correlation_recording_stored, this.getString(loggerInfo.isRecordingStored() ? StringIds.Yes : StringIds.No));
            this.addDataRow(StringIds.Radio_signal, "" + loggerInfo.delay);
        } else {
            this.addDataRow(StringIds.Battery, "-");
            this.addDataRow(StringIds.Firmware, "-");
            this.addDataRow(StringIds.Temperature, "-");
            this.addDataRow(StringIds.Radio_Active, "-");
            this.addDataRow(StringIds.Noise_Level_Meas, "-");
            this.addDataRow(StringIds.Histograms_stored, "-");
            this.addDataRow(StringIds.Correlation_at, "-");
            this.addDataRow(StringIds.Correlation_recording_stored, "-");
            this.addDataRow(StringIds.Radio_signal, "-");
        }

        // Without this call the ListView keeps showing the old rows.
        this.adapter.notifyDataSetChanged();
    }

    private void showAlphaData(ContactDeviceFragment.AlphaDisplayState alphaState) {
        this.dataRows.clear();
        this.logger.info("updating alpha state " + alphaState);
        // A null state gives the five alpha labels with dashes.
        if (alphaState == null) {
            this.addDataRow(StringIds.Battery, "-");
            this.addDataRow(StringIds.Firmware, "-");
            this.addDataRow(StringIds.Time, "-");
            this.addDataRow(StringIds.Antenna, "-");
            this.addDataRow(StringIds.Radio_signal, "-");
        } else {
            this.addDataRow(StringIds.Battery, this.powerFormat.format(alphaState.voltage) + " V");
            // Version 312 shows as "3.12", but minor parts are not padded, so 305 shows as "3.5".
            this.addDataRow(StringIds.Firmware, alphaState.firmwareVersion / 100 + "." + alphaState.firmwareVersion % 100);
            String timeText = "-";
            if (alphaState.time != null) {
                timeText = TimeFormat.format(alphaState.time);
            }

            this.addDataRow(StringIds.Time, timeText);
            AntennaType antennaType = AntennaType.fromCode(alphaState.antennaId);
            // An antenna code that AntennaType does not know shows as "-".
            this.addDataRow(StringIds.Antenna, "" + (antennaType != null ? antennaType.getLabel() : "-"));
            this.addDataRow(StringIds.Radio_signal, "" + alphaState.signalStrength);
        }

        this.adapter.notifyDataSetChanged();
    }

    private void addDataRow(int keyResourceId, String value) {
        // A new map for each row, so rows do not share entries after dataRows is cleared.
        Map<String, String> row = new HashMap();
        row.put("title", this.getString(keyResourceId));
        row.put("data", value);
        this.dataRows.add(row);
    }

    @Override
    public void onAlphaState(eu.alvavan.common.commlink.AlphaState alphaState) {
        if (this.alphaState == null) {
            // Antenna and signal are not set here; they keep their values from earlier continuous
            // updates, or zero on the first reply.
            this.alphaState = new ContactDeviceFragment.AlphaDisplayState();
        }

        this.alphaState.id = alphaState.getAlphaNumber();
        this.alphaState.voltage = alphaState.getBatteryVoltage();
        this.alphaState.firmwareVersion = alphaState.getVersion();
        this.alphaState.time = alphaState.getAlphaTime();
        this.showAlphaData(this.alphaState);
        // For an ALPHA fragment the first alpha reply switches to continuous queries, whose logger
        // replies then reach updateStatus.
        if (this.deviceType == DeviceType.ALPHA) {
            this.continuousMode = true;
            this.logger.info("started continuous alpha state for alpha " + this.deviceNumber);
            this.deviceConnection.startContinuousState(this.deviceNumber, LoggerUtils.getLinkPattern(this.getActivity()));
        }

    }

    @Override
    public void onLoggerState(LoggerInfo loggerInfo) {
        this.updateStatus(loggerInfo);
    }

    @Override
    public void onLinkChanged(String message) {
        // Link messages go straight to the host's status line.
        this.listener.showStatusText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the device when the view goes away, so a recreated view builds a new link in
        // onCreate only if the fragment itself is recreated.
        this.disconnectDevice();
    }

    private void disconnectDevice() {
        if (this.deviceConnection != null) {
            // Continuous state is stopped only for non-ALPHA types here; the link is then
            // disconnected before the service is unbound.
            if (this.deviceType != DeviceType.ALPHA) {
                this.deviceConnection.stopContinuousState();
            }

            this.deviceConnection.disconnectLink();
            this.deviceConnection.unbind();
        }

    }

    @Override
    public void onAlphaNotReached() {
        // Guards against replies that arrive before attach or after detach.
        if (this.listener != null) {
            this.listener.showStatusText(this.getResources().getString(StringIds.Device) + " " + this.getResources().getString(StringIds.not_found));
        }

    }

    /**
     * Implemented by the host activity to receive each status line this fragment produces.
     */
    public interface ContactStatusListener {
        void showStatusText(String text);
    }

    /**
     * Holds the alpha values shown in the rows: four come from the AlphaState reply and two from
     * later logger replies.
     */
    private class AlphaDisplayState {
        private int id;
        private double voltage;
        private int firmwareVersion;
        private Date time;
        private int antennaId;
        private int signalStrength;

        private AlphaDisplayState() {
        }
    }
}
