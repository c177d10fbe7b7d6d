package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.logger.LoggerDeployment;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Several methods take java.util.Date while others take DT or DA; keep the two time types apart
 * when calling.
 */
public interface LoggerAccess<DD extends LoggerDeployment<DT, TI>, DA, DT, TI> extends DeploymentAccess<DD, DA, DT> {
    LoggerDeployment<DT, ?> findLoggerDeployment(int id, int otherId, DT time);

    LoggerDeployment<DT, ?> findLoggerDeployment(SignalRecording<?> signalRecording);

    List<? extends LoggerDeployment<DT, TI>> listLoggerDeployments(int id, DA from, DA to);

    LoggerDeployment<DT, ?> getLoggerDeployment(Integer id);

    Map<Integer, List<Integer>> mapLoggerIds(int id, Date from, Date to);

    List<? extends LoggerDeployment<DT, ?>> listLoggerDeploymentsFrom(int id, Date date);

    Map<Integer, List<Integer>> mapLoggerIdsBetween(int id, Date from, Date to);

    List<? extends LoggerDeployment<DT, ?>> listLoggerDeploymentsUntil(int id, Date date);

    List<? extends LoggerDeployment<DT, TI>> listLoggerDeployments(int id);

    LoggerDeployment<DT, ?> getLoggerDeployment(int id, int otherId);
}
