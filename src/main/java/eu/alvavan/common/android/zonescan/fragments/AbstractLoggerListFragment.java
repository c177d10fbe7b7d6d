/*
 * Builds the string maps that back one row of a logger table. buildLoggerRow turns a logger
 * number, an optional sound signal and an optional deployment into display strings (leak score,
 * start time, ids, marker image id) and hands them to buildRowMap, which stores them under fixed
 * keys. Subclasses share the rows list, the ListView and the table adapter declared here.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.widget.ListView;

import eu.alvavan.common.android.map.util.MapStorage;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.zonescan.adapters.LoggerTableAdapter;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractLoggerListFragment extends BaseFragment {

    /**
     * Row data for subclasses; each entry is a map produced by buildRowMap.
     */
    protected List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
    protected ListView listView;
    protected LoggerTableAdapter correlationData;


    /**
     * Signal and deployment may be null: a null deployment gives an empty deployment id, and a
     * null signal gives an empty time and an empty measurement id.
     */
    protected HashMap<String, String> buildLoggerRow(int loggerNo, SoundSignal2<Date, Date> signal, LoggerDeployment2 deployment) {
        String deploymentId = deployment != null ? Integer.toString(deployment.getId()) : "";
        Integer leakScore = AppSettings.getLeakScore(signal);
        // Picks a dot marker drawable from the leak score and whether a signal exists, at scale
        // 1.0; the resource id is stored as a decimal string under "loggerImage".
        int ls = MapStorage.getDotMarkerResource(getActivity(), leakScore, AppSettings.hasSoundSignal(signal), 1.0);
        // A missing leak score is shown as "-".
        String leakScoreText = leakScore != null ? String.valueOf(leakScore) : "-";
        String time = "";
	    String measurementId = "";
        if (signal != null) {
            time = TimeFormat.format(signal.getMeasStartTime());
	        measurementId=Integer.toString(signal.getId());
        }

        return buildRowMap(String.valueOf(loggerNo), leakScoreText, time, measurementId, deploymentId, Integer.toString(ls));
    }
    /**
     * Key names are fixed strings, and "Time" starts with a capital unlike the others, so readers
     * must use the same spelling. Prefixing with "" turns a null leakScore or time into the text
     * "null".
     */
    protected HashMap<String, String> buildRowMap(String loggerNumber, String leakScore, String time, String measurementId, String deploymentId, String loggerImage) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("loggerNumber", loggerNumber);
        item.put("leakScore", "" + leakScore);
        item.put("Time", "" + time);
	    item.put("measurementId", measurementId);
        item.put("deploymentId", deploymentId);
        item.put("loggerImage", loggerImage);
        return item;
    }

}
