package eu.alvavan.common.data.repository;

import eu.alvavan.common.project.Project2;
import eu.alvavan.common.project.deployment.LoggerMeasurement;

import java.util.List;
import java.util.Map;

/**
 * M is a logger measurement type; the DA methods take keys or ranges and the DT methods take
 * times.
 */
public interface EntityAccess<M extends LoggerMeasurement<DT>, DA, DT> {
    /**
     * Stores the measurement, deleting the others of its deployment and day with the same start
     * time; returns how many were deleted.
     */
    int replaceDuplicates(M measurement);

    List<? extends M> findMeasurementsBetweenDates(int deploymentId, DA from, DA to);

    Map<Integer, ? extends M> findMeasurementMapForArea(int areaId, DA date);

    M findMeasurementInTimeSlot(int deploymentId, DT from, DT to);

    /**
     * Builds an empty measurement only; nothing is stored.
     */
    M createMeasurement(Project2<?> project);

    Map<Integer, ? extends M> findMeasurementMapForProject(int projectId, DA date);

    M findMeasurementForDeploymentAndDate(int deploymentId, DA date);

    List<? extends M> findMeasurementsInTimeSlot(int areaId, DT from, DT to);

    M lookupMeasurementById(int id);

    M findLatestMeasurement(int deploymentId);
}
