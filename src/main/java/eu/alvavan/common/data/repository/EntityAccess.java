package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.Project;
import eu.alvavan.common.project.deployment.LoggerMeasurement;

import java.util.List;
import java.util.Map;

/**
 * M is a logger measurement type; the DA methods take keys or ranges and the DT methods take
 * times.
 */
public interface EntityAccess<M extends LoggerMeasurement<DT>, DA, DT> {
    int insert(M measurement);

    List<? extends M> listBetween(int id, DA from, DA to);

    Map<Integer, ? extends M> mapByKey(int id, DA key);

    M findBetween(int id, DT from, DT to);

    M findByProject(Project<?> project);

    Map<Integer, ? extends M> mapByValue(int id, DA key);

    M findByKey(int id, DA key);

    List<? extends M> listBetweenTimes(int id, DT from, DT to);

    M get(int id);

    M getLatest(int id);
}
