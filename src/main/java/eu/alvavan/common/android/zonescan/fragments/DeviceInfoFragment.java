/*
 * Shows a two-column list of facts about the currently selected logger deployment: position,
 * comment, firmware version, battery voltage and temperature range. The rows list is bound to a
 * SimpleAdapter built in onCreateView, and updateDeviceInfo refills it from SelectionModel, first
 * when the view is created and then on every DataListener callback. Those callbacks only arrive
 * between onResume and onPause, because that is where the fragment registers and unregisters
 * itself as a project listener.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.units.UnitFormatter;

/**
 * Displays properties of the selected logger deployment.
 */
public class DeviceInfoFragment extends BaseFragment implements DataListener {
    // access to device data view
    private SimpleAdapter adapter;
    
    // device data set, is displayed in the ListView
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    
    
    /**
     * Registration here pairs with the removal in onPause, so selection and data events only
     * rebuild the list while the fragment is resumed, after its view and adapter exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // listen to selection
        SelectionModel.getInstance().addProjectListener(this);
    }

    
    @Override
    public void onPause() {
        super.onPause();
        
        // stop listening to selection
        SelectionModel.getInstance().removeProjectListener(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // create the controls
        View view = inflater.inflate(
                ZonescanResources.LayoutIds.fragment_device_info, container, false);
        ListView listView = (ListView) view.findViewById(ZonescanResources.IdRes.lvDeviceInfo);

        // Each row map's "title" and "data" entries are shown in the key and value text views of
        // the row layout, matched by position in these two arrays.
        String[] columns = new String[]{"title", "data"};
        int[] ids = {ZonescanResources.IdRes.tvDataKey, ZonescanResources.IdRes.tvDataValue};
        // The adapter is given the rows field itself, so later clear and add calls on rows become
        // visible once notifyDataSetChanged is called.
        adapter = new SimpleAdapter(getActivity(), rows, 
                ZonescanResources.LayoutIds.contact_device_data_row, columns, ids);
        listView.setAdapter(adapter);
        
        // populate device info
        updateDeviceInfo();
        
        return view;
    }
    
    /**
     * Shows device information in the details section.
     */
    public void updateDeviceInfo() {
        // The list is cleared first, so with no selected deployment it ends up empty instead of
        // still showing the previous logger.
        rows.clear();
        Deployment deployment = SelectionModel.getInstance().getDeployment();

        if (deployment != null) {
            // The repository returns a general deployment type; the cast assumes Date time keys.
            @SuppressWarnings("unchecked")
            LoggerDeployment2<Date, ?> loggerDeployment = 
                    (LoggerDeployment2<Date, ?>) SelectionModel.getInstance().getLoggerDeploymentRepository()
                            .findDeploymentById(deployment.getId());
            // With no selected date the newest measurement of the deployment is shown; otherwise
            // the measurement at the selected date. Either may be null, which addInfoRows shows as
            // "-".
            SoundSignal2<Date, Date> measurement = (SelectionModel.getInstance().getDate() == null) ? 
                    SelectionModel.getInstance().getMeasurementSeriesRepository()
                            .findLatestMeasurement(deployment.getId()) :
                    SelectionModel.getInstance().getMeasurementAt(deployment.getId());
                    
            addInfoRows(loggerDeployment, measurement);
        }
        
        // Tells the ListView that rows changed, which covers the empty case where addInfoRows is
        // skipped.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Adds values to the rows collection.
     *
     * @param loggerDeployment the LoggerDeployment
     * @param measurement the measurement
     */
    private void addInfoRows(LoggerDeployment2<Date, ?> loggerDeployment, 
            SoundSignal2<Date, Date> measurement) {
        
        // Rows are added in fixed display order; the trailing tabs and spaces in each title pad
        // the labels so the values line up.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("title", getString(ZonescanResources.StringIds.Position) + "\t\t  ");
        item.put("data", loggerDeployment.getPosition() != null ? loggerDeployment.getPosition() : "-");
        rows.add(item);
        
        item = new HashMap<String, Object>();
        item.put("title", getString(ZonescanResources.StringIds.Comment) + "\t\t\t");
        item.put("data", loggerDeployment.getComment());
        rows.add(item);
        
        item = new HashMap<String, Object>();
        item.put("title", getString(ZonescanResources.StringIds.Firmware) + "\t\t  ");
        // The device version is held in tenths, so a stored 23 is shown as 2.3; a missing version
        // shows "-".
        item.put("data", loggerDeployment.getDevice().getVersion() != null
                ? Double.valueOf(loggerDeployment.getDevice().getVersion().doubleValue() / 10.0) : "-");
        rows.add(item);
        
        item = new HashMap<String, Object>();
        item.put("title", getString(ZonescanResources.StringIds.Battery) + "\t\t\t  ");
        // Battery needs both a measurement and a voltage; otherwise "-".
        item.put("data", measurement != null && measurement.getBattVoltage() != null
            ? UnitFormatter.getInstance().formatVoltage(measurement.getBattVoltage()) : "-");
        rows.add(item);
        
        item = new HashMap<String, Object>();
        item.put("title", getString(ZonescanResources.StringIds.Temperature));
        // Shown as "min - max" through the unit formatter, or "-" when there is no measurement.
        item.put("data", (measurement == null) ? "-" : 
            UnitFormatter.getInstance().formatTemperature(measurement.getTempMin())
                + " - " + UnitFormatter.getInstance().formatTemperature(measurement.getTempMax()));
        rows.add(item);
        
        adapter.notifyDataSetChanged();
    }
    
    // DataListener
    @Override
    public void onEventLogged(String andCode, String mCode, Date date) {
        // Both callbacks ignore their arguments and rebuild the whole list from the current
        // selection.
        updateDeviceInfo();
    }
    @Override
    public void onDataReceived(Deployment deployment,
            LoggerMeasurement lastRequestValue, SignalCorrelation lastCorrelation) {
        updateDeviceInfo();
    }
}
