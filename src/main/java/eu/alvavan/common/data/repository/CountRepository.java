/*
 * Repository contract that saves RssiDevice records and returns, for a given id, an Integer count
 * for each DT key.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.deployment.radio.RssiDevice;

import java.util.Map;

/**
 * Simple count info repository
 */
public interface CountRepository<DA, DT> extends EntityAccess<RssiDevice<DT>, DA, DT> {

    void save(RssiDevice<DT> deviceInfo);

    Map<DT, Integer> getCounts(int id);
}
