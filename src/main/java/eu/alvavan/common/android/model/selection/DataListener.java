/*
 * Callback interface that receives a deployment's measurement together with its signal
 * correlation, and logged events with a message, priority and time.
 */
package eu.alvavan.common.android.model.selection;

import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;

import java.util.Date;

public interface DataListener {

    public void onDataReceived(Deployment deployment, LoggerMeasurement measurement, SignalCorrelation correlation);

    public void onEventLogged(String message, String priority, Date eventTime);
}
