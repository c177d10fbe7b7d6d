/*
 * Extends DeploymentAccess for logger deployments with lookups by time, signal recording,
 * measurement or alpha deployment, and with maps of measurement ids per day. Parameters mix the
 * generic DA and DT with java.util.Date, so callers must convert to the type each method expects.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface LoggerAccess<DD extends LoggerDeployment2<DT, TI>, DA, DT, TI> extends DeploymentAccess<DD, DA, DT> {
    /**
     * Returns the deployment with its TI unknown, while findDeploymentsForAreaInRange,
     * findDeploymentsForAlpha and findDeploymentsByArea return lists typed by TI.
     */
    LoggerDeployment2<DT, ?> findDeploymentAtTime(int projectId, int serialNo, DT time);

    LoggerDeployment2<DT, ?> findDeploymentForSignal(SignalRecording<?> signalRecording);

    List<? extends LoggerDeployment2<DT, TI>> findDeploymentsForAreaInRange(int areaId, DA from, DA to);

    LoggerDeployment2<DT, ?> findDeploymentForMeasurement(Integer measurementId);

    /**
     * Maps each deployment id to one measurement id per day of the range (null on days without).
     */
    Map<Integer, List<Integer>> findMeasurementIdsForProjectInRange(int projectId, Date from, Date to);

    List<? extends LoggerDeployment2<DT, ?>> findDeploymentsForAreaAtTime(int areaId, Date time);

    /**
     * Returns the same Map<Integer, List<Integer>> shape as the project variant, for an area.
     */
    Map<Integer, List<Integer>> findMeasurementIdsForAreaInRange(int areaId, Date from, Date to);

    List<? extends LoggerDeployment2<DT, ?>> findDeploymentsForProjectAtTime(int projectId, Date time);

    List<? extends LoggerDeployment2<DT, TI>> findDeploymentsForAlpha(int alphaDeploymentId);

    LoggerDeployment2<DT, ?> findLatestDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    List<? extends LoggerDeployment2<DT, TI>> findDeploymentsByArea(int areaId);
}
