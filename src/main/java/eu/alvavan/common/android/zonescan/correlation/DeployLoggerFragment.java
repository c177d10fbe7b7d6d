/*
 * Map controls for deploying loggers. Choosing a logger by number dialog or scan passes through
 * selectLogger, which reports the pixel centre of the pin view to the host activity. The activity
 * then turns that point into a map position and calls deployLogger, which records the deployment
 * and reports a status line. The host activity must implement DeployListener and
 * AddLoggersFragment.ScanListener, because the callbacks cast getActivity() to both types.
 */
package eu.alvavan.common.android.zonescan.correlation;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import org.mapsforge.core.model.LatLong;

import java.util.Date;

import eu.alvavan.common.android.map.util.LatLongUtils2;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.zonescan.R;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.setup.AddLoggersFragment;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.sensor.logger.Logger2;

/**
 * Map controls for deploying the programmed loggers: the logger chosen by number or scan is
 * deployed at the map centre (the pin), one after the other.
 */
public class DeployLoggerFragment extends ScanControlsFragment {

    /**
     * Call back interface
     */
    public interface DeployListener {
        /** A logger was chosen for the point x, y of the map. */
        void onMapTapped(int x, int y, Logger2 logger, Area2 area);

        /** The user has finished deploying. */
        void onDeployFinished();

        /**
         * Called by deployLogger with the logger's serial followed by the text "Deployed".
         */
        void setStatusText(String statusText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_deploy_logger_menu, menu);
    }

    @Override
    public void onClick(View view) {
        // Only the scan-logger button is handled here. It opens the number dialog, starting from
        // the value of getNextLoggerSerial().
        if (view.getId() == ZonescanResources.IdRes.bScanLogger) {
            showLoggerNumberDialog(getNextLoggerSerial());
        }
    }

    @Override
    protected void onScanRequested() {
        ((AddLoggersFragment.ScanListener) getActivity()).startScan();
    }

    @Override
    protected void onFinishRequested() {
        ((DeployListener) getActivity()).onDeployFinished();
    }

    /** The chosen logger goes to the point under the pin. */
    @Override
    protected void selectLogger(Integer serial) {
        super.selectLogger(serial);
        // The listener is called only when a serial, an area and currentLogger are all present; in
        // every other case the selection has no effect on the map.
        if (serial != null && selectedArea != null && currentLogger != null) {
            // This is the centre of the pin view in its parent's coordinates. For example, a left
            // of 100 and a width of 40 give x = 120.
            int x = mapCenterView.getLeft() + mapCenterView.getWidth() / 2;
            int y = mapCenterView.getTop() + mapCenterView.getHeight() / 2;
            ((DeployListener) getActivity()).onMapTapped(x, y, currentLogger, selectedArea);
        }
    }

    /**
     * Deploys the logger in the area at the position, collecting it from a former deployment.
     *
     * @return true when the logger was deployed
     */
    public boolean deployLogger(LatLong position, Logger2 logger, Area2 area) {
        // When any argument is missing, nothing is written and no status text is set.
        if (position == null || logger == null || area == null) {
            return false;
        }
        // The deployment is stamped with the current time and stores the position converted to a
        // coordinate.
        SelectionModel.getInstance().getLoggerDeploymentRepository().createDeployment(
                logger.getId(), area.getId(), LatLongUtils2.toCoordinate(position), new Date());
        ((DeployListener) getActivity()).setStatusText(logger.getSerialNo() + " "
                + getString(ZonescanResources.StringIds.Deployed));
        return true;
    }
}
